package com.talsanix.client.entities;

import android.location.Location;

import org.json.JSONObject;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class LocationJSONProvider {
    public static JSONObject serialize(Location location) { return null; }
    public static Location deserialize(JSONObject json) { return null; }
}
