package com.talsanix.client;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.talsanix.client.entities.LocationJSONProvider;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton holding a bounded, oldest-first buffer of the recent locations that arrived in location
 * intents. The newest location is mirrored to preferences so it survives a process restart.
 */
public class LocationTracker {

    /** How many recent locations the buffer keeps. */
    private static final int MAX_BUFFER_SIZE = 10;

    private static LocationTracker instance = null;
    private Context appContext;
    private LinkedList<Location> locationsBuffer = new LinkedList<>();
    private boolean didBurstDuringCurrentVisit = false;

    /**
     * Restores the newest location stored by an earlier process, when there is one.
     */
    private LocationTracker(Context context) {
        appContext = context.getApplicationContext();

        String locStr = PersistentData.getPrefString(appContext, PersistentData.PREF_NAME_LAST_VALID_LOCATION, null);
        if (locStr != null) {
            try {
                Location location = LocationJSONProvider.deserialize(new JSONObject(locStr));
                if (location != null) {
                    locationsBuffer.add(location);
                }
            } catch (Exception e) {
                PlacerLogger.e("LocationTracker: exception - ", e);
            }
        }
    }

    /**
     * Instance of LocationTracker, never null. The context of the first call is kept.
     */
    public static synchronized LocationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationTracker(context);
        }
        return instance;
    }

    /**
     * Stops the GPS location updates of both GMS and AOSP.
     */
    public static void stopAllGpsLocationUpdates(Context context) {
        PlacerLogger.d("LocationTracker: stopAllGpsLocationUpdates");

        if (PlacerGmsAvailability.isGMSAvailable() && GmsLocationHelper.getInstance(context) != null) {
            GmsLocationHelper.getInstance(context).unregisterGpsLocations();
        }
        AospLocationHelper.getInstance(context).unregisterGpsLocations();
    }

    /**
     * Buffers the locations of a location intent that are newer than the newest buffered one and
     * hands each of them to the GeofenceDetector when geofences are monitored. The detector is
     * called outside the buffer's lock, since it reads the buffer under its own lock.
     *
     * @param intent a location intent (fused LocationResult or LocationManager extras)
     * @return the new locations, oldest first; empty when there are none
     */
    public List<Location> handleLocationIntent(Intent intent) {
        List<Location> newLocations = new ArrayList<>();

        List<Location> locations = AospLocationHelper.extractLocations(intent);
        if (locations == null) {
            PlacerLogger.d("LocationTracker: handleLocationIntent: no locations in intent");
            return newLocations;
        }

        for (Location location : locations) {
            if (!addLocationToBuffer(location)) {
                PlacerLogger.d("LocationTracker: handleLocationIntent: skipping location not newer than the buffer - " + location);
                continue;
            }
            newLocations.add(location);

            if (PlacerConfiguration.getInstance().isGeofenceData()) {
                GeofenceDetector.getInstance(appContext).onLocationUpdate(location);
            }
        }

        PlacerLogger.d("LocationTracker: handleLocationIntent: new locations - " + newLocations.size());
        return newLocations;
    }

    /**
     * Adds the location when it is newer than the newest buffered one, dropping the oldest beyond
     * MAX_BUFFER_SIZE, and stores it as the newest location.
     *
     * @return true if the location was added
     */
    private synchronized boolean addLocationToBuffer(Location location) {
        Location mostRecent = getMostRecentLocationFromBuffer();
        if (location == null || (mostRecent != null && location.getTime() <= mostRecent.getTime())) {
            return false;
        }

        locationsBuffer.add(location);
        while (locationsBuffer.size() > MAX_BUFFER_SIZE) {
            locationsBuffer.removeFirst();
        }

        try {
            PersistentData.putPref(appContext, PersistentData.PREF_NAME_LAST_VALID_LOCATION,
                    LocationJSONProvider.serialize(location).toString());
        } catch (Exception e) {
            PlacerLogger.e("LocationTracker: addLocationToBuffer: exception - ", e);
        }
        return true;
    }

    /**
     * Returns the newest buffered location, or null when the buffer is empty.
     */
    public synchronized Location getMostRecentLocationFromBuffer() {
        return locationsBuffer.isEmpty() ? null : locationsBuffer.getLast();
    }

    public void setDidBurstDuringCurrentVisit(boolean didBurstDuringCurrentVisit) {
        this.didBurstDuringCurrentVisit = didBurstDuringCurrentVisit;
    }
}
