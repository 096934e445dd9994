package com.talsanix.client.entities;

import android.location.Location;

import org.json.JSONObject;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class LocationJson {
    public LocationJson(Location location) { }
    public JSONObject toJson() { return null; }
}
