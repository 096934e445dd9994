package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.talsanix.client.AospLocationHelper;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.entities.LocationJSONProvider;
import com.talsanix.client.entities.MonitorType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The locations a location intent carries.
 */
public class GeoDataMonitor extends Monitor {

    @Override
    public MonitorType getMonitorType() {
        return MonitorType.GeoData;
    }

    @Override
    public JSONObject getValue(Context context, Intent intent) {
        List<Location> locations = AospLocationHelper.extractLocations(intent);
        if (locations == null) {
            return null;
        }
        JSONArray locationsJson = new JSONArray();
        for (Location location : locations) {
            JSONObject locationJson = LocationJSONProvider.serialize(location);
            if (locationJson != null) {
                locationsJson.put(locationJson);
            }
        }
        if (locationsJson.length() == 0) {
            return null;
        }
        try {
            return new JSONObject().put("locations", locationsJson);
        } catch (JSONException e) {
            PlacerLogger.e("GeoDataMonitor: getValue: exception - " + e.getMessage());
            return null;
        }
    }
}
