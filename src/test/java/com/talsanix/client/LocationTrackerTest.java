package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The singleton and the stored newest location outlive a test. */
    @Before
    public void dropTracker() throws Exception {
        Field instance = LocationTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PersistentData.removePref(app, PersistentData.PREF_NAME_LAST_VALID_LOCATION);
    }

    static Location location(long time, double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setTime(time);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        return location;
    }

    @Test
    public void newLocationsOfLocationIntentsAreBuffered() {
        LocationTracker tracker = LocationTracker.getInstance(app);
        long now = System.currentTimeMillis();

        // LocationManager delivery
        Location first = location(now - 60000, 32.08, 34.78);
        Intent aosp = new Intent(PlacerConstants.INTENT_ACTION_BATCHED_LOCATION_CHANGE)
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, first);
        assertEquals(Collections.singletonList(first), tracker.handleLocationIntent(aosp));
        assertSame(first, tracker.getMostRecentLocationFromBuffer());

        // fused batch: only the fix newer than the buffer's newest is new
        Location older = location(now - 120000, 32.0, 34.7);
        Location newer = location(now, 32.1, 34.8);
        Intent fused = new Intent(PlacerConstants.INTENT_ACTION_LOCATION_CHANGE_PASSIVE)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(older, newer)));
        assertEquals(Collections.singletonList(newer), tracker.handleLocationIntent(fused));
        assertEquals(newer.getTime(), tracker.getMostRecentLocationFromBuffer().getTime());

        assertTrue(tracker.handleLocationIntent(new Intent(PlacerConstants.INTENT_ACTION_LOCATION_CHANGE_PASSIVE)).isEmpty());
        assertEquals(newer.getTime(), tracker.getMostRecentLocationFromBuffer().getTime());
    }
}
