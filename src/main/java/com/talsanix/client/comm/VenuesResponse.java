package com.talsanix.client.comm;

import com.talsanix.client.entities.VenueInfo;

import org.json.JSONObject;

/**
 * The VenueInfos of a server response, built from its "data" array.
 */
public class VenuesResponse extends DataResponseBase<VenueInfo> implements JSONDeserializer<VenuesResponse> {

    @Override
    public VenuesResponse selfLoadFromJSON(JSONObject json) {
        loadResponseStatus(json);
        loadData(json, VenueInfo::new);
        return this;
    }
}
