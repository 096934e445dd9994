package com.talsanix.client.entities;

import com.talsanix.support.JsonValues;

import java.util.Date;

import org.json.JSONObject;

/**
 * A stay at a place, as the server sends it. A null object leaves every field null, and missing
 * or unparseable times are null.
 */
public class Event {
    public String id;
    public String place_id;
    public Date start_time;
    public Date end_time;

    public Event(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        this.id = jsonObject.optString("id");
        this.place_id = jsonObject.optString("place_id");
        this.start_time = JsonValues.optDate(jsonObject, "start_time", null);
        this.end_time = JsonValues.optDate(jsonObject, "end_time", null);
    }
}
