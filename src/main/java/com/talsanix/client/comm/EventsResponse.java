package com.talsanix.client.comm;

import com.talsanix.client.entities.Event;

import org.json.JSONObject;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class EventsResponse extends DataResponseBase<Event> implements JSONDeserializer<EventsResponse> {
    public EventsResponse selfLoadFromJSON(JSONObject json) { return this; }
}
