package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.talsanix.client.comm.NetworkRequestQueueContainer;
import com.talsanix.client.entities.PLTriggerEvent;
import com.talsanix.client.entities.PlacerGeofence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceDetectorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The singletons and the stored geofence state outlive a test. */
    @Before
    public void dropState() throws Exception {
        for (Class<?> singleton : new Class<?>[]{LocationTracker.class, GeofenceDetector.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PersistentData.removePref(app, PersistentData.PREF_NAME_LAST_VALID_LOCATION);
        GeofencesUtils.clearPersistentData(app);
    }

    @After
    public void geofencesOff() {
        PlacerConfiguration.getInstance().setGeofenceData(false);
    }

    @Test
    public void locationsMovingInAndOutOfAGeofenceFireEnterAndExitToTheAppReceiver() throws Exception {
        // placer.properties switches geofences on
        assertTrue(PlatformUtils.readPlacerConfigFromFile(app).isGeofenceData());
        PersistentData.putPref(app, "notifications_receiver_classname", "com.talsanix.lifestats.TriggerReceiver");

        // a geofence as the server sends it, stored as fetched
        JSONArray server = new JSONArray("[{\"name\":\"Office\",\"customer_id\":\"c-1\",\"placer_id\":\"p-1\",\"notify_client\":true,"
                + "\"circles\":[{\"loc\":{\"lat\":32.08,\"lon\":34.78},\"radius\":200}]}]");
        JSONArray fetched = new JSONArray();
        for (PlacerGeofence geofence : GeofencesUtils.parseGeofencesFromServerResponse(server)) {
            fetched.put(geofence.getJSONObj());
        }
        PersistentData.putPref(app, "pl_fetched_geofences", fetched.toString());

        long now = System.currentTimeMillis();
        LocationTracker tracker = LocationTracker.getInstance(app);
        tracker.handleLocationIntent(locationIntent(LocationTrackerTest.location(now - 2000, 32.08, 34.78)));
        tracker.handleLocationIntent(locationIntent(LocationTrackerTest.location(now - 1000, 32.09, 34.78)));

        List<PLTriggerEvent> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (PlacerConstants.INTENT_ACTION_TRIGGER_FIRED.equals(intent.getAction())) {
                assertEquals("com.talsanix.lifestats.TriggerReceiver", intent.getComponent().getClassName());
                events.add(intent.getParcelableExtra("com.talsanix.extra.EXTRA_TRIGGER_EVENT"));
            }
        }
        assertEquals(2, events.size());
        assertEquals(PLTriggerEvent.TYPE_ENTER, events.get(0).getType());
        assertEquals(PLTriggerEvent.TYPE_EXIT, events.get(1).getType());
        assertEquals("c-1", events.get(1).getPlGeofence().getGeofenceId());
    }

    @Test
    public void aFetchLeftInProgressByAnEndedProcessDoesNotBlockTheNext() throws Exception {
        NetworkRequestQueueContainer.startNetworkRequestQueue(app);
        // the process that made this fetch ended before its answer came
        PersistentData.putPref(app, "pl_server_request_geofences_is_in_progress_now_01", true);

        GeofenceDetector.getInstance(app).fetchGeofencesFromServer(LocationTrackerTest.location(System.currentTimeMillis(), 40.7128, -74.006));
        // this fetch is sent, and its answer (no token: refused) ends it
        PlacerEngineTest.waitFor(() -> !PersistentData.getPrefBool(app, "pl_server_request_geofences_is_in_progress_now_01", true));
    }

    private static Intent locationIntent(Location location) {
        return new Intent(PlacerConstants.INTENT_ACTION_BATCHED_LOCATION_CHANGE)
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
    }
}
