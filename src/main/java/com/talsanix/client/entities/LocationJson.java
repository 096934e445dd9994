package com.talsanix.client.entities;

import android.location.Location;

import org.json.JSONObject;

/**
 * A location as the JSON parameters of a server request.
 */
public class LocationJson {

    private final Location location;

    public LocationJson(Location location) {
        this.location = location;
    }

    /**
     * Null when the location is null.
     */
    public JSONObject toJson() {
        return LocationJSONProvider.serialize(this.location);
    }
}
