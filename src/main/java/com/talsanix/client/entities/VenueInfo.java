/*
 * Wraps the Venue found under the venue_info key of a JSON object.
 */
package com.talsanix.client.entities;

import org.json.JSONObject;

public class VenueInfo {
	public Venue venue_info;
    
    /**
     * jsonObject must be non-null. An absent venue_info key still yields a Venue, with all its
     * fields null.
     */
    public VenueInfo(JSONObject jsonObject) {
        this.venue_info = new Venue(jsonObject.optJSONObject("venue_info"));
    }
}
