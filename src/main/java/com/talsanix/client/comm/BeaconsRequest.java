package com.talsanix.client.comm;

import android.location.Location;

public class BeaconsRequest {
    public Location mLoc;
    public int mMaxFiltersToUse = 20;

    public BeaconsRequest( Location loc, int maxFiltersToUse ) {
        this.mLoc = loc;
        // The limit is capped at 20. For example, 50 becomes 20, while 5 stays 5.
        this.mMaxFiltersToUse = Math.min( maxFiltersToUse, 20 );
    }

    public String getRequestUrl() {
        return String.format( "%1$s?lat=%2$s&long=%3$s&limit=%4$s", Endpoints.GET_BEACONS,
                mLoc.getLatitude(), mLoc.getLongitude(),
                mMaxFiltersToUse);
    }

}
