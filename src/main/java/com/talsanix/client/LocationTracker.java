package com.talsanix.client;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class LocationTracker {
    public static LocationTracker getInstance(Context context) { return new LocationTracker(); }
    public static void stopAllGpsLocationUpdates(Context context) { }
    public Location getMostRecentLocationFromBuffer() { return null; }
    public void setDidBurstDuringCurrentVisit(boolean value) { }
    public List<Location> handleLocationIntent(Intent intent) { return new ArrayList<>(); }
}
