/*
 * Builds the beacon-fetch GET URL from a location and a result limit. The limit can never exceed
 * the SDK default count.
 */
package com.talsanix.client.comm;

import android.location.Location;

import com.talsanix.client.PlacerConstants;

public class BeaconsRequest {
    public Location mLoc;
    public int mMaxFiltersToUse = PlacerConstants.DEFAULT_LIMIT_FOR_BEACONS_COUNT_FETCHED_FROM_SERVER;

    public BeaconsRequest( Location loc, int maxFiltersToUse ) {
        this.mLoc = loc;
        // Math.min only lowers the limit: a value above the default becomes the default, and a
        // smaller value, including zero or a negative one, passes through unchanged.
        this.mMaxFiltersToUse = Math.min( maxFiltersToUse, PlacerConstants.DEFAULT_LIMIT_FOR_BEACONS_COUNT_FETCHED_FROM_SERVER );
    }

    public String getRequestUrl() {
        return String.format( "%1$s?lat=%2$s&long=%3$s&limit=%4$s", Endpoints.GET_BEACONS,
                mLoc.getLatitude(), mLoc.getLongitude(),
                mMaxFiltersToUse);
    }

}
