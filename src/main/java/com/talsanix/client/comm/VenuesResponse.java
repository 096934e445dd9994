package com.talsanix.client.comm;

import com.talsanix.client.entities.VenueInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The VenueInfos of a server response, built from its "data" array. Without that array the data stays
 * null; elements that are not objects are skipped.
 */
public class VenuesResponse extends DataResponseBase<VenueInfo> implements JSONDeserializer<VenuesResponse> {

    @Override
    public VenuesResponse selfLoadFromJSON(JSONObject json) {
        loadResponseStatus(json);

        JSONArray jArray = (json == null) ? null : json.optJSONArray("data");
        if (jArray != null) {
            this.data = new ArrayList<>();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.optJSONObject(i);
                if (jObj != null) {
                    this.data.add(new VenueInfo(jObj));
                }
            }
        }
        return this;
    }
}
