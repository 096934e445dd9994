/*
 * Registers and removes fused location updates through Play services using four request profiles:
 * batched network, high-accuracy GPS, rapid immediate fixes and passive. Each request method
 * lazily builds its LocationRequest and the FusedLocationProviderClient, checks fine-location
 * permission, then registers against a PendingIntent obtained from AospLocationHelper. The
 * unregister methods ask AospLocationHelper for the matching intents, remove the updates and
 * cancel each intent on success. extractGMSLocationsFromIntent reads back the fixes delivered to
 * those intents. An instance exists only when Play services are available and meet the minimum
 * version, so getInstance may return null.
 */
package com.talsanix.client;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * This class is used for handling locations with FusedLocationProviderClient
 */
public class GmsLocationHelper {
    /**
     * Context from the call that created the instance; used for the client, the permission check
     * and the PendingIntents.
     */
    private Context context;
    /**
     * volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile GmsLocationHelper instance = null;
    /**
     * Created lazily by the first request or unregister call, then reused.
     */
    private FusedLocationProviderClient fusedClient = null;
    /**
     * Each profile is built on first use and then reused unchanged.
     */
    private LocationRequest immediateRequest;
    private LocationRequest gpsRequest;
    private LocationRequest batchedNetworkRequest;
    private LocationRequest passiveRequest;

    private GmsLocationHelper(Context context) {
        this.context = context;
    }

    /**
     * Extracts the locations delivered by GMS in a location result intent.
     */
    public static List<Location> extractGMSLocationsFromIntent(Intent intent) {
        // Returns null when Play services are missing, when the intent carries no location result,
        // or when extraction yields nothing, so callers must check for null. Otherwise it returns
        // every fix in the result, which can be several when batching held them back.
        if (!PlacerGmsAvailability.isGMSAvailable()) {
            PlacerLogger.e("PlacerGmsLocationHelper: extractGMSLocationsFromIntent: no GMS available");
            return null;
        }

        if (!LocationResult.hasResult(intent)) {
            PlacerLogger.d("PlacerGmsLocationHelper: extractGMSLocationsFromIntent: no location result");
            return null;
        }

        LocationResult locationResult = LocationResult.extractResult(intent);

        if (locationResult == null) {
            PlacerLogger.d("PlacerGmsLocationHelper: extractGMSLocationsFromIntent: LocationResult is null");
            return null;
        }

        return locationResult.getLocations();
    }

    /**
     * The interval sets the target rate, and the fastest interval caps how often fixes from other
     * apps' requests are accepted. The max wait time lets the provider hold fixes and deliver them
     * together in one intent.
     */
    private void createBatchedNetworkRequest() {
        batchedNetworkRequest = new LocationRequest();
        batchedNetworkRequest.setInterval(PlacerConstants.TIME_MILLIS_BATCHED_NETWORK_PROVIDER_TIME_INTERVAL);
        batchedNetworkRequest.setFastestInterval(PlacerConstants.TIME_MILLIS_BATCHED_LOCATIONS_FASTEST_UPDATE_INTERVAL);
        batchedNetworkRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        batchedNetworkRequest.setMaxWaitTime(PlacerConstants.TIME_MILLIS_MAX_WAIT_TIME_NETWORK_LOCATIONS);
    }

