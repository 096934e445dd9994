package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.entities.MonitorType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofence enter/exit that GeofencesUtils.saveMonitor puts in the fired_geofence extra.
 */
public class GeofenceDataMonitor extends Monitor {

    @Override
    public MonitorType getMonitorType() {
        return MonitorType.GeofenceData;
    }

    @Override
    public JSONObject getValue(Context context, Intent intent) {
        return parseExtra(intent, "fired_geofence");
    }

    /**
     * @return the JSON object held as a string in the given extra, or null
     */
    static JSONObject parseExtra(Intent intent, String key) {
        String json = intent.getStringExtra(key);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            PlacerLogger.e("Monitor: parseExtra: " + key + " exception - " + e.getMessage());
            return null;
        }
    }
}
