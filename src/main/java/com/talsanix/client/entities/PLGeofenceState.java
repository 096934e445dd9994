/*
 * Extends a geofence with the time it was recorded and an integer type. It answers whether that
 * record has aged past a 15-minute TTL or past a week. fromJson and getJSONObj read and write
 * "timestamp" and "type" alongside the superclass's JSON.
 */
package com.talsanix.client.entities;

import com.talsanix.client.PlacerLogger;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PLGeofenceState extends PlacerGeofence {
    /**
     * 15 minutes in milliseconds: 15 * 60 * 1000 = 900000.
     */
    private static final long GEOFENCE_TTL = 15 * 60 * 1000L;
    long timestamp;
    int type;

    public PLGeofenceState(PlacerGeofence plClientGeofence, long timestamp, int type) throws Exception {
        // The null check runs inside the super call because no statement may come before
        // super(...) in a constructor.
        super(checkNotNull(plClientGeofence, "PLGeofenceState: geofence cannot be null"));
        this.timestamp = timestamp;
        this.type = type;
    }

    private static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null)
            throw new IllegalArgumentException(errorMessage);
        return reference;
    }

    public static PLGeofenceState fromJson(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.length() < 1) {
            return null;
        }
        try {
            // A missing timestamp reads as 0, which makes both exceededTTL and ageExceededAWeek
            // true. Any exception yields null, including the one checkNotNull throws when
            // PlacerGeofence.fromJson returns null.
            return new PLGeofenceState(PlacerGeofence.fromJson(jsonObject), jsonObject.optLong("timestamp"), jsonObject.optInt("type"));
        } catch (Exception e){
            PlacerLogger.d("PLGeofenceState: fromJson: Exception");
            return null;
        }
    }

    public boolean ageExceededAWeek() {
        return  System.currentTimeMillis() - this.timestamp >= TimeUnit.DAYS.toMillis(7);
    }

    public boolean exceededTTL() {
        // The boundary counts as expired: a record exactly 900000 ms old returns true.
        return (System.currentTimeMillis() - this.timestamp) >= GEOFENCE_TTL;
    }


    @Override
    public JSONObject getJSONObj() throws JSONException {
        JSONObject superJsonObject = super.getJSONObj();
        superJsonObject.putOpt("timestamp", timestamp);
        superJsonObject.putOpt("type", type);
        PlacerLogger.d("PLGeofenceState: getJSONObj: " + superJsonObject.toString());
        return superJsonObject;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }
}
