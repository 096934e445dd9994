/*
 * Holds one venue parsed from a JSON object: its name, address, geolocation, probability,
 * category, provider, URL and ids.
 */
package com.talsanix.client.entities;

import com.talsanix.support.JsonValues;

import org.json.JSONObject;

public class Venue {
	public String name;
	public VenueAddress address;
	public VenueLocation geolocation;
	public Float probability;
    public String category;
    public String sub_category;
	public String venue_url;
	public String venue_provider;
	public String venue_id;
	public String facebook_id;

	/**
	 * A null object leaves every field null. Otherwise absent string keys become "", address and
	 * geolocation are always built (keeping their own fields null when their key is absent), and
	 * probability comes from JsonValues.optFloat with null as the default.
	 */
	public Venue(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
         
        this.name = jsonObject.optString("name");
        this.address = new VenueAddress(jsonObject.optJSONObject("address"));
        this.geolocation = new VenueLocation(jsonObject.optJSONObject("geolocation"));
        this.probability = JsonValues.optFloat(jsonObject, "probability", null);
        this.category = jsonObject.optString("category");
        this.sub_category = jsonObject.optString("sub_category");
        this.venue_url = jsonObject.optString("venue_url");
        this.venue_provider = jsonObject.optString("venue_provider");
        this.venue_id = jsonObject.optString("venue_id");
        this.facebook_id = jsonObject.optString("facebook_id");
    }

}
