/*
 * Holds one place record parsed from a JSON object and can write it back to JSON under the same
 * key names. The constructor reads each key with the org.json opt methods, so a missing string
 * becomes "", a missing number becomes NaN or 0, and the venue info, statistics and user workspace
 * objects are created only when their keys are present. Getters fall back across these nested
 * objects, for example from the free-text address to the estimated address, or from venue
 * coordinates to the place location. The venue setters create their nested object on demand, and
 * markConfirmation creates the workspace, which changes how isConfirmed decides.
 */
package com.talsanix.client.entities;

import android.text.TextUtils;

import com.talsanix.support.JsonValues;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place {
    /**
     * A null object leaves every field null. Otherwise loc and estimated_address are always built,
     * even when their keys are absent, because both constructors accept null and then keep their
     * own fields null.
     */
    public Place(JSONObject jsonObject){
        if(jsonObject == null)
            return;

        this.creation_time = jsonObject.optString("creation_time");
        this.description = jsonObject.optString("description");
        this.id = jsonObject.optString("id");
        this.loc = new PlacerLocation(jsonObject.optJSONObject("loc"));
        // A missing accuracy becomes NaN rather than null; toJSON drops it again through finite.
        this.accuracy = jsonObject.optDouble("accuracy");
        this.name = jsonObject.optString("name");
        // A missing type_id reads as 0, so getType then indexes PlaceType at 0 instead of
        // returning Other.
        this.type_id = jsonObject.optInt("type_id");
        this.estimated_address = new VenueAddress(jsonObject.optJSONObject("estimated_address"));
        this.type = jsonObject.optString("type");

        // Each element is converted to its string form, with "" as the fallback. A missing array
        // gives an empty one, so tags is never null after parsing a non-null object.
        JSONArray  jArray = jsonObject.optJSONArray("tags");
        if(jArray != null){
            this.tags = new String[jArray.length()];
            for (int i=0; i<jArray.length(); i++){
                this.tags[i] = jArray.optString(i, "");
            }
        }else{
            this.tags = new String[0];
        }

        this.significance = jsonObject.optInt("significance");
        this.address = jsonObject.optString("address");
        this.is_active = jsonObject.optBoolean("is_active", false);
        // venue_info stays null when the key is absent, and getVenueName, getVenueId,
        // getFacebookId and the venue setters all check for this.
        JSONObject jobj = jsonObject.optJSONObject("venue_info");
        if(jobj != null) {
            this.venue_info = new VenueInfo();
            this.venue_info.venue_name = jobj.optString("venue_name");
            this.venue_info.key_type = jobj.optString("key_type");
            this.venue_info.key_id = jobj.optString("key_id");
            this.venue_info.geolocation = new PlacerLocation(jobj.optJSONObject("geolocation"));
            this.venue_info.url = jobj.optString("url");
            this.venue_info.facebook_id = jobj.optString("facebook_id");
        }
        // Both dates go through JsonValues.optDate with null passed as the default.
        this.last_visit_time = JsonValues.optDate(jsonObject, "last_visit_time", null);
        this.first_visit_time = JsonValues.optDate(jsonObject, "first_visit_time",null);
        jobj = jsonObject.optJSONObject("statistics");
        if(jobj != null) {
            this.statistics = new Statistics();
            this.statistics.visit_count = jobj.optInt("visit_count");
            this.statistics.avg_visit_time = jobj.optDouble("avg_visit_time");
            this.statistics.total_visits_time = jobj.optDouble("total_visits_time");
            this.statistics.at_place_percentage = jobj.optDouble("at_place_percentage");
        }
        this.delete_reason_id = jsonObject.optInt("delete_reason_id");
        this.delete_reason_text = jsonObject.optString("delete_reason_text");
        this.source = jsonObject.optString("source");
        // The confirmation flag is read from a key also named user_workspace inside the
        // user_workspace object. toJSON writes the same nested key, so the two stay in step.
        jobj = jsonObject.optJSONObject("user_workspace");
        if(jobj != null) {
            this.user_workspace = new UserWorkspace();
            this.user_workspace.is_confirmed = jobj.optBoolean("user_workspace", false);
        }
    }

    /**
     * Field names match the JSON keys that the constructor reads and toJSON writes.
     */
    private String creation_time;
    private String description;
    private String id;
    private PlacerLocation loc;
    private Double accuracy;
    private String name;
    private Integer type_id;
    private VenueAddress estimated_address;
    private String type;
    private String[] tags;
    private Integer significance;
    private String address;
    private Boolean is_active;
    private VenueInfo venue_info;
    private Date last_visit_time;
    private Date first_visit_time;
    private Statistics statistics;

    private Integer delete_reason_id;
    private String delete_reason_text;

    private String source;

    private UserWorkspace user_workspace;

    /**
     * Replaces any venue info with an empty one whose geolocation is null. This is why the venue
     * coordinate setters also call createVenueLocationIfNeeded.
     */
    public void clearVenueInfo(){
        this.venue_info = new VenueInfo();
    }

    /**
     * Marks the place inactive and records the reason, which toJSON then writes as is_active false
     * together with delete_reason_id and delete_reason_text. No other field is cleared.
     */
    public void delete(Integer deleteReasonId, String deleteReasonText) {
        this.is_active = false;
        this.delete_reason_id = deleteReasonId;
        this.delete_reason_text = deleteReasonText;
    }

    public double getAccuracy() {
        return accuracy;
    }

    /**
     * Returns the first non-empty value among address, the estimated formatted_address and the
     * estimated street_address, else "". Example: address "" and formatted_address "5 Main St"
     * gives "5 Main St".
     */
    public String getAddress() {
        if(!TextUtils.isEmpty(this.address)){
            return this.address;
        }
        if(this.estimated_address != null){
            if(!TextUtils.isEmpty(this.estimated_address.formatted_address)){
                return this.estimated_address.formatted_address;
            }
            if(!TextUtils.isEmpty(this.estimated_address.street_address)){
                return this.estimated_address.street_address;
            }
        }
        return "";
    }

    /**
     * Without statistics this returns 0.0, while getAvrageTime and getVisitCount return -1 as
     * their no-data value. When statistics exist but lack this key, the parsed value is NaN.
     */
    public double getAtPlacePercentage() {
        if(this.statistics != null){
            return this.statistics.at_place_percentage;
        }
        return 0.0;
    }

    /**
     * -1 means there are no statistics. A statistics object without avg_visit_time yields NaN
     * instead.
     */
    public Double getAvrageTime() {
        if(this.statistics != null)
            return this.statistics.avg_visit_time;

        return -1D;
    }

    public Integer getDeleteReason() {
        return this.delete_reason_id;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns "" both when venue info is absent and when its facebook_id is null or empty.
     */
    public String getFacebookId(){
        if(this.venue_info != null && !TextUtils.isEmpty(venue_info.facebook_id)) {
            return this.venue_info.facebook_id;
        }
        return "";
    }

    public Date getFirstVisit() {
        return first_visit_time;
    }

    public String getId() {
        return id;
    }

    public Date getLastVisit() {
        return last_visit_time;
    }

    /**
     * Every non-null parse builds loc, but its lat stays null when the JSON had no loc object, and
     * is NaN when loc had no lat key.
     */
    public Double getLat() {
        return this.loc.lat;
    }

    public Double getLon() {
        return this.loc.lon;
    }

    public String getName() {
        return name;
    }

    /**
     * A parsed object always sets significance (0 when missing), so the null branch matters only
     * for an object built from null JSON.
     */
    public int getSignificance(){
        if(this.significance != null)
            return significance;
        return 0;
    }

    public String getSource(){
        return this.source;
    }

    /**
     * type_id is treated as a PlaceType ordinal. Other is returned only when type_id is null, and
     * an ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    public PlaceType getType() {
        PlaceType type = PlaceType.Other;

        if(type_id != null)
            type = PlaceType.values()[this.type_id];

        return type;
    }

    /**
     * Returns null, not "", when venue info is absent, unlike getFacebookId.
     */
    public String getVenueId(){
        if(this.venue_info != null){
            return this.venue_info.key_id;
        }
        return null;
    }

    /**
     * Venue coordinates win over the place location only when the venue geolocation lat is
     * non-null. A parsed geolocation without a lat key holds NaN, which is non-null, so NaN is
     * returned.
     */
    public double getVenueLat(){
        double lat = this.loc.lat;
        if(this.venue_info != null && this.venue_info.geolocation != null
                && this.venue_info.geolocation.lat != null){
            lat = this.venue_info.geolocation.lat;
        }
        return lat;
    }

    public double getVenueLon(){
        double lon = this.loc.lon;
        if(this.venue_info != null && this.venue_info.geolocation != null
                && this.venue_info.geolocation.lon != null){
            lon = this.venue_info.geolocation.lon;
        }
        return lon;
    }

    public String getVenueName(){
        if(this.venue_info != null){
            return this.venue_info.venue_name;
        }
        return null;
    }

    public int getVisitCount() {
        if(this.statistics != null)
            return this.statistics.visit_count;

        return -1;
    }

    public boolean isActive() {
        return this.is_active;
    }

    private boolean isConfirmedInWorkspace(){
        if(this.user_workspace == null) return false;

        return this.user_workspace.is_confirmed;
    }

    /**
     * The source fallback applies only when no workspace object exists at all; once one exists,
     * from JSON or from markConfirmation, its flag decides alone. Example: no workspace and source
     * "User" gives true, while a workspace holding false with source "user" gives false.
     */
    public boolean isConfirmed() {
        boolean isConfirmed = isConfirmedInWorkspace();

        if(!isConfirmed && this.user_workspace == null){
            String source = getSource();
            if(!TextUtils.isEmpty(source))
                isConfirmed = source.equalsIgnoreCase("user");
        }

        return isConfirmed;
    }

    /**
     * Creating the workspace here also turns off the source-based fallback in isConfirmed for this
     * place.
     */
    public void markConfirmation(boolean enable){
        if(this.user_workspace == null){
            this.user_workspace = new UserWorkspace();
        }
        this.user_workspace.is_confirmed = enable ;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keeps type equal to the PlaceType name for the same ordinal, so toJSON writes a matching
     * type_id and type. typeId must be a valid ordinal, or the values() lookup throws.
     */
    public void setTypeId(int typeId) {
        this.type_id = typeId;
        // Update extra fields.
        this.type = PlaceType.values()[typeId].name();
    }

    /**
     * Builds venue info with an empty geolocation only when none exists. An existing venue info
     * keeps its geolocation, which is null after clearVenueInfo.
     */
    private void createVenueIfNeeded(){
        if(this.venue_info == null){
            clearVenueInfo();
            this.venue_info.geolocation = new PlacerLocation();
        }
    }

    /**
     * Must run after createVenueIfNeeded, because it dereferences venue_info.
     */
    private void createVenueLocationIfNeeded(){
        if(this.venue_info.geolocation == null){
            this.venue_info.geolocation = new PlacerLocation();
        }
    }

    public void setVenueId(String venueId) {
        createVenueIfNeeded();
        this.venue_info.key_id = venueId;
    }

    public void setVenueLat(Double lat) {
        createVenueIfNeeded();
        createVenueLocationIfNeeded();
        this.venue_info.geolocation.lat = lat;
    }

    public void setVenueLon(Double lon) {
        createVenueIfNeeded();
        createVenueLocationIfNeeded();
        this.venue_info.geolocation.lon = lon;
    }

    public void setVenueName(String venueName) {
        createVenueIfNeeded();
        this.venue_info.venue_name = venueName;
    }

    public void setVenueUrl(String venueUrl) {
        createVenueIfNeeded();
        this.venue_info.url = venueUrl;
    }

    /**
     * putOpt leaves out null values, so fields that were never set or parsed are absent from the
     * output rather than written as JSON null. loc, estimated_address and tags are checked first
     * because they are converted before being put.
     */
    public JSONObject toJSON() {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("creation_time", this.creation_time);
            jsonObject.putOpt("description", this.description);
            jsonObject.putOpt("id", this.id);
            if(this.loc != null)
                jsonObject.putOpt("loc", this.loc.getJSONObj());
            jsonObject.putOpt("accuracy", finite(this.accuracy));
            jsonObject.putOpt("name", this.name);
            jsonObject.putOpt("type_id", this.type_id);

            jsonObject.putOpt("type", this.type);
            if(this.estimated_address != null)
                jsonObject.putOpt("estimated_address", this.estimated_address.getJSONObj());
            if(this.tags != null)
                jsonObject.putOpt("tags", new JSONArray(this.tags));
            jsonObject.putOpt("significance", this.significance);
            jsonObject.putOpt("address", this.address);
            jsonObject.putOpt("is_active", this.is_active);
            // The venue sub-object uses the same keys the constructor reads, so these fields
            // survive a toJSON followed by new Place.
            if(this.venue_info != null) {
                JSONObject jsonVenueInfo = new JSONObject();
                jsonVenueInfo.putOpt("venue_name", venue_info.venue_name);
                jsonVenueInfo.putOpt("key_type", venue_info.key_type);
                jsonVenueInfo.putOpt("key_id", venue_info.key_id);
                if(venue_info.geolocation != null){
                    jsonVenueInfo.putOpt("geolocation", venue_info.geolocation.getJSONObj());
                }
                jsonVenueInfo.putOpt("url", venue_info.url);
                jsonVenueInfo.putOpt("facebook_id", venue_info.facebook_id);
                jsonObject.putOpt("venue_info", jsonVenueInfo);
            }

            jsonObject.putOpt("last_visit_time", this.last_visit_time);
            jsonObject.putOpt("first_visit_time", this.first_visit_time);

            if(this.statistics != null){
                JSONObject jsonStats = new JSONObject();
                jsonStats.putOpt("visit_count", statistics.visit_count);
                jsonStats.putOpt("avg_visit_time", finite(statistics.avg_visit_time));
                jsonStats.putOpt("total_visits_time", finite(statistics.total_visits_time));
                jsonStats.putOpt("at_place_percentage", finite(statistics.at_place_percentage));

                jsonObject.putOpt("statistics", jsonStats);
            }
            jsonObject.putOpt("delete_reason_id", this.delete_reason_id);
            jsonObject.putOpt("delete_reason_text", this.delete_reason_text);

            jsonObject.putOpt("source", this.source);

            if(this.user_workspace != null){
                JSONObject jsonUserWsp = new JSONObject();
                jsonUserWsp.putOpt("user_workspace", user_workspace.is_confirmed);
                jsonObject.putOpt("user_workspace", jsonUserWsp);
            }

            return jsonObject;

        } catch (JSONException e) {
            // Any JSONException makes the whole result null rather than a partial object.
            return null;
        }
    }

    /**
     * A value missing at parse time is NaN, which JSON can't hold: it is left out, as null is.
     */
    private static Double finite(Double value) {
        return value == null || value.isNaN() || value.isInfinite() ? null : value;
    }


    /**
     * Exists only when the JSON had a statistics object; while it is null, the statistics getters
     * return their no-data values.
     */
    private static class Statistics {
        public Integer visit_count;
        public Double avg_visit_time;
        public Double total_visits_time;
        public Double at_place_percentage;
    }


    /**
     * Inside Place this nested type shadows the top-level VenueInfo class of the same package, so
     * every VenueInfo reference in this file means this one.
     */
    private static class VenueInfo {
        public String venue_name;
        public String key_type;
        public String key_id;
        public PlacerLocation geolocation;
        public String url;
        public String facebook_id;
    }

    /**
     * is_confirmed stays null until the constructor or markConfirmation sets it.
     */
    private static class UserWorkspace {
        public Boolean is_confirmed;
    }

}
