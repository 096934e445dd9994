package com.talsanix.client.comm;

import com.talsanix.client.entities.Event;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Events of a server response, built from its "data" array. Without that array the data stays
 * null; elements that are not objects are skipped.
 */
public class EventsResponse extends DataResponseBase<Event> implements JSONDeserializer<EventsResponse> {

    @Override
    public EventsResponse selfLoadFromJSON(JSONObject json) {
        loadResponseStatus(json);

        JSONArray jArray = (json == null) ? null : json.optJSONArray("data");
        if (jArray != null) {
            this.data = new ArrayList<>();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.optJSONObject(i);
                if (jObj != null) {
                    this.data.add(new Event(jObj));
                }
            }
        }
        return this;
    }
}
