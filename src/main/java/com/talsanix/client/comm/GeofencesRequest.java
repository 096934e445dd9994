/*
 * Builds the geofence-fetch GET URL from a location. For example, lat 1.5 and long 2.0 give
 * GET_GEOFENCES?lat=1.5&long=2.0.
 */
package com.talsanix.client.comm;

import android.location.Location;

public class GeofencesRequest {
    public Location mLoc;

    public GeofencesRequest( Location loc, int maxFiltersToUse ) {
        this.mLoc = loc;
    }

    public String getRequestUrl() {
        return String.format( "%1$s?lat=%2$s&long=%3$s", Endpoints.GET_GEOFENCES,
                mLoc.getLatitude(), mLoc.getLongitude());
    }

}
