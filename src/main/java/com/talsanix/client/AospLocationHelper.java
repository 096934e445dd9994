package com.talsanix.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.List;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class AospLocationHelper {
    public static AospLocationHelper getInstance(Context context) { return new AospLocationHelper(); }
    public static PendingIntent batchedLocationIntent(Context context) { return null; }
    public static PendingIntent gpsLocationIntent(Context context) { return null; }
    public static PendingIntent immediateLocationIntent(Context context) { return null; }
    public static PendingIntent passiveLocationIntent(Context context) { return null; }
    public static List<Location> extractLocations(Intent intent) { return null; }
    public void requestNetworkLocationUpdates() { }
    public void requestPassiveLocationUpdates() { }
    public void stopAllUpdates() { }
}
