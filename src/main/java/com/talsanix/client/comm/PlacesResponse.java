package com.talsanix.client.comm;

import com.talsanix.client.entities.Place;

import org.json.JSONObject;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class PlacesResponse extends DataResponseBase<Place> implements JSONDeserializer<PlacesResponse> {
    public PlacesResponse selfLoadFromJSON(JSONObject json) { return this; }
}