    /**
     * Only ACCESS_FINE_LOCATION is accepted; a coarse-only grant returns false and the calling
     * request method aborts.
     */
    private boolean checkLocationPermission(Context context) {
        if (context == null) {
            PlacerLogger.e("PlacerGmsLocationHelper: checkLocationPermission: context is null");
            return false;
        }

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            PlacerLogger.e("PlacerGmsLocationHelper: checkLocationPermission: " +
                    "ACCESS_FINE_LOCATION permission is not granted, aborting.");
            return false;
        }
        return true;
    }

    /**
     * Instance of GmsLocationHelper
     */
    public static GmsLocationHelper getInstance(Context context) {
        // Double-checked locking. If Play services are unavailable or outdated the instance stays
        // null, and the check runs again on each later call, so a later call can succeed once the
        // services are present. Only the context of the first successful call is kept.
        if (instance == null) {
            synchronized (GmsLocationHelper.class) {
                if (instance == null && isGmsUpToDate() &&
                        GoogleApiAvailability.getInstance()
                                .isGooglePlayServicesAvailable(context)
                                == ConnectionResult.SUCCESS) {

                    PlacerLogger.d("PlacerGmsLocationHelper: getInstance: " +
                            "isGooglePlayServicesAvailable: true");
                    instance = new GmsLocationHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Fixes every 10 seconds, and no closer; the request ends 60 seconds after it is made.
     */
    private void createGpsRequest() {
        gpsRequest = new LocationRequest();
        gpsRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Interval and fastest interval are the same constant, so the request neither asks for nor
        // accepts fixes faster than that rate.
        gpsRequest.setInterval(PlacerConstants.TIME_MILLIS_GMS_GPS_LOCATION_TIME_INTERVAL);
        gpsRequest.setFastestInterval(PlacerConstants.TIME_MILLIS_GMS_GPS_LOCATION_TIME_INTERVAL);
        // 30 * 60 * 1000 = 1,800,000 ms, so fixes may be held for up to 30 minutes and delivered
        // as a batch, within the expiration set next.
        gpsRequest.setMaxWaitTime(30 * 60 * 1000);
        gpsRequest.setExpirationDuration(PlacerConstants.TIME_MILLIS_GMS_GPS_EXPIRATION_DURATION);
    }

    private void createImmediateRequest() {
        // A 500 ms interval with zero smallest displacement delivers every fix, even when the
        // device hasn't moved. It shares the GPS expiration constant, so the request ends by
        // itself.
        immediateRequest = new LocationRequest();
        immediateRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        immediateRequest.setSmallestDisplacement(0);
        immediateRequest.setInterval(500);
        immediateRequest.setFastestInterval(500);
        immediateRequest.setExpirationDuration(PlacerConstants.TIME_MILLIS_GMS_GPS_EXPIRATION_DURATION);
    }

    private void createPassiveRequest() {
        passiveRequest = new LocationRequest();
        // don't trigger a new location computation from any source
        passiveRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        // Because of NO_POWER, these intervals only bound how often fixes computed for other
        // requests are passed on.
        passiveRequest.setInterval(PlacerConstants.TIME_MILLIS_PASSIVE_PROVIDER_TIME_INTERVAL);
        passiveRequest.setFastestInterval(PlacerConstants.TIME_MILLIS_PASSIVE_LOCATIONS_FASTEST_UPDATE_INTERVAL);
        // 1,800,000 ms lets passive fixes be held and delivered in batches of up to 30 minutes.
        passiveRequest.setMaxWaitTime(30 * 60 * 1000);
    }

    /**
     * Compares the Play services version code constant with the required minimum; below it, logs
     * an upgrade notice and returns false, which stops getInstance from creating an instance.
     */
    public static boolean isGmsUpToDate() {
        int GMS_VERSION_MIN = PlacerConstants.MIN_GMS_REQUIRED_VERSION;
        GoogleApiAvailability.getInstance();
        int gmsVersion = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        PlacerLogger.d("PlacerGmsLocationHelper: isGmsUpToDate: GOOGLE_PLAY_SERVICES_VERSION_CODE - " + gmsVersion);
        if (gmsVersion < GMS_VERSION_MIN) {
            PlacerLogger.e(PlacerLogger.TAG, "PlacerGmsLocationHelper: isGmsUpToDate: Google Play " +
                    "Services (GMS) version: " + gmsVersion);

            PlacerLogger.e(PlacerLogger.TAG, "Google Play Services (GMS) version is outdated. " +
                    "Please upgrade to version " + GMS_VERSION_MIN + " or higher to improve location " +
                    "tracking, and reduce battery drain. Please contact support@sdk-vendor.example for further details");

            return false;
        } else
            return true;
    }

    /**
     * Removes location updates for the given pendingIntent from fusedClient
     * and cancels the pendingIntent on success.
     *
     * @param pendingIntent pendingIntent to be unregistered from FusedLocationProviderClient.
     */
    public void unregisterLocationsUpdates(final PendingIntent pendingIntent) {
        PlacerLogger.d("PlacerGmsLocationHelper: unregisterLocationsUpdates ");
        // The client is created even when the intent turns out to be null, because this runs
        // before the null check.
        if (fusedClient == null)
            fusedClient = LocationServices.getFusedLocationProviderClient(context);

        if (pendingIntent == null) {
            PlacerLogger.d("PlacerGmsLocationHelper: unregisterLocationsUpdates: " +
                    "error - pendingIntent is null, aborting");
            return;
        }

        // Removal matches by PendingIntent, so the intent must equal the one used at registration.
        // The cancel below runs only on success, so after a failure the intent stays valid.
        Task<Void> task = fusedClient.removeLocationUpdates(pendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                PlacerLogger.d("PlacerGmsLocationHelper: unregisterLocationsUpdates: onSuccess");
                pendingIntent.cancel();
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                PlacerLogger.d("PlacerGmsLocationHelper: unregisterLocationsUpdates: onFailure");
            }
        });
    }

    /**
     * Requesting batched network location updates.
     */
    public void requestBatchedNetworkLocationUpdates() {
        // The request is built before the permission check, so it stays cached even when
        // permission is missing and this call aborts.
        if (batchedNetworkRequest == null) {
            createBatchedNetworkRequest();
        }

        if (fusedClient == null) {
            fusedClient = LocationServices.getFusedLocationProviderClient(context);
        }

        if (!checkLocationPermission(context))
            return;

        PlacerLogger.d("PlacerGmsLocationHelper: requestBatchedNetworkLocationUpdates: " +
                "registering GMS network locations");
        // The same batchedLocationIntent is later passed to unregisterBatchedNetworkLocations, and
        // removal depends on the two matching.
        Task<Void> task = fusedClient.requestLocationUpdates(batchedNetworkRequest,
                AospLocationHelper.batchedLocationIntent(context));

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                PlacerLogger.d("PlacerGmsLocationHelper: requestBatchedNetworkLocationUpdates: onSuccess");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                PlacerLogger.e("PlacerGmsLocationHelper: requestBatchedNetworkLocationUpdates: onFailure", e);
            }
        });
    }

    /**
     * Requesting gps location updates.
     */
    public void requestGPSLocationUpdates() {
        // On first use the log line prints and the request is built; later calls reuse the cached
        // request without logging.
        if (gpsRequest == null) {
            PlacerLogger.d("PlacerGmsLocationHelper: requestGPSLocationUpdates: " +
                    "registering GPS locations");
            createGpsRequest();
        }

        if (fusedClient == null)
            fusedClient = LocationServices.getFusedLocationProviderClient(context);

        if (!checkLocationPermission(context))
            return;

        // Fixes arrive at gpsLocationIntent until the request expires or unregisterGpsLocations
        // removes it.
        Task<Void> task = fusedClient.requestLocationUpdates(gpsRequest,
                AospLocationHelper.gpsLocationIntent(context));

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                PlacerLogger.d("PlacerGmsLocationHelper: requestGPSLocationUpdates: onSuccess");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                PlacerLogger.e("PlacerGmsLocationHelper: requestGPSLocationUpdates: onFailure", e);
            }
        });
    }

    /**
     * Requesting immediate location updates.
     */
    public void requestImmediateLocationUpdates() {
        if (immediateRequest == null) {
            PlacerLogger.d("PlacerGmsLocationHelper: requestImmediateLocationUpdates: " +
                    "registering immediate locations");
            createImmediateRequest();
        }

        if (fusedClient == null)
            fusedClient = LocationServices.getFusedLocationProviderClient(context);

        if (!checkLocationPermission(context))
            return;

        // Registered against immediateLocationIntent; unregisterImmediateLocations removes it by
        // that same intent.
        Task<Void> task = fusedClient.requestLocationUpdates(immediateRequest,
                AospLocationHelper.immediateLocationIntent(context));

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                PlacerLogger.d("PlacerGmsLocationHelper: requestImmediateLocationUpdates: onSuccess");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                PlacerLogger.e("PlacerGmsLocationHelper: requestImmediateLocationUpdates: onFailure", e);
            }
        });
    }

    /**
     * Requesting passive location updates.
     */
    public void requestPassiveLocationUpdates() {
        // Built once; later calls reuse the cached passive request.
        if (passiveRequest == null)
            createPassiveRequest();

        if (fusedClient == null)
            fusedClient = LocationServices.getFusedLocationProviderClient(context);

        if (!checkLocationPermission(context))
            return;

        PlacerLogger.d("PlacerGmsLocationHelper: requestPassiveLocationUpdates: " +
                "registering GMS passive locations");
        Task<Void> task = fusedClient.requestLocationUpdates(passiveRequest,
                AospLocationHelper.passiveLocationIntent(context));

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                PlacerLogger.d("PlacerGmsLocationHelper: requestPassiveLocationUpdates: onSuccess");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                PlacerLogger.e("PlacerGmsLocationHelper: requestPassiveLocationUpdates: onFailure", e);
            }
        });
    }

    /**
     * Unregistering all locations updates.
     */
    public void unregisterAllLocationsUpdates() {
        PlacerLogger.d("PlacerGmsLocationHelper: unregisterAllLocationsUpdates:");
        // Starts four independent asynchronous removals without waiting on any of them. Each one
        // cancels only its own intent, and only if its own removal succeeds.
        unregisterLocationsUpdates(AospLocationHelper.passiveLocationIntent(context));
        unregisterLocationsUpdates(AospLocationHelper.immediateLocationIntent(context));
        unregisterLocationsUpdates(AospLocationHelper.gpsLocationIntent(context));
        unregisterLocationsUpdates(AospLocationHelper.batchedLocationIntent(context));
    }

    /**
     * Unregistering batched network locations.
     */
    public void unregisterBatchedNetworkLocations() {
        PlacerLogger.d("PlacerGmsLocationHelper: unregisterBatchedNetworkLocations:");
        unregisterLocationsUpdates(AospLocationHelper.batchedLocationIntent(context));
    }

    /**
     * Unregistering GPS locations.
     */
    public void unregisterGpsLocations() {
        PlacerLogger.d("PlacerGmsLocationHelper: unregisterGpsLocations:");
        unregisterLocationsUpdates(AospLocationHelper.gpsLocationIntent(context));
    }

    /**
     * Unregistering immediate locations updates.
     */
    public void unregisterImmediateLocations() {
        PlacerLogger.d("PlacerGmsLocationHelper: unregisterImmediateLocations:");
        unregisterLocationsUpdates(AospLocationHelper.immediateLocationIntent(context));
    }
}
