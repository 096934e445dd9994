/*
 * Registers and removes Play services geofences built from the SDK's geofence objects, and keeps a
 * per-day count of geofence updates in persistent preferences. A caller gets the single instance,
 * converts objects with createGeofence, wraps them with getGeofencingRequest and hands the request
 * to registerGeofencingRequest; createAndRegisterGeofence and createAndRegisterGeofences run that
 * chain in one call. Every addition and the remove-all call share one cached broadcast
 * PendingIntent aimed at PlacerReceiver, so transitions arrive there and removal matches what was
 * added. exceededDailyWakeups resets the count on the first check of a new local day, while
 * updateCountOfDailyGmsGFsUpdates only increments it.
 */
package com.talsanix.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.talsanix.client.entities.PlacerGeofence;
import com.talsanix.support.LocationPermissionHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * This Class handles geofencing
 */
public class GmsGeofenceHelper {
    /**
     * Context from the first getInstance call; used to build the PendingIntent and for the
     * permission check.
     */
    private Context context;
    /**
     * Single shared instance, created lazily under the class lock in getInstance.
     */
    private static GmsGeofenceHelper instance = null;
    /**
     * Created once in the constructor and reused for every add and remove call.
     */
    private GeofencingClient geofencingClient;
    /**
     * Pending intent that delivers geofence transitions to PlacerReceiver
     */
    private PendingIntent geofencePendingIntent;

    /**
     * Formats in the device's default time zone, so the daily count rolls over at local midnight
     * rather than at UTC midnight.
     */
    private static SimpleDateFormat sFmtDayOnly = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private GmsGeofenceHelper(Context context) {
        geofencingClient = LocationServices.getGeofencingClient(context);
        this.context = context;
    }

