package com.talsanix.client.comm;

import com.talsanix.client.entities.Event;

import org.json.JSONObject;

/**
 * The Events of a server response, built from its "data" array.
 */
public class EventsResponse extends DataResponseBase<Event> implements JSONDeserializer<EventsResponse> {

    @Override
    public EventsResponse selfLoadFromJSON(JSONObject json) {
        loadResponseStatus(json);
        loadData(json, Event::new);
        return this;
    }
}
