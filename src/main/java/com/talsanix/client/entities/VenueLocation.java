/*
 * Holds a venue latitude, longitude and accuracy read from JSON.
 */
package com.talsanix.client.entities;

import org.json.JSONObject;

public class VenueLocation {
	public Double lat;
	public Double lon;
	public Double accuracy;

	/**
	 * Longitude is read only from long, not lon. Any absent key becomes NaN, and a null object
	 * leaves all three fields null.
	 */
	public VenueLocation(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
         
        this.lat = jsonObject.optDouble("lat");
        this.lon = jsonObject.optDouble("long");
        this.accuracy = jsonObject.optDouble("accuracy");
    }
}
