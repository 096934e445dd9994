/*
 * Describes a circular geofence as a center location and a radius in meters that is never below
 * 100. fromJson turns a JSON object into an instance, or into null on failure. getJSONObj writes
 * the same "loc" and "radius" keys back.
 */
package com.talsanix.client.entities;

import com.talsanix.client.PlacerLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class PLGeofenceCircle {

    private double radius;
    private PlacerLocation loc;

    public PLGeofenceCircle(PlacerLocation loc, double radius) throws Exception {
        if (loc == null) {
            throw new Exception("PLGeofenceCircle: loc is null returning null");
        }
        this.loc = loc;
        setRadius(radius);
    }

    /**
     * Returns null for a null input, or when construction throws; the error is logged instead of
     * propagated.
     */
    public static PLGeofenceCircle fromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        PlacerLocation placerLocation = new PlacerLocation(jsonObject.optJSONObject("loc"));
        // a missing radius reads as 0 so that setRadius applies the 100m minimum
        double radius = jsonObject.optDouble("radius", 0);
        if (radius == 0) {
            PlacerLogger.d("PLGeofenceCircle: fromJson: radius is missing , setting default value (100m)");
        }
        try {
            return new PLGeofenceCircle(placerLocation, radius);
        } catch (Exception e) {
            PlacerLogger.e("PLGeofenceCircle: fromJson: exception: " + e.getMessage());
        }
        return null;
    }

    public JSONObject getJSONObj() throws JSONException {
        JSONObject res = new JSONObject("{}");
        // putOpt skips null values, so a location whose getJSONObj returns null leaves out the
        // "loc" key.
        res.putOpt("loc", loc.getJSONObj());
        res.putOpt("radius", radius);
        return res;
    }

    public PlacerLocation getLoc() {
        return loc;
    }

    public double getRadius() {
        return radius;
    }

    public void setLoc(PlacerLocation loc) {
        this.loc = loc;
    }

    /**
     * Raises any radius under 100 to exactly 100: 40 becomes 100, while 250 is kept unchanged.
     */
    public void setRadius(double radius) {
        if (radius < 100.0) {
            PlacerLogger.d("PLGeofenceCircle: fromJson: radius is smaller then 100 meter , setting minimum value (100m)");
            radius = 100.0;
        }


        this.radius = radius;
    }

}
