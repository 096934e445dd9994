package com.talsanix.client.entities;

import android.location.Location;

import com.talsanix.client.PlacerLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a Location to JSON and back, keeping latitude, longitude, time, accuracy and provider.
 */
public class LocationJSONProvider {

    /**
     * Returns null for a null location or when the JSON cannot be built. The accuracy is written
     * only when the location has one.
     */
    public static JSONObject serialize(Location location) {
        if (location == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("lat", location.getLatitude());
            json.put("long", location.getLongitude());
            json.put("time", location.getTime());
            if (location.hasAccuracy()) {
                json.put("accuracy", location.getAccuracy());
            }
            json.putOpt("provider", location.getProvider());
            return json;
        } catch (JSONException e) {
            PlacerLogger.e("LocationJSONProvider: serialize: exception - " + e.getMessage());
            return null;
        }
    }

    /**
     * Throws JSONException when lat or long is missing.
     */
    public static Location deserialize(JSONObject json) throws JSONException {
        Location location = new Location(json.optString("provider", null));
        location.setLatitude(json.getDouble("lat"));
        location.setLongitude(json.getDouble("long"));
        location.setTime(json.optLong("time"));
        if (json.has("accuracy")) {
            location.setAccuracy((float) json.optDouble("accuracy"));
        }
        return location;
    }
}
