package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.entities.MonitorType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The power event (power connected) that woke the engine, with the battery's state at that moment
 * (the sticky ACTION_BATTERY_CHANGED).
 */
public class PowerMonitor extends Monitor {

    @Override
    public MonitorType getMonitorType() {
        return MonitorType.Power;
    }

    @Override
    public JSONObject getValue(Context context, Intent intent) {
        try {
            JSONObject value = new JSONObject().put("event", intent.getAction());
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                value.put("level", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1))
                        .put("scale", battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1))
                        .put("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1))
                        .put("status", battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            }
            return value;
        } catch (JSONException e) {
            PlacerLogger.e("PowerMonitor: getValue: exception - " + e.getMessage());
            return null;
        }
    }
}
