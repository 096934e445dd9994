/*
 * Tracks whether the device is still, using activity transition broadcasts from Google Play
 * Services, and keeps four pieces of state in preferences: a stillness flag, the time it last
 * changed, a bounded buffer of recent STILL transitions and the last event seen.
 * handleActivityTransitionUpdate turns each event's elapsed-realtime stamp into epoch millis and
 * skips repeats of the last event. It sends STILL events through handleStillTransition, which
 * updates the flag, may request locations and saves the buffer, then stores the event and hands it
 * to the engine through saveMonitor. isStillLocation replays the buffer to judge stillness at a
 * location's time. The single instance is built lazily, only when Play Services is present and
 * current, and the constructor restores the saved state.
 */
package com.talsanix.client;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.client.entities.PlacerActivityTransitionEvent;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one shared instance whose state outlives the process through preferences; the two
 * synchronized entry points handleActivityTransitionUpdate and isStillLocation share this object's
 * monitor, so buffer reads never interleave with updates made through them.
 */
public class ActivityTransitionTracker {

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly constructed
     * object to another thread.
     */
    private static volatile ActivityTransitionTracker  instance;                       // instance of this class;
    private        Context                             appContext;                     // application context
    private        GmsActivityTransitionHelper         transitionHelper          = null;
    /**
     * Preference key for the persisted stillness flag, read in the constructor and written in
     * handleStillTransition.
     */
    private        String                              stillPrefKey              = "pl_is_still";
    private        boolean                             isStill;
    /**
     * STILL events in arrival order, oldest first, trimmed from the front; isStillLocation treats
     * the last element as the newest and scans neighbouring pairs in list order.
     */
    private        LinkedList<PlacerActivityTransitionEvent> recentStillEvents         = new LinkedList<>();
    /**
     * Most recent non-duplicate event of any activity type, used only by isDuplicateEvent;
     * restored from preferences so duplicate filtering survives a restart.
     */
    private        PlacerActivityTransitionEvent             lastEvent                 = null;
    /**
     * Epoch millis of the last STILL enter or exit, or 0 when none has been stored.
     */
    private        long                                stillChangeTime;

    private ActivityTransitionTracker(Context context) {
        appContext = context.getApplicationContext();
        isStill = PersistentData.getPrefBool(appContext, stillPrefKey, false);
        stillChangeTime = PersistentData.getPrefLong(appContext, "pl_last_still_state_change", 0L);
        transitionHelper = GmsActivityTransitionHelper.getInstance(context);

        // Must run after appContext is set, because deserializeStillBufferState returns early when
        // the context is null.
        deserializeStillBufferState();

        // A missing or unparsable stored event leaves lastEvent null, so the next incoming event
        // is never treated as a duplicate.
        if (PersistentData.getPrefString(appContext, "pl_last_transition_event", null) != null) {
            try {
                lastEvent = PlacerActivityTransitionEvent.deserialize(new JSONObject(PersistentData.getPrefString(appContext, "pl_last_transition_event", null)));
            } catch (Exception e) {
                lastEvent = null;
                PlacerLogger.e("ActivityTransitionTracker: exception - ", e);
            }
        }
    }

