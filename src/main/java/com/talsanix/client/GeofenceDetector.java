/*
 * Tracks enter and exit transitions of server-supplied geofences, reported either by Play services
 * geofencing intents or inferred from raw location updates, and keeps the Play services
 * registrations in step with them. A process-wide instance holds three collections, each mirrored
 * to preferences: the fetched geofences, the monitored subset, and a map from major id to the last
 * recorded transition. Every transition is reported through onGeofenceUpdateHandle, which filters
 * repeats, writes history and may trigger refreshGeofences. refreshGeofences picks the nearest
 * fetched geofences, turns the last one into an auxiliary geofence and, when Play services is
 * available, re-registers the set after removing all earlier registrations. Server fetches go
 * through Volley behind a persisted in-progress flag, and every completed fetch ends in another
 * refresh.
 */
package com.talsanix.client;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.talsanix.client.comm.BackgroundCallbacks;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.GeofencesRequest;
import com.talsanix.client.comm.NetworkRequestQueueContainer;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.comm.ServerError;
import com.talsanix.client.entities.LocationJSONProvider;
import com.talsanix.client.entities.LocationJson;
import com.talsanix.client.entities.PLGeofenceState;
import com.talsanix.client.entities.PlacerGeofence;
import com.talsanix.client.entities.SdkState;
import com.talsanix.core.SdkProcess;
import com.talsanix.core.dao.SdkStateDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects geofence enter and exit transitions from GMS events and location updates
 * and keeps the monitored geofences up to date.
 */
public class GeofenceDetector {

    /** An Instance of the class */
    private static GeofenceDetector instance = null;

    /** Context */
    private Context context = null;

    /** The class that creates GMS geofences */
    private GmsGeofenceHelper gmsHelper = null;

    /**
     * Last known transition state of each geofence, keyed by major id
     */

    private HashMap<String, PLGeofenceState> statesHistory;


    /**
     * Geofences fetched from the server
     */
    private ArrayList<PlacerGeofence> savedGeofences;

    /**
     * The list of monitored geofences - this set should be no larger than the configured maximum minus 1 which is
     * reserved for the Aux Geofence
     */
    private ArrayList<PlacerGeofence> monitoredGeofences;

    /**
     * Get the GeofenceDetector instance
     */
    public static synchronized GeofenceDetector getInstance(Context context) {
        PlacerLogger.d("GeofenceDetector: getInstance: ");
        // tooManyGFs can only become true on the call that creates the instance. The monitored
        // list restored from preferences is checked against the configured maximum minus the one
        // slot kept for the aux geofence, so with a maximum of 20 a restored list of 20 triggers a
        // reset while 19 does not.
        boolean tooManyGFs = false;

        if (instance == null) {
            instance = new GeofenceDetector(context);

            int maxGeofences = PlacerConfiguration.getInstance().getMaxGeofencesToUse();
            if (instance.monitoredGeofences.size() > maxGeofences - 1) {
                PlacerLogger.d("GeofenceDetector: getInstance: getMaxGeofencesToUse < mMonitoredGeofences, call resetGeofences()");
                tooManyGFs = true;
            }
        }

        if (tooManyGFs) {
            instance.resetGeofences();  // only clear and reset geofences after instance has been created
        }

        return instance;
    }

    /**
     * Restores all detector state from preferences; it starts no fetch and no refresh itself.
     */
    private GeofenceDetector(Context context) {

        PlacerLogger.d("GeofenceDetector: constructor: ");

        // Assigned before the loads below because getSavedStatesHistory and setIsRequestInProgress
        // read preferences through this field rather than through a parameter.
        this.context = context;


        // gmsHelper stays null unless both the SDK-level availability check and the Play services
        // status check succeed. Each later use of gmsHelper in this class tests it for null, and
        // the location-driven detection paths do not use it.
        if (PlacerGmsAvailability.isGMSAvailable()) {
            GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
            int result = gApi.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                PlacerLogger.d("GeofenceDetector: constructor: isGooglePlayServicesAvailable: true");
                gmsHelper = GmsGeofenceHelper.getInstance(context);
            }
        }

