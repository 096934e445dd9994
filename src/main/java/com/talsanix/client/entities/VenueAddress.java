/*
 * Holds the parts of a postal address read from a JSON object and writes them back under the same
 * keys.
 */
package com.talsanix.client.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class VenueAddress {
    public String formatted_address;
    public String formatted_city;
    public String street_address;
    public String city;
    public String state;
    public String country;
    public String postal_code;

    /**
     * A null object leaves every field null; otherwise optString turns absent keys into "".
     */
    public VenueAddress(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
         
        this.formatted_address = jsonObject.optString("formatted_address");
        this.formatted_city = jsonObject.optString("formatted_city");
        this.street_address = jsonObject.optString("street_address");
        this.city = jsonObject.optString("city");
        this.state = jsonObject.optString("state");
        this.country = jsonObject.optString("country");
        this.postal_code = jsonObject.optString("postal_code");
    }

    /**
     * putOpt omits null fields, so an address built from null gives an empty object, while one
     * parsed from JSON writes every key, including those holding "".
     */
    public JSONObject getJSONObj() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.putOpt("formatted_address", formatted_address);
        jObj.putOpt("formatted_city", formatted_city);
        jObj.putOpt("street_address", street_address);
        jObj.putOpt("city", city);
        jObj.putOpt("state", state);
        jObj.putOpt("country", country);
        jObj.putOpt("postal_code", postal_code);

        return jObj;
    }
}
