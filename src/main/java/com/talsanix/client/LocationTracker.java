package com.talsanix.client;

import android.content.Context;
import android.location.Location;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class LocationTracker {
    public static LocationTracker getInstance(Context context) { return null; }
    public static void stopAllGpsLocationUpdates(Context context) { }
    public Location getMostRecentLocationFromBuffer() { return null; }
    public void setDidBurstDuringCurrentVisit(boolean value) { }
}