    /**
     * PendingIntent.getBroadcast matches on action, component and request code. Calling this twice
     * with the same arguments therefore yields the same token, and FLAG_UPDATE_CURRENT updates its
     * extras instead of creating a second one.
     */
    private PendingIntent createPendingIntent(String action, int requestId) {
        PlacerLogger.d("PlacerGmsGeofenceHelper: generatePendingIntent");
        /* create intent and set its class name */
        Intent intent = new Intent(action);
        // The explicit component sends the broadcast only to PlacerReceiver, whatever other
        // receivers declare the same action.
        intent.setClassName(context, PlacerReceiver.class.getName());
        return PendingIntent.getBroadcast(context, requestId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Turns a GeofenceStatusCodes value into a log label. Both TOO_MANY codes fall through to the
     * same label, and any other code comes back as its decimal text, e.g. 8 gives "8".
     */
    static String errorCodeToString(int errorCode) {
        switch (errorCode) {
            /** The Geofence service is not available now. */
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GEOFENCE_NOT_AVAILABLE";
            /** Too many geofences or pending intents are registered to the Geofence service. */
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "GEOFENCE_TOO_MANY_GEOFENCES";
            default:
                return "" + errorCode;
        }
    }

    /**
     * The method is used to cancel the geofence pending intent
     */
    private void cancelGeofencePendingIntent() {
        PlacerLogger.d("PlacerGmsGeofenceHelper: cancelGeofencePendingIntent");
        // When no token is cached, for example after the process restarted, it is rebuilt with the
        // same action and request code, so the matching rules make cancel reach the registration
        // the system already holds.
        if (geofencePendingIntent == null)
            geofencePendingIntent = createPendingIntent(
                    "com.talsanix.action.INTENT_ACTION_GEOFENCE_UPDATE",
                    PlacerConstants.REQUEST_CODE_GEOFENCE_UPDATE);

        geofencePendingIntent.cancel();
        // Clearing the cache makes the next getGeofencePendingIntent build a new token instead of
        // returning the cancelled one.
        geofencePendingIntent = null;
    }

    /**
     * Stores the flag in preferences, so it survives process restarts; isGmsGeofenceHelperPaused
     * reads it back.
     */
    static void setIsGmsGeofenceHelperPaused(boolean isPaused, Context context) {
        PlacerLogger.d("PlacerGmsGeofenceHelper: setIsGmsGeofenceHelperPaused: isGmsGeofenceHelperPaused - " + isPaused);
        PersistentData.putPref(context,
                "pl_is_gms_paused",
                isPaused);
    }

    /**
     * Rolls the date over before reading the count, so a count left from an earlier day can't
     * block today. Example: stored date yesterday with count 12 → count reset to 0, and the test
     * compares 0 with the limit. Because the test is >=, a limit of N allows N updates per day
     * when each one is preceded by this check. The class lock makes the check atomic with other
     * synchronized statics, but a check followed by an increment is two separate locked calls.
     */
    static synchronized boolean exceededDailyWakeups(Context context) {
        updateGmsGFsUpdateDateIfNeeded(context);
        int gmsCountWakeupsToday = getCountOfDailyGmsGFsUpdates(context);

        if (gmsCountWakeupsToday >= PlacerConstants.DEFAULT_LIMIT_COUNT_FOR_DAILY_GMS_GEOFENCES_UPDATES) {
            PlacerLogger.w("PlacerGmsGeofenceHelper: exceededDailyWakeups: " +
                    "gmsCountWakeupsToday is too high - " + gmsCountWakeupsToday);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the count of GMS geofences updates made today
     */
    private static int getCountOfDailyGmsGFsUpdates(Context context) {
        // A null context reads as zero updates made today.
        if (context == null) {
            PlacerLogger.e("PlacerGmsGeofenceHelper: getCountOfDailyGmsGFsUpdates: context is null");
            return 0;
        }
        final int ret = PersistentData.getPrefInt(context,
                "pref_name_daily_count_gms_geofences_update", 0);
        PlacerLogger.d("PlacerGmsGeofenceHelper: getCountOfDailyGmsGFsUpdates: ret - " + ret);
        return ret;
    }

    /**
     * Lazily creates and caches the token; registration and remove-all both go through here, so
     * they use the same PendingIntent.
     */
    private PendingIntent getGeofencePendingIntent() {
        PlacerLogger.d("PlacerGmsGeofenceHelper: getGeofencePendingIntent");
        if (geofencePendingIntent != null)
            return geofencePendingIntent;

        geofencePendingIntent = createPendingIntent(
                "com.talsanix.action.INTENT_ACTION_GEOFENCE_UPDATE",
                PlacerConstants.REQUEST_CODE_GEOFENCE_UPDATE);

        return geofencePendingIntent;
    }

    /**
     * Accepts enter, exit, or both OR-ed together (ENTER | EXIT = 3). Any other value, such as
     * DWELL alone or 0, returns false.
     */
    private boolean isValidTransitionType(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
            case Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static synchronized GmsGeofenceHelper getInstance(Context context) {
        if (instance == null)
            instance = new GmsGeofenceHelper(context);

        return instance;
    }

    /**
     * Returns false when the flag was never stored.
     */
    static boolean isGmsGeofenceHelperPaused(Context context) {
        boolean ret = PersistentData.getPrefBool(context,
                "pl_is_gms_paused", false);
        PlacerLogger.d("PlacerGmsGeofenceHelper: isGmsGeofenceHelperPaused: ret - " + ret);
        return ret;
    }

    /**
     * Increments the count of GMS geofences updates made today
     */
    static synchronized void updateCountOfDailyGmsGFsUpdates(Context context) {
        // Reads, increments and writes back under the class lock it shares with
        // exceededDailyWakeups, so two concurrent increments can't both read the same value. It
        // never checks the date, so a count stored on an earlier day keeps growing until
        // exceededDailyWakeups resets it.
        if (context == null) {
            PlacerLogger.e("PlacerGmsGeofenceHelper: updateCountOfDailyGmsGFsUpdates: context is null");
            return;
        }

        int countOfDailyGmsGFsUpdates = PersistentData.getPrefInt(context,
                "pref_name_daily_count_gms_geofences_update", 0);

        countOfDailyGmsGFsUpdates++;
        PersistentData.putPref(context,
                "pref_name_daily_count_gms_geofences_update",
                countOfDailyGmsGFsUpdates);

        PlacerLogger.d("PlacerGmsGeofenceHelper: updateCountOfDailyGmsGFsUpdates: updated value - "
                + countOfDailyGmsGFsUpdates);
    }

    /**
     * Stores today's date and resets the daily count when the stored date is not today
     */
    private static void updateGmsGFsUpdateDateIfNeeded(Context context) {
        if (sFmtDayOnly == null) {
            PlacerLogger.e("PlacerGmsGeofenceHelper: updateGmsGFsUpdateDateIfNeeded: sFmtDayOnly is null");
            return;
        }

        if (context == null) {
            PlacerLogger.e("PlacerGmsGeofenceHelper: updateGmsGFsUpdateDateIfNeeded: context is null");
            return;
        }

        // Dates are compared as yyyy-MM-dd strings. Any difference counts as a new day, including
        // a clock moved backwards, and the count is reset.
        final Date today = new Date(System.currentTimeMillis());
        final String todayDateStr = sFmtDayOnly.format(today);

        final String dailyGmsGeofencesDateStr = PersistentData.getPrefString(context,
                "pref_name_daily_gms_geofences_last_date", "");

        if (dailyGmsGeofencesDateStr.equals(todayDateStr)) {
            PlacerLogger.d("PlacerGmsGeofenceHelper: updateGmsGFsUpdateDateIfNeeded: nothing to update");
            return;
        }

        // Writes today's date and then zeroes the count. When reached through
        // exceededDailyWakeups, both writes happen under the class lock.
        PersistentData.putPref(context, "pref_name_daily_gms_geofences_last_date", todayDateStr);
        PersistentData.putPref(context,
                "pref_name_daily_count_gms_geofences_update", 0);

        PlacerLogger.d("PlacerGmsGeofenceHelper: updateGmsGFsUpdateDateIfNeeded: count reset, date updated - " + todayDateStr);
    }

    /**
     * The method is used to create the geofence object from PlacerGeofence object
     *
     * @param geofence PlacerGeofence object
     * (@see PlacerGeofence)
     */
    Geofence createGeofence(PlacerGeofence geofence) {
        // A null input returns null; getGeofencingRequest turns that into null, and registration
        // is then skipped.
        if (geofence == null)
            return null;

        PlacerLogger.d("PlacerGmsGeofenceHelper: createGeofence: " + geofence.getName()
                + " , id: " + geofence.getMajorId() + " : " + geofence.getMinorId()
                + " , transitionType " + geofence.getTransitionType());

        int transitionType = geofence.getTransitionType();

        // Unsupported transition types fall back to both directions, e.g. a stored DWELL (4) is
        // registered as ENTER | EXIT (3).
        if (!isValidTransitionType(transitionType))
            transitionType = Geofence.GEOFENCE_TRANSITION_ENTER |
                    Geofence.GEOFENCE_TRANSITION_EXIT;

        // The request id comes from getMajorMinorId, and removeGeofencesById must pass the same id
        // to remove it. NEVER_EXPIRE keeps the fence until it is removed, and the radius is
        // narrowed to float for the builder.
        return new Geofence.Builder()
                .setRequestId(geofence.getMajorMinorId())
                .setCircularRegion(geofence.getLoc().lat,
                        geofence.getLoc().lon,
                        (float) geofence.getRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionType)
                .build();
    }

    /**
     * The method is used for making GeofencingRequest object
     *
     * @param geofence Geofence object
     */
    GeofencingRequest getGeofencingRequest(Geofence geofence) {
        PlacerLogger.d("PlacerGmsGeofenceHelper: getGeofencingRequest");
        if (geofence == null) {
            PlacerLogger.e("PlacerGmsGeofenceHelper: getGeofencingRequest: geofence is null, aborting");
            return null;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER fires an enter transition right away when the device is already
        // inside the fence at registration time.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofence(geofence);
        return builder.build();
    }

    /**
     * The method is used for making GeofencingRequest object
     *
     * @param gmsGeofencesPendingList array of Geofence objects
     */
    GeofencingRequest getGeofencingRequest(ArrayList<Geofence> gmsGeofencesPendingList) {
        // Null and empty both return null. An empty list reaches here when
        // createAndRegisterGeofences skipped every element.
        PlacerLogger.d("PlacerGmsGeofenceHelper: getGeofencingRequest");
        if (gmsGeofencesPendingList == null) {
            PlacerLogger.e("PlacerGmsGeofenceHelper: getGeofencingRequest: " +
                    "mGmsGeofencesPendingList is null, aborting");
            return null;
        }

        if (gmsGeofencesPendingList.isEmpty()) {
            PlacerLogger.e("PlacerGmsGeofenceHelper: getGeofencingRequest: " +
                    "mGmsGeofencesPendingList is empty, aborting");
            return null;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(gmsGeofencesPendingList);
        return builder.build();
    }

    /**
     * The method is used to register the geofence to the geofencing client
     */
    void registerGeofencingRequest(GeofencingRequest geofencingRequest,
                                   OnSuccessListener<Void> onSuccessListener,
                                   OnFailureListener onFailureListener) {

        // Without location permission it returns before touching the client and calls neither
        // listener, so callers get no callback in that case.
        if (!LocationPermissionHelper.hasLocationPermission(context)) {
            PlacerLogger.w("PlacerGmsGeofenceHelper: registerGeofencingRequest: No location permissions");
            return;
        }

        PlacerLogger.d("PlacerGmsGeofenceHelper: registerAllPendingList");
        if (geofencingRequest == null) {
            PlacerLogger.e("PlacerGmsGeofenceHelper: registerAllPendingList: " +
                    "geofencingRequest is null, aborting.");
            return;
        }

        // Missing listeners are replaced by ones that only log, so the task always has both
        // handlers attached.
        if (onSuccessListener == null) {
            onSuccessListener = new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    PlacerLogger.d("PlacerGmsGeofenceHelper: registerGeofencingRequest: onSuccess");
                }
            };
        }

        if (onFailureListener == null) {
            onFailureListener = new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    PlacerLogger.e("PlacerGmsGeofenceHelper: registerGeofencingRequest: onFailure ", e);
                }
            };
        }

        // Registers against the cached broadcast token; the listeners run when the asynchronous
        // task completes.
        geofencingClient.addGeofences(geofencingRequest, getGeofencePendingIntent())
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }

    /**
     * * The method is used to removes all the geofences at once
     */
    void removeAllGeofences(OnSuccessListener<Void> onSuccessListener,
                            OnFailureListener onFailureListener) {
        // Removes by PendingIntent, which drops every geofence that was registered with that token
        // in one call.
        PlacerLogger.d("PlacerGmsGeofenceHelper: removeAllGeofences");

        // Only this default success listener cancels the cached PendingIntent. A caller-supplied
        // listener replaces it, and then the token stays valid and cached.
        if (onSuccessListener == null) {
            onSuccessListener = new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    PlacerLogger.d("PlacerGmsGeofenceHelper: removeAllGeofences: onSuccess");
                    cancelGeofencePendingIntent();
                }
            };
        }

        if (onFailureListener == null) {
            onFailureListener = new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    PlacerLogger.e("PlacerGmsGeofenceHelper: removeAllGeofences: onFailure ", e);
                }
            };
        }