        // Each of the three loads falls back to an empty collection when its preference is missing
        // or unparsable, so the fields start non-null and later code copies them without null
        // checks.
        statesHistory = getSavedStatesHistory();
        savedGeofences = getSavedGeofences(context, "pl_fetched_geofences");
        monitoredGeofences = getSavedGeofences(context, "pl_monitored_geofences");
        // A fetch in progress ended with the process that made it.
        setIsRequestInProgress(false);
    }


    /**
     * Turns the JSON array stored under prefName into geofences. A missing or empty preference, or
     * text that is not a JSON array, yields an empty list, and an entry for which
     * PlacerGeofence.fromJson returns null is skipped without discarding the others. Example: a
     * stored array of three objects where fromJson returns null for the second gives a list of
     * two.
     */
    synchronized ArrayList<PlacerGeofence> getSavedGeofences(Context context, String prefName) {
        PlacerLogger.d("GeofencesUtils: getSavedGeofences: " + prefName);
        ArrayList<PlacerGeofence> retVal = new ArrayList<>();

        if (TextUtils.isEmpty(prefName)) {
            PlacerLogger.d("GeofencesUtils: getSavedGeofences: error - prefName is empty");
            return retVal;
        }

        String data = PersistentData.getPrefString(context, prefName, null);

        JSONArray listOfGeofencesToReturn = new JSONArray();
        if ( ! TextUtils.isEmpty(data)) {
            try {
                listOfGeofencesToReturn = new JSONArray(data);
            } catch (JSONException e) {
                PlacerLogger.e("GeofencesUtils: getRecentlyRegisteredGeofences: json exception - " + e.getMessage());
                listOfGeofencesToReturn = new JSONArray();
            }
        }

        for (int i=0; i<listOfGeofencesToReturn.length(); i++) {
            // optJSONObject yields null for an element that is not a JSON object; only non-null
            // results of fromJson are kept.
            PlacerGeofence placerGeofence = PlacerGeofence.fromJson(listOfGeofencesToReturn.optJSONObject(i));

            if (placerGeofence != null) {
                retVal.add(placerGeofence);
            }
        }

        return retVal;

    }

    /**
     * Rebuilds the major-id-keyed history from one JSON object in preferences. Entries that
     * PLGeofenceState.fromJson turns into null are dropped one at a time, but any exception while
     * reading discards the whole history and returns an empty map, so a corrupt preference resets
     * all enter and exit filtering.
     */
    private HashMap<String, PLGeofenceState> getSavedStatesHistory() {
        HashMap<String, PLGeofenceState> savedStates = new HashMap<>();

        String data = PersistentData.getPrefString(context, "pl_geofences_states_history", null);
        if (TextUtils.isEmpty(data)) {
            return savedStates;
        }

        try {
            JSONObject statesHistoryJsonObj = new JSONObject(data);
            Iterator<String> keys = statesHistoryJsonObj.keys();
            while (keys.hasNext()) {
                String majorId = keys.next();
                PLGeofenceState geofenceState = PLGeofenceState.fromJson(statesHistoryJsonObj.optJSONObject(majorId));
                if (geofenceState == null) {
                    continue;
                }
                savedStates.put(majorId, geofenceState);
            }
            return savedStates;
        } catch (Exception e) {
            PlacerLogger.e("GeofenceDetector: getSavedStatesHistory: json exception - " + e.getMessage());
            return new HashMap<>();
        }
    }

    /**
     * Entry point for a Play services geofencing intent. It validates the event, resolves each
     * triggering request id to a known geofence and passes it through onGeofenceUpdateHandle; on
     * an ENTER it then also exits entered geofences that no longer overlap the one just entered.
     */
    public void onGeofenceUpdateByGMS(Intent intent) {

        // The daily counter is updated before the event is validated, so malformed or rejected
        // intents still use up the daily budget. If the budget is now exceeded, all Play services
        // registrations are removed, yet this event is still processed below.
        GmsGeofenceHelper.updateCountOfDailyGmsGFsUpdates(context);
        pauseGmsGeofenceHelperIfNeeded();

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null || geofencingEvent.hasError()) {
            String errorMsg = geofencingEvent == null
                    ? "geofencing event is null"
                    : GmsGeofenceHelper.errorCodeToString(geofencingEvent.getErrorCode());
            PlacerLogger.e("GeofenceDetector: onGeofenceUpdateByGMS: error - " + errorMsg);
            return;

        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Only ENTER and EXIT are handled; DWELL or any other value ends processing for the whole
        // event.
        if (!(geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT || geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)) {
            PlacerLogger.e("GeofenceDetector: onGeofenceUpdateByGMS: error - invalid transition type: " + geofenceTransition);
            return;
        }

        // The triggering location may be null; it is passed along unchanged, and refreshGeofences
        // later substitutes the most recent buffered location when it is null or older.
        Location location = geofencingEvent.getTriggeringLocation();
        if (location != null) {
            PlacerLogger.d("GeofenceDetector: onGeofenceUpdateByGMS: location is " + location.toString());
        }

        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        if (triggeringGeofences == null) {
            PlacerLogger.e("GeofenceDetector: onGeofenceUpdateByGMS: error - triggeringGeofences are null, aborting.");
            return;
        }

        for (Geofence geofenceGms : triggeringGeofences) {
            if (geofenceGms == null) {
                continue;
            }

            // Both ids come from the same request id string and are resolved by getGeofenceById,
            // which checks the aux geofence, then the monitored list, then the fetched list. Ids
            // found in none of them are logged and skipped.
            String majorId = PlacerGeofence.extractMajorIdFromJSON(geofenceGms.getRequestId());
            int minorId = PlacerGeofence.extractMinorIdFromJSON(geofenceGms.getRequestId());

            PlacerGeofence placerGeofence = getGeofenceById(majorId, minorId);
            if (placerGeofence == null) {
                PlacerLogger.e("GeofenceDetector: onGeofenceUpdateByGMS: error - detect geofence that is not saved, geofence.getRequestId() - " + geofenceGms.getRequestId() );
                continue;
            }
            // onGeofenceUpdateHandle runs first so that the history it updates is what
            // fireExitOnEnteredGFs then scans for geofences to exit.
            onGeofenceUpdateHandle(placerGeofence, geofenceTransition, "gms", location);
            fireExitOnEnteredGFs(placerGeofence, geofenceTransition, location);
        }
    }

    /**
     * Follow-up work after a transition has been accepted and recorded: an ENTER may swap enclosed
     * geofences for their enclosing one, and an EXIT of an enclosing geofence re-plans monitoring.
     * Other values do nothing, since callers have already rejected them.
     */
    private void handleGeofenceTransition(PlacerGeofence placerGeofence, int geofenceTransition, Location location) {

        switch (geofenceTransition) {

            case Geofence.GEOFENCE_TRANSITION_ENTER:
                handleEnclosedGeofenceEnter(placerGeofence);
                break;

            case Geofence.GEOFENCE_TRANSITION_EXIT:
                handleEnclosedGeofenceExit(placerGeofence, location);
                break;
        }
    }

    /**
     * Only a geofence with minor id -1 triggers refreshGeofences here. getGFByIdFromServerSavedGFs
     * builds an enclosing geofence exactly for that minor id, so leaving an enclosing geofence
     * recomputes the nearest set from the exit location. Other exits need no follow-up.
     */
    private void handleEnclosedGeofenceExit(PlacerGeofence placerGeofence, Location location) {
        if (placerGeofence == null) {
            PlacerLogger.d("GeofenceDetector: handleEnclosedGeofenceExit: error - geofence is null , aborting.");
            return;
        }

        if (placerGeofence.getMinorId() == -1) {
            PlacerLogger.d("GeofenceDetector: handleEnclosedGeofenceExit: call refreshGeofences()");
            refreshGeofences(location);
        }
    }

    /**
     * On entering a geofence that has an enclosing geofence, replaces all monitored geofences with
     * the same major id by one enclosing geofence. The enclosing geofence's ENTER is recorded, the
     * siblings are removed locally and from Play services, and the enclosing geofence is
     * registered only after that removal succeeds. Geofences without an enclosing geofence are
     * ignored.
     */
    private void handleEnclosedGeofenceEnter(PlacerGeofence placerGeofence) {

        if (placerGeofence == null || placerGeofence.getEnclosingGeofence() == null) {
            PlacerLogger.d("GeofenceDetector:handleEnclosedGeofenceEnter : geofence is not enclosed, aborting");
            return;
        }

        PlacerLogger.d("GeofenceDetector:handleEnclosedGeofenceEnter: entered enclosed geofence - " + placerGeofence.getName());

        final PlacerGeofence enclosingGeofence = GeofencesUtils.createEnclosingGeofence(placerGeofence);
        if (enclosingGeofence == null) {
            PlacerLogger.d("GeofenceDetector:handleEnclosedGeofenceEnter : error - enclosingGeofence is null, aborting.");
            return;
        }

        // addGeofenceStateToHistory refuses geofences that have an enclosing geofence, so the
        // enclosed geofence's own ENTER was not recorded by onGeofenceUpdateHandle. This ENTER for
        // the enclosing geofence is the state that later filtering and getExcludedGeofences see.
        addGeofenceStateToHistory(enclosingGeofence, Geofence.GEOFENCE_TRANSITION_ENTER, System.currentTimeMillis());
        removeAllEnclosedGFs(placerGeofence, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                PlacerLogger.d("GeofenceDetector:handleEnclosedGeofenceEnter: removeAllEnclosedGFse: onSuccess: ");

                PlacerLogger.d("GeofenceDetector: handleEnclosedGeofenceEnter$OnSuccess: calling getState");
                SdkStateDao sdkStateDao = new SdkStateDao(context, SdkProcess.PLACER);
                // The SDK state is read again inside the asynchronous callback because it may have
                // changed while removal was pending. If it is no longer ACTIVE, everything is
                // reset instead of registering.
                if (sdkStateDao.getState() != SdkState.ACTIVE) {
                    PlacerLogger.e("GeofenceDetector: handleEnclosedGeofenceEnter: removeAllEnclosedGFs: onSuccess: Placer is disabled");
                    resetGeofences();
                    return;
                }

                // When Play services is unavailable or the daily wake-up budget is used up,
                // nothing is registered. The enclosing geofence is still in the local monitored
                // list, so location updates can still detect it.
                if (gmsHelper == null || GmsGeofenceHelper.exceededDailyWakeups(context)) {
                    return;
                }

                PlacerLogger.d("GeofenceDetector:handleEnclosedGeofenceEnter: createAndRegisterGeofence: creating enclosing geofence");
                gmsHelper.createAndRegisterGeofence(enclosingGeofence, null, null);
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(Exception ex) {
                PlacerLogger.d("GeofenceDetector: handleEnclosedGeofenceEnter: removeAllEnclosedGFs: onFailure, will not registerEnclosingGeofence");
                PlacerLogger.e(ex);
            }
        });

        // This runs synchronously, before either callback, after removeAllEnclosedGFs has already
        // taken the siblings out of monitoredGeofences. The enclosing geofence is therefore listed
        // and saved even if the Play services removal later fails.
        monitoredGeofences.add(enclosingGeofence);
        saveGeofences(monitoredGeofences, context, "pl_monitored_geofences");

    }

    /**
     * Resolves ids from a Play services request. Any major id containing the aux marker returns
     * the stored aux geofence whatever the minor id; otherwise an exact match in the monitored
     * list wins over the fetched list. A null major id or no match gives null.
     */
    private synchronized PlacerGeofence getGeofenceById(String majorId, int minorId) {

        if (majorId == null) {
            PlacerLogger.d("GeofenceDetector: getGFById: majorId is null, return null.");
            return null;
        }

        PlacerLogger.d("GeofenceDetector: getGFById: majorId - " + majorId + " minorId - " + minorId);

        PlacerGeofence geofence = null;

        if (majorId.contains("PLACER_AUX_ID")) {
            PlacerLogger.d("GeofenceDetector: getGFById: is an Aux geofence");
            geofence = getMonitoredAuxGeofence();
            return geofence;
        }

        geofence = getGFByIdFromMonitoredGFsList(majorId, minorId);
        if (geofence != null) {
            return geofence;
        }

        geofence = getGFByIdFromServerSavedGFs(majorId, minorId);
        return geofence;
    }

    /**
     * After an ENTER, fires EXIT for every history entry still in ENTER whose circle is disjoint
     * from the entered geofence. Example: with entered radius 100 and stored radius 200, a centre
     * distance of 350 exceeds 300 and fires EXIT, while 250 means the circles overlap and the
     * state is kept. Other transition types return at once.
     */
    private void fireExitOnEnteredGFs(PlacerGeofence placerGeofence, int transition, Location location) {
        PlacerLogger.d("GeofenceDetector: fireExitOnEnteredGFs");

        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER) {
            return;
        }

        if (placerGeofence == null) {
            PlacerLogger.d("GeofenceDetector: fireExitOnEnteredGFs "
                    + " by geofence: geofence is null. aborting.");
            return;
        }

        if (statesHistory == null) {
            PlacerLogger.d("GeofenceDetector: fireExitOnEnteredGFs by geofence: savedStatesHistory" +
                    " is null. aborting.");
            return;
        }
        PlacerLogger.d("GeofenceDetector: fireExitOnEnteredGFs: savedStatesHistory size - "
                + statesHistory.size());

        // The loop walks a copy because onGeofenceUpdateHandle puts into statesHistory, and
        // cleanUpGfStatesHistory removes from it, while entries are being visited. Iterating the
        // live HashMap would throw ConcurrentModificationException.
        HashMap<String, PLGeofenceState> statesHistoryCopy = new HashMap<>(statesHistory);
        for (Map.Entry<String, PLGeofenceState> entry : statesHistoryCopy.entrySet()) {

            String majorId = entry.getKey();
            PLGeofenceState geofenceState = entry.getValue();

            if (geofenceState == null) {
                PlacerLogger.d("GeofenceDetector: fireExitOnEnteredGFs by geofence: error - state of" +
                        " geofence major Id - " + majorId + " is null, continue.");
                continue;
            }

            if (geofenceState.getType() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                double distance =  GeofencesUtils.distanceBetweenCircles(placerGeofence, geofenceState);

                if (distance > placerGeofence.getRadius() + geofenceState.getRadius()) {
                    PlacerLogger.d("GeofenceDetector: fireExitOnEnteredGFs: true, id - " + majorId);
                    onGeofenceUpdateHandle(geofenceState, Geofence.GEOFENCE_TRANSITION_EXIT, "location", location);
                }
            }
        }
    }

    /**
     * Location-based counterpart of fireExitOnEnteredGFs: every history entry in ENTER whose
     * circle no longer contains the location gets an EXIT. Each entry has its own try, so one
     * failing state does not stop the checks for the rest.
     */
    private synchronized void fireExitOnEnteredGFsByLocation(Location location) {
        PlacerLogger.d("GeofenceDetector: fireExitOnEnteredGFs");

        if (location == null) {
            PlacerLogger.d("GeofenceDetector: fireExitOnEnteredGFs by location: error - location is null. aborting.");
            return;
        }

        if (statesHistory == null) {
            PlacerLogger.d("GeofenceDetector: fireExitOnEnteredGFs by location: savedStatesHistory" +
                    " is empty. aborting.");
            return;
        }
        PlacerLogger.d("GeofenceDetector: fireExitOnEnteredGFs by location: mStatesHistoryMap " +
                "size - " + statesHistory.size());

        // Copied for the same reason as in fireExitOnEnteredGFs: the EXIT handling below changes
        // statesHistory.
        HashMap<String, PLGeofenceState> statesHistoryCopy = new HashMap<>(statesHistory);
        for (Map.Entry<String, PLGeofenceState> entry : statesHistoryCopy.entrySet()) {
            try {
                String majorId = entry.getKey();
                PLGeofenceState geofenceState = entry.getValue();

                if (geofenceState == null) {
                    PlacerLogger.d("GeofenceDetector: fireExitOnEnteredGFs by location: " +
                            " error - state of geofence major Id - " + majorId + " is null, continue.");
                    continue;
                }

                if (geofenceState.getType() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    if (GeofencesUtils.isLocationOutsideAGeofence(location, geofenceState)) {
                        PlacerLogger.d("GeofenceDetector: fireExitOnEnteredGFs by location: true, id is: " + majorId);
                        onGeofenceUpdateHandle(geofenceState, Geofence.GEOFENCE_TRANSITION_EXIT, "location", location);
                    }
                }
            } catch (Exception ex) {
                PlacerLogger.e(ex);
            }

        }
    }

    /**
     * Fires ENTER for each monitored geofence that contains the location, unless its configured
     * transition type is EXIT or shouldAllowGeofenceEvent rejects it. onGeofenceUpdateHandle runs
     * the same filter again after pruning the history, so an event must pass both.
     */
    private synchronized void fireEnterOnMonitoredGFs(Location location) {
        // A copy is iterated because an accepted ENTER can reach handleEnclosedGeofenceEnter,
        // which removes from and adds to monitoredGeofences.
        ArrayList<PlacerGeofence> monitoredGeofencesCopy = new ArrayList<>(monitoredGeofences);

        if (monitoredGeofencesCopy.isEmpty()) {
            PlacerLogger.d("GeofenceDetector: fireEnterOnMonitoredGFs: monitoredGeofences are null, aborting.");
            return;
        }

        if (location == null) {
            PlacerLogger.d("GeofenceDetector: fireEnterOnMonitoredGFs: error - location is null, aborting.");
            return;
        }
        PlacerLogger.d("GeofenceDetector: fireEnterOnMonitoredGFs: monitoredGeofences " +
                "size - " + monitoredGeofencesCopy.size());

        for (PlacerGeofence monitoredGeofence : monitoredGeofencesCopy) {

            if (GeofencesUtils.locationIsInsideGeofence(location, monitoredGeofence)) {

                if (monitoredGeofence.getTransitionType() != Geofence.GEOFENCE_TRANSITION_EXIT &&
                        shouldAllowGeofenceEvent(monitoredGeofence, Geofence.GEOFENCE_TRANSITION_ENTER)) {

                    PlacerLogger.d("GeofenceDetector: fireEnterOnMonitoredGFs: location is inside the " +
                            "geofence. location - " + location.toString() + ", geofence - " + monitoredGeofence.getName());
                    onGeofenceUpdateHandle(monitoredGeofence, Geofence.GEOFENCE_TRANSITION_ENTER, "location", location);
                }
            }
        }
    }

    /**
     * Linear search for an exact major and minor id match, returning the first match in list
     * order. The list is copied first, so it is scanned as it stood at call time.
     */
    private PlacerGeofence getGFByIdFromMonitoredGFsList(String majorId, int minorId) {
        if (majorId == null) {
            PlacerLogger.d("GeofenceDetector: getGFByIdFromMonitoredGFsList: error - majorId is null, aborting.");
            return null;
        }

        ArrayList<PlacerGeofence> monitoredGfsCopy = new ArrayList<>(monitoredGeofences);
        if (monitoredGfsCopy.isEmpty()) {
            PlacerLogger.d("GeofenceDetector: getGFByIdFromMonitoredGFsList: no monitored geofences, aborting.");
            return null;
        }

        for (PlacerGeofence g : monitoredGfsCopy) {
            String gfId = g.getMajorId();
            if (gfId.equals(majorId) && g.getMinorId() == minorId) {
                PlacerLogger.d("GeofenceDetector: getGFByIdFromMonitoredGFsList: found geofence - " + majorId + "in the monitored geofences list.");
                return g;
            }
        }


        PlacerLogger.d("GeofenceDetector: getGFByIdFromMonitoredGFsList: didn't find geofence - " + majorId + "in the monitored geofences list.");
        return null;
    }

    /**
     * Searches the fetched geofences by major id. For minor id -1, the first fetched geofence with
     * that major id is turned into a freshly built enclosing geofence that is not held in any
     * list; otherwise the minor id must match exactly. Example: with fetched A/1 and A/2 in that
     * order, (A, -1) builds an enclosing geofence from A/1 and (A, 2) returns A/2.
     */
    private PlacerGeofence getGFByIdFromServerSavedGFs(String majorId, int minorId) {
        if (majorId == null) {
            return null;
        }

        ArrayList<PlacerGeofence> savedServerGfsCopy = new ArrayList<>(savedGeofences);
        if (savedServerGfsCopy.isEmpty()) {
            PlacerLogger.d("GeofenceDetector: getGFByIdFromServerSavedGFs: no saved geofences, aborting.");
            return null;
        }

        for (PlacerGeofence g : savedServerGfsCopy) {
            String gfId = g.getMajorId();
            if (gfId.equals(majorId)) {

                if (minorId == -1) {
                    PlacerLogger.d("GeofenceDetector: getGFByIdFromMonitoredGFsList: found enclosing geofence - " + majorId + "in the saved server geofences list.");
                    return GeofencesUtils.createEnclosingGeofence(g);
                }

                if (g.getMinorId() == minorId) {
                    PlacerLogger.d("GeofenceDetector: getGFByIdFromMonitoredGFsList: found geofence - " + majorId + "in the saved server geofences list.");
                    return g;
                }

            }
        }

        PlacerLogger.d("GeofenceDetector: getGFByIdFromServerSavedGFs: didn't find geofence - " + majorId + "in the monitored geofences list.");
        return null;
    }

    /**
     * Prunes statesHistory and then always writes it back to preferences, even when nothing was
     * removed. It is called at the start of every non-aux onGeofenceUpdateHandle, so pruned states
     * are not considered by shouldAllowGeofenceEvent there.
     */
    private synchronized void cleanUpGfStatesHistory() {
        if (statesHistory == null) {
            PlacerLogger.d("GeofenceDetector: cleanUpGfStatesHistory: savedStatesHistory is empty. aborting.");
            return;
        }
        PlacerLogger.d("GeofenceDetector: cleanUpGfStatesHistory: savedStatesHistory size - " + statesHistory.size());

        // null states, week-old enters and expired exits are removed
        List<String> toBeRemovedIds = new ArrayList<>();
        // Ids are collected and removed after the loop because removing from a HashMap while
        // iterating its entry set would throw ConcurrentModificationException.
        for (Map.Entry<String, PLGeofenceState> entry : statesHistory.entrySet()) {

            String majorId = entry.getKey();
            PLGeofenceState geofenceState = entry.getValue();


            // A null state skips both tests and falls through to removal; a non-null state that
            // matches neither rule is kept by the continue.
            if (geofenceState != null) {
                if ((geofenceState.getType() == Geofence.GEOFENCE_TRANSITION_ENTER) && geofenceState.ageExceededAWeek()) {
                    PlacerLogger.d("GeofenceDetector: cleanUpGfStatesHistory: error - " +
                            "cleaning up enter state because ageExceededAWeek of geofence: " +
                            "major - " + majorId);
                } else if ((geofenceState.getType() == Geofence.GEOFENCE_TRANSITION_EXIT) && geofenceState.exceededTTL()) {
                    PlacerLogger.d("GeofenceDetector: cleanUpGfStatesHistory: " + "cleaning up exit state of geofence" + ": major - " + majorId);
                } else {
                    continue;
                }
            }
            toBeRemovedIds.add(majorId);
        }

        if ( ! toBeRemovedIds.isEmpty()) {
            for (int i = 0; i < toBeRemovedIds.size(); i++) {
                statesHistory.remove(toBeRemovedIds.get(i));
                PlacerLogger.d("GeofenceDetector: cleanUpGfStatesHistory: removed " + toBeRemovedIds.get(i));
            }
        }
        saveStatesHistory();
    }

    /**
     * Serialises the entire map on each call. An entry whose value fails to serialise, including a
     * null value, is logged and left out of the stored JSON, so it is lost on the next restore.
     */
    private void saveStatesHistory() {
        PlacerLogger.d("GeofenceDetector: saveStatesHistory");

        if (statesHistory == null) {
            PersistentData.removePref(context, "pl_geofences_states_history");
            PlacerLogger.d("GeofenceDetector: saveStatesHistory: mStatesHistoryMap is empty");
            return;
        }

        JSONObject statesHistoryJsonObj = new JSONObject();
        for (Map.Entry<String, PLGeofenceState> entry : statesHistory.entrySet()) {
            try {
                statesHistoryJsonObj.put(entry.getKey(), entry.getValue().getJSONObj());
            } catch (Exception ex) {
                PlacerLogger.e(ex);
            }
        }
        PersistentData.putPref(context, "pl_geofences_states_history", statesHistoryJsonObj.toString());
    }

    /**
     * Reads the aux geofence from preferences and, if the location lies outside it, fires its
     * EXIT. onGeofenceUpdateHandle routes that EXIT to onExitAux, which exits enclosed monitored
     * geofences and refreshes. The method returns whether the EXIT was fired.
     */
    private boolean fireExitAuxIfDetected(Location location) {
        PlacerLogger.d("GeofenceDetector: fireExitAuxIfDetected");

        PlacerGeofence auxGeofence = getMonitoredAuxGeofence();

        if (auxGeofence == null) {
            PlacerLogger.d("GeofenceDetector: fireExitAuxIfDetected:no aux geofence is registered.");
            return false;
        }

        if (location == null) {
            PlacerLogger.d("GeofenceDetector: fireExitAuxIfDetected: error - location is null, aborting.");
            return false;
        }

        PlacerLogger.d("GeofenceDetector: fireExitAuxIfDetected: auxGeofence is- " + auxGeofence.getName() +
                " auxGeofence radius is:" + auxGeofence.getRadius() +
                " lat:" + auxGeofence.getLoc().lat +
                " lon:" + auxGeofence.getLoc().lon);

        if (GeofencesUtils.isLocationOutsideAGeofence(location, auxGeofence)) {
            PlacerLogger.d("GeofenceDetector: fireExitAuxIfDetected: " +
                    "current location is outside the auxGeofence");

            onGeofenceUpdateHandle(auxGeofence, Geofence.GEOFENCE_TRANSITION_EXIT, "location", location);
            return true;
        }

        PlacerLogger.d("GeofenceDetector: fireExitAuxIfDetected: current location is inside the auxGeofence.");
        return false;
    }

    /**
     * Persists the flag that fetchGeofencesFromServer checks to refuse overlapping fetches.
     */
    private synchronized void setIsRequestInProgress(boolean val) {
        PlacerLogger.d("GeofenceDetector: setIsRequestInProgress: val - " + val);
        // The flag lives in preferences; a new process clears it in the constructor.
        PersistentData.putPref(context, "pl_server_request_geofences_is_in_progress_now_01", val);
    }

    /**
     * A missing preference reads as false, so a fetch is allowed when nothing was ever stored.
     */
    private synchronized boolean isRequestInProgress() {
        boolean retVal = PersistentData.getPrefBool(context, "pl_server_request_geofences_is_in_progress_now_01", false);
        PlacerLogger.d("GeofenceDetector: isRequestInProgress : " + retVal);
        return retVal;
    }

    /**
     * The stored timestamp is what geofencesFetchTimeExceeded measures against.
     */
    private synchronized void saveLastGeofencesFetchTs(long ts) {
        PlacerLogger.d("GeofenceDetector: saveLastGeofensesFetchTS: val - " + PlatformUtils.formatTimestamp(ts));
        PersistentData.putPref(context, "pl_last_geofences_server_fetch_ts", ts);
    }

    /**
     * Returns null both when no fetch location was ever stored and when the stored JSON cannot be
     * parsed. The result is passed to GeofencesUtils.exceedRefetchDistance in onLocationUpdate.
     */
    private synchronized Location getLastGeofencesFetchLocation() {
        String locStr = PersistentData.getPrefString(context, "pl_last_geofences_server_fetch_location", null);
        if (locStr == null) {
            return null;
        }

        Location location = null;
        try {
            location = LocationJSONProvider.deserialize(new JSONObject(locStr));
        } catch (JSONException ex) {
            PlacerLogger.e("GeofenceDetector: getLastGeofencesFetchLocation: Exception", ex);
        }
        return location;
    }

    /**
     * Stores the location as the JSON text produced by LocationJSONProvider. Any exception is
     * logged and leaves the previously stored location in place.
     */
    private synchronized void saveLastGeofencesFetchLocation(Location location) {

        PlacerLogger.d("GeofenceDetector: saveLastGeofensesFetchLocation: val - " + location);

        try {
            LocationJSONProvider.serialize(location);
            String locStr = LocationJSONProvider.serialize(location).toString();
            PersistentData.putPref(context, "pl_last_geofences_server_fetch_location", locStr);
        } catch (Exception ex) {
            PlacerLogger.e("GeofenceDetector: saveLastGeofensesFetchLocation: Exception", ex);
        }
    }

    /**
     * The comparison is strict, so a gap of exactly TIME_MILLIS_24H since the last fetch still
     * returns false. A clock set back before the stored timestamp gives a negative difference and
     * also returns false.
     */
    boolean geofencesFetchTimeExceeded() {
        long lastFetchTs = PersistentData.getPrefLong(context, "pl_last_geofences_server_fetch_ts", 0);
        long now = System.currentTimeMillis();
        // When no fetch was ever saved, lastFetchTs is 0 and this is true.
        boolean timeExceeded = (now - lastFetchTs) > PlacerConstants.TIME_MILLIS_24H ;
        if (timeExceeded) {
            PlacerLogger.d("GeofenceDetector: geofencesFetchTimeExceeded: true - more then" +
                    " 24 hours since last fetch.   - " + PlatformUtils.formatTimestamp(lastFetchTs));
        } else {
            PlacerLogger.d("GeofenceDetector: geofencesFetchTimeExceeded: false");
        }
        return timeExceeded;
    }

    /**
     * Falls back to 25000.0 when the server has never supplied a refetch distance.
     * parseGeofencesServerResponse uses the same default when the field is absent, so both paths
     * agree.
     */
    private synchronized float getRefetchDistance() {
        return PersistentData.getPrefFloat(context, "pl_server_geofences_refetch_distance",
                25000.0F);
    }

    /**
     * Narrowed to float for storage, so the value read back can differ slightly from the server's
     * double.
     */
    private synchronized void saveRefetchDistance(double distance) {
        PersistentData.putPref(context, "pl_server_geofences_refetch_distance",
                (float)distance);
        PlacerLogger.d("GeofenceDetector: saveRefetchDistance: val - " + distance);
    }

    /**
     * Starts one asynchronous geofence fetch for the given location. The persisted in-progress
     * flag rejects a second call while a request is pending. The flag is set only after the null
     * check and is cleared in a finally block in both Volley callbacks, so an exception in the
     * handlers does not leave it set.
     */
    synchronized void fetchGeofencesFromServer(final Location location) {
        if (isRequestInProgress()) {
            PlacerLogger.e("GeofenceDetector: fetchGeofencesFromServer: request is already in progress is, aborting");
            return;
        }

        if (location == null) {
            PlacerLogger.d("GeofenceDetector: fetchGeofencesFromServer: error - null location, aborting");
            return;
        }

        PlacerLogger.d("GeofenceDetector: fetchGeofencesFromServer: location - " + location);
        PlacerLogger.d("GeofenceDetector: fetchGeofencesFromServer: ");
        PlatformUtils.prepForNetworking(context);

        setIsRequestInProgress(true);

        GeofencesRequest geofenceRequest = new GeofencesRequest(location, 0);
        LocationJson locationParams = new LocationJson(location);
        // The same location supplies the request URL, through GeofencesRequest, and the JSON
        // parameters, through LocationJson. The callbacks capture it so the success path can store
        // it as the last fetch location.
        PlacerObjectRequest volleyRequest = new PlacerObjectRequest(Request.Method.GET, geofenceRequest.getRequestUrl(), locationParams.toJson(), new BackgroundCallbacks() {
            @Override
            public void onSuccess(final JSONObject response){
                try {
                    onFetchGeofencesFromServerSuccess(response, location);
                } catch (Exception ex) {
                    PlacerLogger.e(ex);
                } finally {
                    setIsRequestInProgress(false);
                }
            }

            @Override
            public void onError(VolleyError ex) {
                try {
                    onFetchGeofencesFromServerFailure(ex);
                } catch (Exception ex2) {
                    PlacerLogger.e(ex2);
                } finally {
                    setIsRequestInProgress(false);
                }
            }
        });
        NetworkRequestQueueContainer.add(volleyRequest);
    }

    /**
     * Handles a completed fetch; if the SDK is no longer ACTIVE, everything is reset. Otherwise
     * the fetch time and location are saved before parsing, so they are updated even when the body
     * then fails to parse. A parse failure goes to the failure handler, which refreshes by itself,
     * while success refreshes using the latest buffered location rather than the fetch location.
     */
    private void onFetchGeofencesFromServerSuccess(JSONObject response, Location location) {

        PlacerLogger.d("GeofenceDetector: onFetchGeofencesFromServerSuccess: calling getState");
        SdkStateDao sdkStateDao = new SdkStateDao(context, SdkProcess.PLACER);
        if (sdkStateDao.getState() != SdkState.ACTIVE) {
            PlacerLogger.e("GeofenceDetector: onFetchGeofencesFromServerSuccess: Placer is disabled");
            resetGeofences();
            return;
        }

        if (PlacerLogger.isOn()) {
            PlacerLogger.d("GeofenceDetector: onFetchGeofencesFromServerSuccess: response - " + response);
        }

        saveLastGeofencesFetchTs(System.currentTimeMillis());
        saveLastGeofencesFetchLocation(location);

        boolean success = parseGeofencesServerResponse(response);
        if (!success) {
            PlacerLogger.e("GeofenceDetector: onFetchGeofencesFromServerSuccess: error - no data from server");
            VolleyError exception = new VolleyError("GeofenceDetector: parseAndSaveGeofencesServerResponse: failed parsing response");
            onFetchGeofencesFromServerFailure(exception);
            return;
        }

        Location currentLocation = LocationTracker.getInstance(context).getMostRecentLocationFromBuffer();
        refreshGeofences(currentLocation);
    }

    /**
     * Requires a non-empty data object holding a geofences array. refetch_distance is saved before
     * the array is checked, so a response with data but no geofences still updates the refetch
     * distance while returning false. On success the fetched list is replaced wholesale and
     * persisted.
     */
    private synchronized boolean parseGeofencesServerResponse(JSONObject response) {
        PlacerLogger.d("GeofenceDetector: parseGeofencesServerResponse");
        if (response == null) {
            PlacerLogger.e("GeofenceDetector: parseGeofencesServerResponse: error - null response");
            return false;
        }

        JSONObject data = response.optJSONObject("data");
        if ((data == null) || (data.length() == 0)) {
            PlacerLogger.e("GeofenceDetector: parseGeofencesServerResponse: error - no data value");
            return false;
        }

        double refetch_distance = data.optDouble("refetch_distance", 25000.0);
        saveRefetchDistance(refetch_distance);

        JSONArray geofencesToBeParsed = data.optJSONArray("geofences");
        if (geofencesToBeParsed == null) {
            PlacerLogger.e("GeofenceDetector: parseGeofencesServerResponse: error - missing expected field 'geofences'");
            return false;
        }

        savedGeofences = GeofencesUtils.parseGeofencesFromServerResponse(geofencesToBeParsed);
        saveGeofences(savedGeofences, context, "pl_fetched_geofences");
        return true;
    }

    /**
     * Handles a failed or unparsable fetch; an inactive SDK resets everything. Otherwise it logs
     * the server body and schedules an immediate login renewal when the server error code says the
     * user is not logged in or the access token is missing. It then refreshes monitoring from the
     * previously fetched geofences.
     */
    private void onFetchGeofencesFromServerFailure(VolleyError error) {
        PlacerLogger.e("GeofenceDetector: onFetchGeofencesFromServerFailure: error - " + error);

        PlacerLogger.d("GeofenceDetector: onFetchGeofencesFromServerFailure: calling getState");
        SdkStateDao sdkStateDao = new SdkStateDao(context, SdkProcess.PLACER);
        if (sdkStateDao.getState() != SdkState.ACTIVE) {
            PlacerLogger.e("GeofenceDetector: onFetchGeofencesFromServerFailure: Placer is disabled");
            resetGeofences();
            return;
        }

        if (error != null) {
            NetworkResponse networkResponse = error.networkResponse;
            PlacerLogger.e("GeofenceDetector: onFetchGeofencesFromServerFailure: networkResponse - " + networkResponse);
            if (networkResponse != null) {
                PlacerLogger.e("GeofenceDetector: onFetchGeofencesFromServerFailure: statusCode - " + networkResponse.statusCode);
                try {
                    // Decoded with the platform default charset; a body that is not valid JSON
                    // only leaves serverError null.
                    String body = new String(networkResponse.data);
                    PlacerLogger.e("GeofenceDetector: onFetchGeofencesFromServerFailure: responseData - " + body);

                    ServerError serverError = null;
                    try {
                        serverError = new ServerError(new JSONObject(body));
                    } catch (Exception ex) {
                        PlacerLogger.e(ex);
                    }

                    if (serverError != null) {
                        if (serverError.getErrorCode() == Endpoints.SRV_ERR_CODE_USER_NOT_LOGGED_IN
                                || serverError.getErrorCode() == Endpoints.SRV_ERR_CODE_MISSING_ACCESS_TOKEN) {
                            SmartTimer smartTimer = SmartTimer.getInstance(context);
                            if (smartTimer != null) {
                                smartTimer.scheduleLoginRenewal(0L);
                            }
                        }
                    }
                } catch (Exception jsonError) {
                    //ignore
                }
            }
        }

        // The refresh runs for network errors too, so the previously fetched list keeps being
        // monitored around the newest buffered location.
        Location currentLocation = LocationTracker.getInstance(context).getMostRecentLocationFromBuffer();
        refreshGeofences(currentLocation);
    }

    /**
     * Handles a geofence transition detected either by GMS or by a location update
     */
    synchronized void onGeofenceUpdateHandle(PlacerGeofence placerGeofence, int geofenceTransitionType, String updateSource, Location location) {
        // Single funnel for transitions from Play services and from location checks. Aux geofences
        // are diverted before any history work, so they are not recorded here. After that, the
        // history is pruned, the event is filtered by shouldAllowGeofenceEvent, a notification may
        // be sent, the monitor record and history are written, and follow-up handling may replace
        // or refresh monitored geofences.
        PlacerLogger.d("GeofenceDetector: onGeofenceUpdateHandle: ");
        if (placerGeofence == null) {
            PlacerLogger.e("GeofenceDetector: onGeofenceUpdateHandle: error - geofence is null, aborting.");
            return;
        }

        if (!(geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_EXIT)) {
            PlacerLogger.e("GeofenceDetector: onGeofenceUpdateHandle: error - invalid transition type");
            return;
        }


        PlacerLogger.d("GeofenceDetector: onGeofenceUpdateHandle: detect GEOFENCE by " + updateSource + " - geofence - " + placerGeofence.getName() + " transition type is: " + geofenceTransitionType);

        //an AUX geofence only reacts to exit
        if (placerGeofence.getMajorId().contains("PLACER_AUX_ID")) {
            if (geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                onExitAux(placerGeofence, location);
            }
            return;
        }

        cleanUpGfStatesHistory();
        boolean allowGfEvent = shouldAllowGeofenceEvent(placerGeofence, geofenceTransitionType);
        if (!allowGfEvent) {
            PlacerLogger.d("GeofenceDetector: onGeofenceUpdateHandle: should not save this geofence, aborting");
            return;
        }

        PlacerLogger.d("GeofenceDetector: onGeofenceUpdateHandle: trigger GEOFENCE by " + updateSource + ", geofence id - " + placerGeofence.getMajorId() + " name - " + placerGeofence.getName() + " transition type - " + geofenceTransitionType);

        long now = System.currentTimeMillis();

        GeofencesUtils.sendGFNotificationToUserIfNeeded(context, geofenceTransitionType, placerGeofence, now, updateSource);

        // The previous state is read before addGeofenceStateToHistory overwrites it, so
        // saveMonitor receives the state that preceded this transition.
        PLGeofenceState geofenceState = getLastStateOfGeofence(placerGeofence.getMajorId());
        GeofencesUtils.saveMonitor(context, placerGeofence, geofenceTransitionType, now, geofenceState);
        addGeofenceStateToHistory(placerGeofence, geofenceTransitionType, now);

        // Follow-up handling comes last because it can call refreshGeofences, which builds the new
        // monitored set using the history just updated.
        handleGeofenceTransition(placerGeofence, geofenceTransitionType, location);
    }

    /**
     * Returns null for an empty id, an id not in the history, or an id mapped to null; otherwise
     * it returns the stored state without checking its age.
     */
    private PLGeofenceState getLastStateOfGeofence(String majorId) {
        if (TextUtils.isEmpty(majorId)) {
            PlacerLogger.e("GeofenceDetector: getLastStateOfGeofence: error - major id is empty. aborting.");
            return null;
        }

        PlacerLogger.d("GeofenceDetector: getLastStateOfGeofence");

        if (statesHistory == null) {
            PlacerLogger.d("GeofenceDetector: getLastStateOfGeofence: savedStatesHistory is empty. aborting.");
            return null;
        }

        if ( ! statesHistory.containsKey(majorId)) {
            return null;
        } else {
            PLGeofenceState state = statesHistory.get(majorId);
            if (state == null) {
                return null;
            }
            PlacerLogger.d("GeofenceDetector: getLastStateOfGeofence: states map contains the geofence, majorId - " + majorId + " type - " + state.getType() + " time - " + state.getTimestamp());
            return state;
        }
    }

    /**
     * Keeps one state per major id, so a later transition of any geofence sharing that major id
     * replaces the earlier one, and persists the whole map after each put. Geofences with an
     * enclosing geofence are refused, which leaves their enclosing geofence's state to stand for
     * them.
     */
    private synchronized void addGeofenceStateToHistory(PlacerGeofence geofence , int geofenceTransition, long timestamp) {

        if (geofence == null) {
            PlacerLogger.e("GeofenceDetector: addGeofenceStateToHistory: error - the geofence is null, aborting.");
            return;
        }

        if (geofence.getEnclosingGeofence() != null) {
            PlacerLogger.e("GeofenceDetector: addGeofenceStateToHistory: the geofence is enclosed, aborting.");
            return;
        }
        PlacerLogger.d("GeofenceDetector: addGeofenceStateToHistory: adding geofence - "
                +geofence.getName()+ " with transition: " +geofenceTransition + ", NumOfEnclosedGFs: " +
                geofence.getNumOfEnclosedGFs() + ", minor ID: " + geofence.getMinorId());

        try {
            PLGeofenceState geofenceState = new PLGeofenceState(geofence, timestamp, geofenceTransition);

            statesHistory.put(geofence.getMajorId(), geofenceState);
            saveStatesHistory();
        } catch (Exception e) {
            PlacerLogger.e("GeofenceDetector: addGeofenceStateToHistory: exception", e);
        }
    }

    /**
     * Decides whether a transition is reported, using the last state for its major id. EXIT of a
     * geofence with an enclosing geofence is refused, ENTER with no history is allowed, EXIT with
     * no history is not, a repeat of the last type is refused, and ENTER after an EXIT still
     * within its TTL is refused. Example: a last EXIT within TTL followed by ENTER gives false,
     * after TTL gives true, and a last ENTER followed by EXIT gives true.
     */
    private boolean shouldAllowGeofenceEvent(PlacerGeofence placerGeofence, int geofenceTransition) {

        String retMessage = "";
        boolean retVal = false;

        if (placerGeofence == null) {
            retMessage = "GeofenceDetector: shouldAllowGeofenceEvent: geofence is null, aborting.";
            PlacerLogger.d(retMessage);
            return retVal;
        }

        PlacerLogger.d("GeofenceDetector: shouldAllowGeofenceEvent: geofence - " + placerGeofence.getMajorId() + ", geofenceTransition - " + geofenceTransition);

        if (Geofence.GEOFENCE_TRANSITION_EXIT == geofenceTransition) {
            if (placerGeofence.getEnclosingGeofence() != null) {
                retMessage = "GeofenceDetector: shouldAllowGeofenceEvent: false - exit a composed geofence.";
                PlacerLogger.d(retMessage);
                return retVal;
            }
        }

        PLGeofenceState state = getLastStateOfGeofence(placerGeofence.getMajorId());

        if (state == null && Geofence.GEOFENCE_TRANSITION_ENTER == geofenceTransition) {
            retMessage = "GeofenceDetector: shouldAllowGeofenceEvent: true - no history saved for this geofence.";
            retVal = true;
            PlacerLogger.d(retMessage);
            return retVal;
        } else if (state == null) {
            retMessage = "GeofenceDetector: shouldAllowGeofenceEvent: false - we don't fire orphan exit, no history saved for this geofence and geofenceTransition is: " + geofenceTransition;
            PlacerLogger.d(retMessage);
            return retVal;
        }

        if (state != null && state.getType() == geofenceTransition) {
            retMessage = "GeofenceDetector: shouldAllowGeofenceEvent: false - we don't fire twice the same event type";
            PlacerLogger.d(retMessage);
            return retVal;
        }

        if (Geofence.GEOFENCE_TRANSITION_ENTER == geofenceTransition) {
            if (state.getType() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                if ( ! state.exceededTTL()) {
                    retMessage = "GeofenceDetector: shouldAllowGeofenceEvent: false - don't fire enter as we exit this geofence not long time ago(less than 15 minutes)";
                    PlacerLogger.d(retMessage);
                    return retVal;
                }
            }
        }

        retMessage = "GeofenceDetector: shouldAllowGeofenceEvent: true";
        retVal = true;
        PlacerLogger.d(retMessage);
        return retVal;
    }

    /**
     * Stops all monitoring: removes Play services registrations when the helper exists, cancels a
     * pending fetch job, empties the three in-memory collections and clears persisted data through
     * GeofencesUtils. The collections are cleared in place, so they stay usable as empty objects.
     */
    synchronized void resetGeofences() {
        PlacerLogger.d("GeofenceDetector: resetGeofences");

        if (gmsHelper != null) {
            gmsHelper.removeAllGeofences(null, null);
        }

        SmartTimer smartTimer = SmartTimer.getInstance(context);
        if (smartTimer != null) {
            smartTimer.cancelJobByAction("com.talsanix.action.FETCH_GEOFENCES_FROM_SERVER");
        }

        if (statesHistory != null) {
            statesHistory.clear();
        }

        if (monitoredGeofences != null) {
            monitoredGeofences.clear();
        }

        if (savedGeofences != null) {
            savedGeofences.clear();
        }

        GeofencesUtils.clearPersistentData(context);
    }

    /**
     * Writes the list as a JSON array string under prefName, skipping any entry whose JSON
     * conversion throws. A null list writes nothing and leaves the previous value in preferences,
     * while an empty list overwrites it with an empty array.
     */
    synchronized void saveGeofences(List<PlacerGeofence> listOfGeofencesToSave, Context context, String prefName) {
        PlacerLogger.d("GeofencesUtils: saveGeofences: prefName - " + prefName);

        if (listOfGeofencesToSave == null) {
            PlacerLogger.d("GeofencesUtils: saveGeofences: error - " +prefName+ " listOfGeofencesToSave is null, aborting");
            return;
        }

        JSONArray retVal = new JSONArray();

        for (PlacerGeofence placerGeofence : listOfGeofencesToSave) {
            try {
                JSONObject geofenceJson = placerGeofence.getJSONObj();
                retVal.put(geofenceJson);
            } catch (JSONException e) {
                PlacerLogger.e(e);
            }
        }

        PersistentData.putPref(context, prefName, retVal.toString());
    }

    /**
     * Reads the aux geofence from preferences on every call rather than caching it. Returns null
     * when none is stored or parsing fails.
     */
    private synchronized PlacerGeofence getMonitoredAuxGeofence() {
        PlacerLogger.d("GeofenceDetector: getMonitoredAuxGeofence");

        String json = PersistentData.getPrefString(context, "pl_monitored_aux_geofence", null);
        if (TextUtils.isEmpty(json)) {
            PlacerLogger.d("GeofenceDetector: getMonitoredAuxGeofence: the auxGeofence is currently null, aborting.");
            return null;
        }
        PlacerGeofence auxGeofence = null;
        try {
            auxGeofence = PlacerGeofence.fromJson(new JSONObject(json));
        }catch (Exception e){
            PlacerLogger.e("GeofenceDetector: getMonitoredAuxGeofence: json exception - " + e.getMessage());
        }
        return auxGeofence;
    }

    /**
     * A null geofence or a serialisation failure leaves the preference untouched. refreshGeofences
     * removes that preference beforehand, so in either case no aux geofence remains stored.
     */
    private synchronized void saveMonitoredAuxGeofence(PlacerGeofence geofence) {
        PlacerLogger.d("GeofenceDetector: saveMonitoredAuxGeofence");

        if (geofence == null) {
            return;
        }

        String json = "";
        try {
            json = geofence.getJSONObj().toString();
        } catch (JSONException e) {
            PlacerLogger.e("GeofenceDetector: saveMonitoredAuxGeofence: parsing exception - not saving AUX geofence ", e);
            return;
        }

        PersistentData.putPref(context, "pl_monitored_aux_geofence", json);
    }

    /**
     * Removes every monitored geofence with the same major id as the entered one, first from
     * monitoredGeofences and its preference, then from Play services by major-minor id. With a
     * null geofence or no match, it returns without calling either listener. Without Play
     * services, the failure listener is called directly after the local removal.
     */
    private synchronized void removeAllEnclosedGFs(PlacerGeofence enclosedGeofence, final OnSuccessListener onSuccessListener, final OnFailureListener onFailureListener) {

        PlacerLogger.d("GeofenceDetector: removeAllEnclosedGFs");

        if (enclosedGeofence == null || enclosedGeofence.getMajorId() == null) {
            PlacerLogger.d("GeofenceDetector: removeAllEnclosedGFs: error - the enclosed geofence is null, aborting.");
            return;
        }

        ArrayList<PlacerGeofence> monitoredGFsCopy = new ArrayList<>(monitoredGeofences);
        ArrayList<String> majorMinorIds = new ArrayList<>();
        ArrayList<PlacerGeofence> gfsToBeRemoved = new ArrayList<>();

        for (PlacerGeofence gf : monitoredGFsCopy) {
            if (enclosedGeofence.getMajorId().equals(gf.getMajorId())) {
                try {
                    majorMinorIds.add(gf.getMajorMinorId());
                    gfsToBeRemoved.add(gf);
                } catch (Exception e) {
                    PlacerLogger.d("GeofenceDetector: removeAllEnclosedGFs: exception");
                    PlacerLogger.e(e);
                }
            }
        }

        if (!(majorMinorIds.isEmpty())) {

            PlacerLogger.d("GeofenceDetector:removeAllEnclosedGFs :removing : " + majorMinorIds.size() + " geofences");

            //remove the geofences from local data structure
            monitoredGeofences.removeAll(gfsToBeRemoved);
            saveGeofences(monitoredGeofences, context, "pl_monitored_geofences");

            if (gmsHelper == null) {
                onFailureListener.onFailure(new Exception("GeofenceDetector:removeAllEnclosedGFs: error - mPlacerGmsGeofenceHelper is null"));
                return;
            }

            //remove from GMS geofence
            gmsHelper.removeGeofencesById(onSuccessListener, onFailureListener, majorMinorIds);
        }
    }

    /**
     * Replaces all Play services registrations, removing everything first. Only in the success
     * callback, and only if the SDK is still ACTIVE, both arguments are non-null and the daily
     * budget is not exceeded, are the monitored geofences plus the aux geofence registered in one
     * call. When any of those checks fails the removal has still happened, so Play services then
     * monitors nothing from this class.
     */
    private  void registerMonitoredGFsToGmsIfPossible(final ArrayList<PlacerGeofence> geofencesToRegister, final PlacerGeofence auxGeofence) {
        try {
            if (gmsHelper == null) {
                PlacerLogger.d("GeofenceDetector: registerMonitoredGFsToGmsIfPossible : mPlacerGmsGeofenceHelper is null, aborting.");
                return;
            }
            gmsHelper.removeAllGeofences(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    try {
                        PlacerLogger.d("GeofenceDetector: registerMonitoredGFsToGmsIfPossible : removeAllGeofences: onSuccess");

                        PlacerLogger.d("GeofenceDetector: registerMonitoredGFsToGmsIfPossible$OnSuccess: calling getState");
                        SdkStateDao sdkStateDao = new SdkStateDao(context, SdkProcess.PLACER);
                        if (sdkStateDao.getState() != SdkState.ACTIVE) {
                            PlacerLogger.e("GeofenceDetector: registerMonitoredGFsToGmsIfPossible: onSuccess: Placer is disabled");
                            return;
                        }

                        if ((geofencesToRegister != null) && (auxGeofence != null)) {

                            if (GmsGeofenceHelper.exceededDailyWakeups(context)) {
                                PlacerLogger.d("GeofenceDetector: registerMonitoredGFsToGmsIfPossible : exceededDailyWakeups - true, aborting.");
                                return;
                            }
                            geofencesToRegister.add(auxGeofence);
                            gmsHelper.createAndRegisterGeofences(geofencesToRegister, null, null);
                        } else {
                            PlacerLogger.d("GeofenceDetector: registerMonitoredGFsToGmsIfPossible : geofences are null, aborting.");
                        }
                        } catch (Exception e){
                        PlacerLogger.e("GeofenceDetector: registerMonitoredGFsToGmsIfPossible: onSuccess", e);
                    }
                }
            }, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    PlacerLogger.e("GeofenceDetector: registerMonitoredGFsToGmsIfPossible : removeAllGeofences: onFailure : exception", e);
                }
            });
        }catch (Exception e){
            PlacerLogger.e("GeofenceDetector: registerMonitoredGFsToGmsIfPossible : exception ", e);
        }
    }

    /**
     * Leaving the aux geofence fires EXIT for every monitored geofence in ENTER state that lies
     * wholly inside the aux circle, then refreshes around the new location. Example: with aux
     * radius 1000, a monitored geofence of radius 200 whose centre is 700 away gives 900 < 1000
     * and is exited; at 850 away the sum is 1050, so it is kept.
     */
    private void onExitAux(PlacerGeofence auxGeofence, Location location) {

        PlacerLogger.d("GeofenceDetector: onExitAux: EXIT AUX Geofence");
        if (auxGeofence == null) {
            PlacerLogger.d("GeofenceDetector: onExitAux: error - AUX Geofence is null, aborting.");
        }

        // A copy is iterated because each EXIT handled here may reach refreshGeofences, which
        // clears and replaces monitoredGeofences.
        ArrayList<PlacerGeofence> monitoredGeofencesCopy = new ArrayList<>(monitoredGeofences);
        if ( ! monitoredGeofencesCopy.isEmpty()) {
            for (PlacerGeofence monitoredGF : monitoredGeofencesCopy) {
                if (monitoredGF == null) {
                    PlacerLogger.d("GeofenceDetector: onExitAux: error - monitoredGF is null, continue.");
                    continue;
                }
                PLGeofenceState geofenceState = getLastStateOfGeofence(monitoredGF.getMajorId());
                if (geofenceState != null && geofenceState.getType() == Geofence.GEOFENCE_TRANSITION_ENTER) {

                    double distance =  GeofencesUtils.distanceBetweenCircles(monitoredGF, auxGeofence);
                    if (distance + monitoredGF.getRadius() < auxGeofence.getRadius()) {
                        PlacerLogger.d("GeofenceDetector: onExitAux: fire exit geofence because of exit AUX.");

                        onGeofenceUpdateHandle(monitoredGF, Geofence.GEOFENCE_TRANSITION_EXIT, "location", location);
                    }
                }
            }
        }

        refreshGeofences(location);
    }

    /**
     * Re-plans monitoring around a location. It picks the nearest fetched geofences while skipping
     * entered enclosing geofences, keeps all but the last as monitored and turns the last into the
     * aux geofence. It then fires ENTER at once when the location is fresh and re-registers with
     * Play services. Exceptions are logged and end the refresh.
     */
    private synchronized void refreshGeofences(Location location) {
        PlacerLogger.d("GeofenceDetector: refreshGeofences: ");

        try {

            Location loc = LocationTracker.getInstance(context).getMostRecentLocationFromBuffer();
            // The passed location is replaced when it is null or when the buffer holds a newer
            // one. Example: a passed location with time 1000 and a buffered one with time 2000
            // means the buffered one is used.
            if ((location == null) || ((loc != null) && (loc.getTime() > location.getTime()))) {
                PlacerLogger.d("GeofenceDetector: refreshGeofences : the passed location is not fresh, taking the mostRecentLocationFromBuffer");
                location = loc;
            }

            if (location == null) {
                PlacerLogger.e("GeofenceDetector: refreshGeofences : currentLocation is null, aborting.");
                return;
            }

            PlacerLogger.d("GeofenceDetector: refreshGeofences: location - " + location.toString());

            // Exclusions are computed before monitoredGeofences is cleared below, because they are
            // taken from that list.
            ArrayList<PlacerGeofence> excludedGeofences = getExcludedGeofences();
            ArrayList<PlacerGeofence> clonedSavedGeofences = new ArrayList<>(savedGeofences);
            int maxGeofences = PlacerConfiguration.getInstance().getMaxGeofencesToUse();
            ArrayList<PlacerGeofence> nearestGeofences = GeofencesUtils.getNearestGeofences(maxGeofences, location, clonedSavedGeofences, excludedGeofences);

            // Old aux and monitored state is cleared and saved before the new set is built. If a
            // later step throws, the stored monitored list stays empty rather than stale.
            PersistentData.removePref(context, "pl_monitored_aux_geofence");
            monitoredGeofences.clear();
            saveGeofences(monitoredGeofences, context, "pl_monitored_geofences");

            ArrayList<PlacerGeofence> geofencesToRegisterGms = new ArrayList<>();
            PlacerGeofence auxGeofence = null;

            PlacerLogger.d("GeofenceDetector: refreshGeofences : nearestGeofences.size - " + nearestGeofences.size());
            boolean singleGeofence = false;
            // With a single nearest geofence, a copy is appended so the original stays monitored
            // and the copy, being last, becomes the aux geofence; singleGeofence tells
            // createAuxGeofence about this case. If copying throws, the one geofence is used only
            // for the aux.
            if (nearestGeofences.size() == 1) {
                PlacerLogger.d("GeofenceDetector: refreshGeofences : nearestGeofences.size() == 1, adding aux geofence");
                singleGeofence = true;
                try {
                    nearestGeofences.add(new PlacerGeofence((nearestGeofences.get(0))));
                } catch (Exception e) {
                    PlacerLogger.e("GeofenceDetector: refreshGeofences: nearestGeofences.size() == 1", e);
                }
            }

            for (int i = 0; i < nearestGeofences.size(); i++)
            {
                final PlacerGeofence placerGeofence = nearestGeofences.get(i);

                // The last element becomes the aux geofence and is not registered as a regular
                // geofence. Example: five nearest geofences give four monitored ones plus an aux
                // built from the fifth.
                if (i == nearestGeofences.size() - 1) {

                    PlacerLogger.d("GeofenceDetector: refreshGeofences : generating aux geofence from geofence - " + placerGeofence.getName() + " major id: " + placerGeofence.getMajorId());
                    auxGeofence = GeofencesUtils.createAuxGeofence(placerGeofence, location, singleGeofence);
                    saveMonitoredAuxGeofence(auxGeofence);

                } else {

                    PlacerLogger.d("GeofenceDetector: refreshGeofences : the transition type of " +
                            "geofence " + placerGeofence.getName() + " is " + placerGeofence.getTransitionType() );
                    geofencesToRegisterGms.add(placerGeofence);
                }
            }

            // A separate copy is used because registerMonitoredGFsToGmsIfPossible appends the aux
            // geofence to geofencesToRegisterGms; the aux therefore does not enter the monitored
            // list.
            monitoredGeofences = new ArrayList<>(geofencesToRegisterGms);
            saveGeofences(monitoredGeofences, context, "pl_monitored_geofences");

            //only a location at most 5 minutes old fires enter directly
            if ((System.currentTimeMillis() - location.getTime()) <= 300000.0F) {
                PlacerLogger.d("GeofenceDetector: refreshGeofences : the location is fresh, calling fireEnterOnMonitoredGFs");
                fireEnterOnMonitoredGFs(location);
            }

            // Registration goes last so Play services receives the same set that was just saved.
            // When no nearest geofence was found, auxGeofence is null and the callback registers
            // nothing after removing everything.
            registerMonitoredGFsToGmsIfPossible(geofencesToRegisterGms, auxGeofence);
        } catch (Exception ex) {
            PlacerLogger.e(ex);
        }
    }

    /**
     * Returns the monitored geofences with minor id -1 whose major id's last recorded state is
     * ENTER; getNearestGeofences receives them as exclusions.
     */
    private ArrayList<PlacerGeofence> getExcludedGeofences() {
        PlacerLogger.d("GeofenceDetector: getExcludedGeofences");

        ArrayList<PlacerGeofence> monitoredGFscopy = new ArrayList<>(monitoredGeofences);

        ArrayList<PlacerGeofence> exclude = new ArrayList<>();
        for (PlacerGeofence placerGeofence : monitoredGFscopy) {

            if (placerGeofence == null) {
                PlacerLogger.d("GeofenceDetector: getExcludedGeofences: placerGeofence is null, continue.");
                continue;
            }

            PLGeofenceState geofenceState = getLastStateOfGeofence(placerGeofence.getMajorId());

            if (placerGeofence.getMinorId() == -1 && geofenceState != null
                    && geofenceState.getType() == Geofence.GEOFENCE_TRANSITION_ENTER)
            {
                PlacerLogger.d("GeofenceDetector: getExcludedGeofences: adding placerGeofence" + placerGeofence.getMajorId());
                exclude.add(placerGeofence);
            }
        }

        PlacerLogger.d("GeofenceDetector: getExcludedGeofences: ExcludedGeofences size - " + exclude.size());
        return exclude;
    }

    /**
     * Handles each location in order: exits for entered geofences the location is outside of, the
     * aux exit check, and then one of two steps. When the location is beyond the refetch distance
     * from the last fetch location, a server fetch is scheduled and monitoring refreshed;
     * otherwise ENTER checks run against the current monitored list. The aux check may itself
     * refresh, in which case the ENTER checks use the rebuilt list.
     */
    public void onLocationUpdate(Location location) {

        PlacerLogger.d("GeofenceDetector: onLocationUpdate: ");

        if (location == null) {
            return;
        }

        fireExitOnEnteredGFsByLocation(location);
        fireExitAuxIfDetected(location);

        Location lastGeofencesFetchLocation = getLastGeofencesFetchLocation();

        if (GeofencesUtils.exceedRefetchDistance(location, lastGeofencesFetchLocation, getRefetchDistance())) {
            scheduleJobFetchGeofencesFromServer(context);
            refreshGeofences(location);
            return;
        } else {
            fireEnterOnMonitoredGFs(location);
        }
        PlacerLogger.d("GeofenceDetector: onLocationUpdate: finish");
    }

    /**
     * When the daily wake-up budget is exceeded, marks the helper paused in preferences and
     * removes all Play services registrations. monitoredGeofences is left as is, so location
     * updates keep detecting transitions.
     */
    synchronized void pauseGmsGeofenceHelperIfNeeded() {
        if (gmsHelper != null && GmsGeofenceHelper.exceededDailyWakeups(context)) {
            PlacerLogger.d("GeofenceDetector: pauseGmsGeofeneHelperIfNeeded: exceededDailyWakeups - true , calling removeAllGeofences()");
            GmsGeofenceHelper.setIsGmsGeofenceHelperPaused(true, context);
            gmsHelper.removeAllGeofences(null, null);

        }
    }

    /**
     * Resumes only when paused, the budget is no longer exceeded and the helper exists. It clears
     * the paused flag first and refreshes from the latest buffered location, which re-registers
     * with Play services; with no buffered location, refreshGeofences returns without registering.
     */
    public synchronized void resumeGmsGeofenceHelperIfNeeded() {
        boolean isPaused = GmsGeofenceHelper.isGmsGeofenceHelperPaused(context);
        boolean shouldResume = isPaused && ( ! GmsGeofenceHelper.exceededDailyWakeups(context));
        if (shouldResume && gmsHelper != null) {
            PlacerLogger.d("GeofenceDetector: resumeGmsGeofeneHelperIfNeeded: true");
            GmsGeofenceHelper.setIsGmsGeofenceHelperPaused(false, context);
            Location location = LocationTracker.getInstance(context).getMostRecentLocationFromBuffer();
            refreshGeofences(location);
        }
    }

    /**
     * Requests a single wake-up for the fetch action with no delay, unless no location is buffered
     * yet or a job for that action is already pending. The timer is obtained with the context
     * argument, while the location comes through this detector's own context.
     */
    synchronized void scheduleJobFetchGeofencesFromServer(Context context) {
        PlacerLogger.d("GeofenceDetector: scheduleJobFetchGeofencesFromServer: ");

        SmartTimer smartTimer = SmartTimer.getInstance(context);

        Location currentLocation = LocationTracker.getInstance(this.context).getMostRecentLocationFromBuffer();
        if (currentLocation == null) {
            PlacerLogger.d("GeofenceDetector: scheduleJobFetchGeofencesFromServer: recent location is null, aborting.");
            return;
        }

        boolean isPending = smartTimer.checkIfJobIsPending("com.talsanix.action.FETCH_GEOFENCES_FROM_SERVER");
        if (isPending) {
            PlacerLogger.d("GeofenceDetector: scheduleJobFetchGeofencesFromServer: job is already pending, aborting.");
            return;
        }

        if (smartTimer != null) {
            smartTimer.requestSingleWakeup("com.talsanix.action.FETCH_GEOFENCES_FROM_SERVER", 0L, PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR);
        }
    }
}
