package com.talsanix.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

import com.talsanix.support.LocationPermissionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used for handling locations with the LocationManager when GMS is not available.
 * It also owns the location PendingIntents, which the FusedLocationProviderClient uses as well.
 */
public class AospLocationHelper {

    private static AospLocationHelper instance = null;
    private Context context;
    private LocationManager locationManager;

    private AospLocationHelper(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Instance of AospLocationHelper, never null. The context of the first call is kept.
     */
    public static synchronized AospLocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AospLocationHelper(context);
        }
        return instance;
    }

    /**
     * Every call builds an equal PendingIntent (same action, PlacerReceiver as target, same request
     * code), so removing updates finds the registration made with an earlier one.
     */
    private static PendingIntent createPendingIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(action);
        intent.setClassName(context, PlacerReceiver.class.getName());
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent batchedLocationIntent(Context context) {
        return createPendingIntent(context, PlacerConstants.INTENT_ACTION_BATCHED_LOCATION_CHANGE,
                PlacerConstants.REQUEST_CODE_BATCHED_NETWORK_LOCATION);
    }

    public static PendingIntent gpsLocationIntent(Context context) {
        return createPendingIntent(context, "com.talsanix.action.LOCATION_CHANGE_OWN_GPS",
                PlacerConstants.REQUEST_CODE_GPS_LOCATION);
    }

    public static PendingIntent immediateLocationIntent(Context context) {
        return createPendingIntent(context, PlacerConstants.INTENT_ACTION_LOCATION_IMMEDIATE,
                PlacerConstants.REQUEST_CODE_IMMEDIATE_LOCATION);
    }

    public static PendingIntent passiveLocationIntent(Context context) {
        return createPendingIntent(context, PlacerConstants.INTENT_ACTION_LOCATION_CHANGE_PASSIVE,
                PlacerConstants.REQUEST_CODE_PASSIVE_LOCATION);
    }

    /**
     * Extracts the locations of a location intent, oldest first: a fused LocationResult, else the
     * LocationManager batch (KEY_LOCATIONS) or single location (KEY_LOCATION_CHANGED). Returns
     * null when the intent holds no location.
     */
    public static List<Location> extractLocations(Intent intent) {
        if (intent == null) {
            return null;
        }

        List<Location> locations = GmsLocationHelper.extractGMSLocationsFromIntent(intent);
        if (locations != null && !locations.isEmpty()) {
            return locations;
        }

        locations = new ArrayList<>();
        Parcelable[] batch = intent.getParcelableArrayExtra(LocationManager.KEY_LOCATIONS);
        if (batch != null) {
            for (Parcelable location : batch) {
                if (location instanceof Location) {
                    locations.add((Location) location);
                }
            }
        } else if (intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED) instanceof Location) {
            locations.add((Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));
        }

        if (locations.isEmpty()) {
            PlacerLogger.d("AospLocationHelper: extractLocations: no location in intent - " + intent.getAction());
            return null;
        }
        return locations;
    }

    /**
     * Registers the pendingIntent for updates of the provider. Without ACCESS_FINE_LOCATION, or
     * when the provider refuses, nothing is registered.
     */
    private void requestLocationUpdates(String provider, long minTime, float minDistance, PendingIntent pendingIntent) {
        if (!LocationPermissionHelper.hasFineLocationPermission(context)) {
            return;
        }

        PlacerLogger.d("AospLocationHelper: requestLocationUpdates: provider - " + provider);
        try {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, pendingIntent);
        } catch (Exception e) {
            PlacerLogger.e("AospLocationHelper: requestLocationUpdates: provider - " + provider + ", exception - ", e);
        }
    }

    /**
     * Requesting network location updates, delivered with the batched location intent.
     */
    public void requestNetworkLocationUpdates() {
        requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                PlacerConstants.TIME_MILLIS_AOSP_NETWORK_LOCATIONS_TIME_INTERVAL,
                PlacerConstants.DISTANCE_METERS_AOSP_NETWORK_LOCATIONS_MIN_DISTANCE,
                batchedLocationIntent(context));
    }

    /**
     * Requesting passive location updates.
     */
    public void requestPassiveLocationUpdates() {
        requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                PlacerConstants.TIME_MILLIS_PASSIVE_PROVIDER_TIME_INTERVAL,
                PlacerConstants.DISTANCE_METERS_PASSIVE_PROVIDER_INTERVAL,
                passiveLocationIntent(context));
    }

    /**
     * Requesting immediate GPS location updates. Unlike GMS they do not expire: they run until
     * unregisterImmediateLocations.
     */
    public void requestImmediateLocationUpdates() {
        requestLocationUpdates(LocationManager.GPS_PROVIDER,
                PlacerConstants.TIME_MILLIS_IMMEDIATE_LOCATION_TIME_INTERVAL,
                PlacerConstants.DISTANCE_METERS_IMMEDIATE_LOCATION_DISTANCE_INTERVAL,
                immediateLocationIntent(context));
    }

    /**
     * Requesting GPS location updates. Unlike GMS they do not expire: they run until
     * unregisterGpsLocations.
     */
    public void requestGPSLocationUpdates() {
        requestLocationUpdates(LocationManager.GPS_PROVIDER,
                PlacerConstants.TIME_MILLIS_GMS_GPS_LOCATION_TIME_INTERVAL,
                PlacerConstants.GMS_GPS_DISPLACEMENT_METERS,
                gpsLocationIntent(context));
    }

    /**
     * Unregistering GPS locations.
     */
    public void unregisterGpsLocations() {
        PlacerLogger.d("AospLocationHelper: unregisterGpsLocations:");
        locationManager.removeUpdates(gpsLocationIntent(context));
    }

    /**
     * Unregistering immediate locations updates.
     */
    public void unregisterImmediateLocations() {
        PlacerLogger.d("AospLocationHelper: unregisterImmediateLocations:");
        locationManager.removeUpdates(immediateLocationIntent(context));
    }

    /**
     * Unregistering all locations updates.
     */
    public void stopAllUpdates() {
        PlacerLogger.d("AospLocationHelper: stopAllUpdates:");
        locationManager.removeUpdates(batchedLocationIntent(context));
        locationManager.removeUpdates(passiveLocationIntent(context));
        unregisterImmediateLocations();
        unregisterGpsLocations();
    }
}
