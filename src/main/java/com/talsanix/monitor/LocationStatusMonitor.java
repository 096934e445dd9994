package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlatformUtils;
import com.talsanix.client.entities.MonitorType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Snapshots the state (On/Off) of every location provider.
 */
public class LocationStatusMonitor extends Monitor {

    @Override
    public MonitorType getMonitorType() {
        return MonitorType.LocationProviderStatus;
    }

    @Override
    public JSONObject getValue(Context context, Intent intent) {
        JSONArray providers = PlatformUtils.getLocationProvidersStatus(context);
        if (providers == null) {
            return null;
        }
        try {
            return new JSONObject().put("location_providers", providers);
        } catch (JSONException e) {
            PlacerLogger.e("LocationStatusMonitor: getValue: exception - " + e.getMessage());
            return null;
        }
    }
}
