package com.talsanix.client.comm;

import com.talsanix.client.entities.Place;

import org.json.JSONObject;

/**
 * The Places of a server response, built from its "data" array.
 */
public class PlacesResponse extends DataResponseBase<Place> implements JSONDeserializer<PlacesResponse> {

    @Override
    public PlacesResponse selfLoadFromJSON(JSONObject json) {
        loadResponseStatus(json);
        loadData(json, Place::new);
        return this;
    }
}