    /**
     * Returns null when GMS is reported unavailable, when Play Services does not report SUCCESS,
     * when it is not up to date, or when construction throws; instance then stays null, so each
     * later call tries again.
     */
    public static ActivityTransitionTracker getInstance(Context context) {
        if (!PlacerGmsAvailability.isGMSAvailable())
            return null;

        // Double-checked locking: the unsynchronized test keeps later calls lock-free, and the
        // second test inside the lock stops two threads that both saw null from building two
        // instances.
        if (instance == null) {
            synchronized (ActivityTransitionTracker.class) {
                if (instance == null) {
                    try {
                        if (GoogleApiAvailability.getInstance()
                                .isGooglePlayServicesAvailable(context)
                                != ConnectionResult.SUCCESS) {
                            PlacerLogger.e("ActivityTransitionTracker: getInstance: error - play services is not available, aborting.");
                            // instance is still null here, so callers get null.
                            return instance;
                        }

                        if (!GmsActivityTransitionHelper.isGmsUpToDate()) {
                            PlacerLogger.e("ActivityTransitionTracker: getInstance: error - play services < 12.0.0, aborting.");
                            return instance;
                        }

                        instance = new ActivityTransitionTracker(context);
                    } catch (Exception e) {
                        PlacerLogger.e("ActivityTransitionTracker: getInstance: exception - ", e);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Deserialize the still event state from disk
     */
    private void deserializeStillBufferState() {
        if (appContext == null) {
            PlacerLogger.i("ActivityTransitionTracker: deserializeStillBufferState: mAppContext - null, aborting.");
            return;
        }

        // A missing or empty value returns early and keeps the empty list from the field
        // initializer.
        String prefString = PersistentData.getPrefString(appContext, "activity_transition_state_keyname", null);

        if (TextUtils.isEmpty(prefString)) {
            PlacerLogger.i("ActivityTransitionTracker: deserializeStillBufferState: lastState was null or empty");
            return;
        }

        JSONObject stateJSONObject = null;
        try {
            stateJSONObject = new JSONObject(prefString);
        } catch (JSONException e) {
            PlacerLogger.e("ActivityTransitionTracker: deserializeStillBufferState: exception ", e);
            return;
        }

        // The buffer is replaced only after the stored text parses as JSON; on a parse failure the
        // earlier return keeps the current list.
        this.recentStillEvents = new LinkedList<>();
        JSONArray stillEventsBufferJSONArray = stateJSONObject.optJSONArray("recent_still_events_buffer");
        if (stillEventsBufferJSONArray != null) {
            PlacerLogger.d("ActivityTransitionTracker: deserializeStillBufferState: stillEventsBufferJSONArray.length() - " + stillEventsBufferJSONArray.length());
            // Each entry is decoded on its own, so an entry that throws or decodes to null is
            // dropped without losing the rest.
            for (int i = 0; i < stillEventsBufferJSONArray.length(); i++) {
                try {
                    PlacerActivityTransitionEvent event = PlacerActivityTransitionEvent.deserialize(stillEventsBufferJSONArray.getJSONObject(i));
                    if (null != event) {
                        recentStillEvents.add(event);
                    }
                } catch (JSONException e) {
                    // Do nothing
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }

        PlacerLogger.d("ActivityTransitionTracker: deserializeStillBufferState: mRecentActivityTransitionEventsBuffer.size() - " + recentStillEvents.size());
    }

    /**
     * Receives only STILL events, with timestamp already converted to epoch millis by
     * handleActivityTransitionUpdate.
     */
    private void handleStillTransition(ActivityTransitionEvent event, long timestamp) {

        PlacerLogger.d("ActivityTransitionTracker: handleStillActivityTransitionUpdate");
        if (appContext == null) {
            PlacerLogger.e("ActivityTransitionTracker: handleStillActivityTransitionUpdate: mAppContext null");
            return;
        }

        stillChangeTime = timestamp;
        // Any transition type other than ENTER, including EXIT, leaves the device marked as not
        // still.
        isStill = (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER);

        // On leaving STILL, clears the per-visit burst flag so another location burst is allowed,
        // then requests locations at once while the device is starting to move.
        if (!isStill) {
            PlacerLogger.d("ActivityTransitionTracker: handleStillActivityTransitionUpdate: exit from STILL");
            // once we exit from STILL state we can allow more location bursts in current visit.
            LocationTracker.getInstance(appContext).setDidBurstDuringCurrentVisit(false);
            // we are about to exit from STILL, trigger a burst to get the location while we are moving.
            PlacerReceiver.requestLocations(appContext);
        }

        // Both values are persisted so the constructor can restore them after the process
        // restarts.
        PersistentData.putPref(appContext, stillPrefKey, isStill);
        PersistentData.putPref(appContext, "pl_last_still_state_change", timestamp);

        // update the still events buffer.
        updateRecentStillEventBuffer(new PlacerActivityTransitionEvent(timestamp, event.getTransitionType(), event.getActivityType()), PlacerConfiguration.getInstance().getStaticByWifiThreshold());

        // Runs after the buffer update so the saved copy includes the event just added.
        serializeStillBufferStateToDisk(); // save the recent events to disk

    }

    /**
     * Add a new event received from the GmsActivityTransitionAPI to a list of recently received events
     *
     * @param event   the received event
     * @param maxSize the maximal amount of events to keep in the list
     */
    private void updateRecentStillEventBuffer(PlacerActivityTransitionEvent event, int maxSize) {
        if (event == null)
            return;


        // A negative limit drops the event unrecorded, while zero keeps every event because the
        // trim loop only runs for a positive limit; with a limit of 3 and three buffered events,
        // adding a fourth removes the oldest and leaves three.
        if (maxSize < 0)
            return;

        PlacerLogger.d("ActivityTransitionTracker: updateRecentStillEventBuffer: adding new still event ");
        recentStillEvents.add(event);
        while (maxSize > 0 && recentStillEvents.size() > maxSize) {
            PlacerLogger.d("ActivityTransitionTracker: updateRecentStillEventBuffer: mRecentActivityTransitionEventsBuffer.size() > maxSize, remove first - " + recentStillEvents.peekFirst().getTime());
            recentStillEvents.removeFirst();
        }
    }

    /**
     * Reports the current stillness flag, defaulting to true when GMS is unavailable, the context
     * is null or no instance can be obtained, so callers treat an unknown state as still.
     */
    public static boolean isStillGmsSafe(Context context) {
        if (!PlacerGmsAvailability.isGMSAvailable()) {
            PlacerLogger.d("ActivityTransitionTracker: isStill_GmsSafe: no GMS, defaulting to TRUE");
            return true;
        }

        if (context == null) {
            PlacerLogger.d("ActivityTransitionTracker: isStill_GmsSafe: no GMS, defaulting to TRUE");
            return true;
        }

        ActivityTransitionTracker instance = ActivityTransitionTracker.getInstance(context.getApplicationContext());
        if (instance == null) {
            PlacerLogger.d("ActivityTransitionTracker: isStill_GmsSafe: no GMS, defaulting to TRUE");
            return true;
        }

        return instance.isStill();
    }

    private boolean isStill() {
        return isStill;
    }

    /**
     * Serialize the still event state to disk
     */
    private void serializeStillBufferStateToDisk() {
        // Without a context nothing is written and the stored buffer keeps its last saved value.
        if (appContext == null)
            return;

        // Events that fail to serialize are skipped one by one; if the array cannot be added, an
        // empty object is still written, which deserializeStillBufferState later reads back as an
        // empty buffer.
        JSONObject stateJSONObject = new JSONObject();
        try {
            if (null != recentStillEvents) {
                JSONArray stillEventsJSONArray = new JSONArray();
                for (PlacerActivityTransitionEvent event : recentStillEvents) {
                    try {
                        JSONObject stillEventJSONObject = PlacerActivityTransitionEvent.serialize(event);
                        if (stillEventJSONObject != null)
                            stillEventsJSONArray.put(stillEventJSONObject);
                    } catch (Exception e) {
                        PlacerLogger.e("ActivityTransitionTracker: serializeStillBufferStateToDisk: exception ", e);
                    }
                }
                stateJSONObject.putOpt("recent_still_events_buffer", stillEventsJSONArray);
            }


        } catch (JSONException e) {
            PlacerLogger.e("ActivityTransitionTracker: serializeStillBufferStateToDisk: exception - " + e.getMessage());
        }

        // Same key that deserializeStillBufferState reads, so the buffer round-trips across
        // restarts.
        PersistentData.putPref(appContext, "activity_transition_state_keyname", stateJSONObject.toString());
        PlacerLogger.d("ActivityTransitionTracker: serializeStillBufferStateToDisk: serialized to disk");
    }

    /**
     * Processes every event in a transition result in order; a null intent, an intent with no
     * result or a null result does nothing.
     */
    synchronized void handleActivityTransitionUpdate(Intent intent) {

        // validate input
        if (intent == null) {
            PlacerLogger.d("ActivityTransitionTracker: handleActivityTransitionUpdate: null intent, aborting.");
            return;
        }

        // got activity transition event. lets handle it
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);

            if (result == null) {
                PlacerLogger.d("ActivityTransitionTracker: handleActivityTransitionUpdate: null result, aborting.");
                return;
            }

            for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                if (event == null) {
                    PlacerLogger.d("ActivityTransitionTracker: handleActivityTransitionUpdate: null event, continue.");
                    continue;
                }

                PlacerLogger.d("ActivityTransitionTracker: handleActivityTransitionUpdate: event.getElapsedRealTimeNanos() - " + event.getElapsedRealTimeNanos() + ", SystemClock.elapsedRealtimeNanos() - " + SystemClock.elapsedRealtimeNanos());
                // Age is the gap between now and the event on the elapsed-realtime clock, in
                // nanoseconds divided down to millis; an event 5,000,000,000 ns old gives
                // ageMillis 5000 and a timestamp 5000 ms before the current wall-clock time.
                long ageMillis = (SystemClock.elapsedRealtimeNanos() - event.getElapsedRealTimeNanos()) / 1000000L;
                long timestamp = System.currentTimeMillis() - ageMillis;
                PlacerLogger.d("ActivityTransitionTracker: handleActivityTransitionUpdate: ageMillis() - " + ageMillis + ", eventEpochMillis - " + timestamp);
                // An age of two days or more, or a negative age from an event stamped after now,
                // is not trusted, and the event is stamped with the current time instead.
                if (ageMillis >= TimeUnit.DAYS.toMillis(2) || ageMillis < 0) {
                    PlacerLogger.d("ActivityTransitionTracker: handleActivityTransitionUpdate: - The location is a stale location, took at:  - " + ageMillis + " , setting the timestamp to reflect  the real time it was taken. System.currentTimeMillis() - " + System.currentTimeMillis());
                    timestamp = System.currentTimeMillis();
                }

                // detailed log event.
                String detailedInfo = "event - " + GmsActivityTransitionHelper.transitionName(event.getTransitionType()) + " , ActivityType - " + GmsActivityTransitionHelper.activityTypeName(event.getActivityType()) + ", timestamp - " + PlatformUtils.formatTimestamp(timestamp);
                PlacerLogger.d("ActivityTransitionTracker: handleActivityTransitionUpdate: " + detailedInfo);

                // Only activity and transition type are compared with the last event, so a repeat
                // such as a second STILL ENTER is skipped entirely: not buffered, not stored and
                // not sent to the engine.
                if (isDuplicateEvent(event))
                    continue;


                // STILL
                if (DetectedActivity.STILL == event.getActivityType()) {
                    handleStillTransition(event, timestamp);
                }
                // Updated for every activity type, so STILL ENTER, WALKING ENTER, STILL ENTER are
                // all processed: each differs from the event just before it.
                lastEvent = new PlacerActivityTransitionEvent(timestamp, event.getTransitionType(), event.getActivityType());

                try {
                    // Persisted so the constructor can restore it and duplicate filtering still
                    // works after a restart.
                    PersistentData.putPref(appContext, "pl_last_transition_event", PlacerActivityTransitionEvent.serialize(lastEvent).toString());
                } catch (Exception e) {
                    PlacerLogger.e("ActivityTransitionTracker: handleActivityTransitionUpdate: ", e);
                }

                // Runs for every non-duplicate event, STILL or not; saveMonitor itself drops
                // transition types other than ENTER and EXIT.
                saveMonitor(event, timestamp);
            }
        }
    }

    /**
     * Check whether the device was still when the location was taken.
     *
     * @param location to check
     * @return true if the device was still at the location's timestamp
     */
    public synchronized boolean isStillLocation(Location location) {
        // A null location or an empty buffer gives false, meaning not still.
        if (location == null)
            return false;

        if (recentStillEvents == null || recentStillEvents.isEmpty()) {
            PlacerLogger.d("ActivityTransitionTracker: isStillLocation: return false - mRecentActivityTransitionEventsBuffer is empty");
            return false;
        }

        PlacerLogger.d("ActivityTransitionTracker: isStillLocation: mRecentActivityTransitionEventsBuffer.size() - " + recentStillEvents.size() + " loc - " + location.toString() + " location time - " + location.getTime() + " timestampInMillisToDateString() - " + PlatformUtils.formatTimestamp(location.getTime()));
        // If the location is at or after the newest event, or the buffer holds a single event,
        // that event decides; with one ENTER at 300 and a location at 100 the answer is still
        // true.
        if (recentStillEvents.getLast().getTime() <= location.getTime() || recentStillEvents.size() == 1) {
            PlacerLogger.d("ActivityTransitionTracker: isStillLocation: mRecentActivityTransitionEventsBuffer.getLast().getTransitionType() " + recentStillEvents.getLast().getTransitionType() + " mRecentActivityTransitionEventsBuffer.getLast().getTime() - " + PlatformUtils.formatTimestamp(recentStillEvents.getLast().getTime()));
            return recentStillEvents.getLast().getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER;
        }

        if (recentStillEvents.getLast().getTime() > location.getTime()) {
            // Looks for neighbouring events whose times bracket the location, the earlier strictly
            // before it and the later at or after it, and returns true when the earlier one is
            // ENTER; with ENTER@100, EXIT@200, ENTER@300, a location at 150 gives true, one at 250
            // gives false, and one at 50 finds no pair.
            for (int i = 0; i < recentStillEvents.size() - 1; i++) {
                if (recentStillEvents.get(i).getTime() < location.getTime() && recentStillEvents.get(i + 1).getTime() >= location.getTime()) {
                    if (recentStillEvents.get(i).getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                        PlacerLogger.d("ActivityTransitionTracker: isStillLocation: return true - mRecentActivityTransitionEventsBuffer.get(" + i + ").getTransitionType() " + recentStillEvents.get(i).getTransitionType() + " mRecentActivityTransitionEventsBuffer.get(i).getTime() - " + PlatformUtils.formatTimestamp(recentStillEvents.get(i).getTime()));
                        return true;
                    }
                }
            }
        }

        // Reached when the bracketing event is EXIT or the location is older than every buffered
        // event.
        PlacerLogger.d("ActivityTransitionTracker: isStillLocation: return false");
        return false;
    }

    /**
     * Check if an event that was received from the GmsActivityTransitionAPI is a duplicate of the last event.
     *
     * @param event the event to check
     * @return boolean: true if duplicate, false otherwise
     */
    boolean isDuplicateEvent(ActivityTransitionEvent event) {
        if (event == null) {
            PlacerLogger.d("ActivityTransitionTracker: isDuplicateEvent: false - current event is null");
            return false;
        }

        if (lastEvent == null) {
            PlacerLogger.d("ActivityTransitionTracker: isDuplicateEvent: false - mLastEvent mLastEvent is null");
            return false;
        }

        // Times are not compared, so a matching type pair counts as a duplicate however far apart
        // the two events are.
        if (lastEvent.getActivityType() == event.getActivityType() && lastEvent.getTransitionType() == event.getTransitionType()) {
            PlacerLogger.d("ActivityTransitionTracker: isDuplicateEvent: true");
            return true;
        }

        PlacerLogger.d("ActivityTransitionTracker: isDuplicateEvent: false");
        return false;
    }

    public long getStillChangeTime() {
        return stillChangeTime;
    }

    /**
     * Hand the event to the engine as an ActivityTransitionsData monitor entry.
     *
     * @param event the received event
     * @param eventTime the event time in epoch millis
     */
    void saveMonitor(ActivityTransitionEvent event, long eventTime) {
        // Builds a small JSON record of the event and passes it to the engine wrapped in an Intent
        // extra, under the ActivityTransitionsData monitor type.
        if (appContext == null) {
            PlacerLogger.d("ActivityTransitionTracker: saveMonitor: error - context is null");
            return;
        }

        if (event == null) {
            PlacerLogger.d("ActivityTransitionTracker: saveMonitor: error - event is null");
            return;
        }

        // Only ENTER and EXIT are forwarded; any other transition type is logged and dropped.
        if (event.getTransitionType() != ActivityTransition.ACTIVITY_TRANSITION_ENTER && event.getTransitionType() != ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
            PlacerLogger.e("ActivityTransitionTracker: saveMonitor: error - event.getTransitionType() is not valid, aborting");
            return;
        }
        PlacerLogger.d("ActivityTransitionTracker: saveMonitor");

        PlacerEngine engine = PlacerEngine.getInstance(appContext);
        if (engine == null) {
            PlacerLogger.e("ActivityTransitionTracker: saveMonitor: error - PlacerEngine is null, aborting");
            return;
        }

        try {
            JSONObject monitorJsonData = new JSONObject();
            monitorJsonData.put("transition_type", event.getTransitionType());
            monitorJsonData.put("activity_type", event.getActivityType());
            // eventTime is the epoch-millis value computed in handleActivityTransitionUpdate,
            // possibly replaced by the current time for stale or future events.
            monitorJsonData.put("time", eventTime);

            Intent monitorIntent = new Intent();
            // The engine receives the record as a JSON string in this extra rather than as
            // separate extras.
            monitorIntent.putExtra("activity_transition_json", monitorJsonData.toString());

            engine.handleMonitorTypeEvent(monitorIntent, MonitorType.ActivityTransitionsData);

        } catch (Exception ex) {
            // Any failure while building or handing off the record is logged and the event is not
            // forwarded.
            PlacerLogger.e("ActivityTransitionTracker: saveMonitor: exception", ex);
            PlacerLogger.e(ex);
        }
    }

    /**
     * Start requesting notifications on activity update
     */
    synchronized void startActivityTransitionUpdates() {
        PlacerLogger.d("ActivityTransitionTracker: startActivityTransitionUpdates");

        // Does nothing when no transition helper was obtained in the constructor.
        if (transitionHelper != null)
            transitionHelper.requestActivityUpdates();
    }

    /**
     * Stop requesting notifications on activity update
     */
    synchronized void stopActivityTransitionUpdates() {
        PlacerLogger.d("ActivityTransitionTracker: stopActivityTransitionUpdates");

        // Mirrors startActivityTransitionUpdates and likewise does nothing without a helper.
        if (transitionHelper != null)
            transitionHelper.unregisterActivityUpdates();
    }
}