        // If no token is cached, getGeofencePendingIntent rebuilds one with the same identity as
        // the one used at registration, so the removal still matches.
        geofencingClient.removeGeofences(getGeofencePendingIntent())
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }

    /**
     * * The method is used to removes the geofence by its request id
     */
    void removeGeofencesById(OnSuccessListener<Void> onSuccessListener,
                             OnFailureListener onFailureListener,
                             ArrayList<String> ids) {

        // The ids must be the request ids set in createGeofence from getMajorMinorId. The shared
        // PendingIntent is not cancelled here, so fences still registered keep delivering to
        // PlacerReceiver.
        PlacerLogger.d("PlacerGmsGeofenceHelper: removeGeofencesById");
        if (onSuccessListener == null) {
            onSuccessListener = new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    PlacerLogger.d("PlacerGmsGeofenceHelper: removeGeofencesById: onSuccess");
                }
            };
        }

        if (onFailureListener == null) {
            onFailureListener = new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    PlacerLogger.e("PlacerGmsGeofenceHelper: removeGeofencesById: onFailure ");
                    PlacerLogger.e(e);
                }
            };
        }

        geofencingClient.removeGeofences(ids)
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }

    /**
     * The method is used to create and register passed geofence
     */
    void createAndRegisterGeofence(PlacerGeofence geofence,
                                   OnSuccessListener<Void> onSuccessListener,
                                   OnFailureListener onFailureListener) {
        // Runs create → wrap → register for one geofence. After this null check createGeofence
        // can't return null, so a request is always built.
        if (geofence == null) {
            PlacerLogger.d("PlacerGmsGeofenceHelper: createAndRegisterGeofence: geofence is null , aborting.");
            return;
        }

        Geofence gmsGeofence = createGeofence(geofence);
        GeofencingRequest geofencingRequest = getGeofencingRequest(gmsGeofence);
        registerGeofencingRequest(geofencingRequest, onSuccessListener, onFailureListener);
    }

    /**
     * The method is used to create and register passed geofences
     */
    void createAndRegisterGeofences(ArrayList<PlacerGeofence> geofences,
                                    OnSuccessListener<Void> onSuccessListener,
                                    OnFailureListener onFailureListener) {
        // Null elements are skipped, e.g. [a, null, b] registers one request holding two fences.
        // If every element is null the list stays empty, getGeofencingRequest returns null and
        // nothing is registered. A single request covers the whole batch, so one success or
        // failure callback reports on all of it.
        Geofence gmsGeofence;
        if (geofences == null || geofences.isEmpty()) {
            PlacerLogger.d("PlacerGmsGeofenceHelper: createAndRegisterGeofence: geofences are empty , aborting.");
            return;
        }
        ArrayList<Geofence> gmsGeofencesPendingList = new ArrayList<>();

        for (int i = 0; i < geofences.size(); i++) {
            if (geofences.get(i) == null) {
                PlacerLogger.d("PlacerGmsGeofenceHelper: createAndRegisterGeofence: error: geofence is null, continue.");
                continue;
            }

            gmsGeofence = createGeofence(geofences.get(i));
            gmsGeofencesPendingList.add(gmsGeofence);
        }

        GeofencingRequest geofencingRequest = getGeofencingRequest(gmsGeofencesPendingList);
        registerGeofencingRequest(geofencingRequest, onSuccessListener, onFailureListener);
    }
}
