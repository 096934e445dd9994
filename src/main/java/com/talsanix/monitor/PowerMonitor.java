package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.entities.MonitorType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The power event (power connected) that woke the engine.
 */
public class PowerMonitor extends Monitor {

    @Override
    public MonitorType getMonitorType() {
        return MonitorType.Power;
    }

    @Override
    public JSONObject getValue(Context context, Intent intent) {
        try {
            return new JSONObject().put("event", intent.getAction());
        } catch (JSONException e) {
            PlacerLogger.e("PowerMonitor: getValue: exception - " + e.getMessage());
            return null;
        }
    }
}
