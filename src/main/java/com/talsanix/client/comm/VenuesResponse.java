package com.talsanix.client.comm;

import com.talsanix.client.entities.VenueInfo;

import org.json.JSONObject;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class VenuesResponse extends DataResponseBase<VenueInfo> implements JSONDeserializer<VenuesResponse> {
    public VenuesResponse selfLoadFromJSON(JSONObject json) { return this; }
}
