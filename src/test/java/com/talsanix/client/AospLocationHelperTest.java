package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AospLocationHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The singleton keeps the context of the test that created it. */
    @Before
    public void dropSingleton() throws Exception {
        Field instance = AospLocationHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void requestedUpdatesLandOnLocationManagerUntilUnregistered() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

        // Play services are missing under Robolectric, so the LocationManager path runs
        PlacerReceiver.requestLocations(app);

        PendingIntent network = AospLocationHelper.batchedLocationIntent(app);
        assertEquals(Collections.singletonList(network), locationManager.getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER));
        assertEquals(Collections.singletonList(AospLocationHelper.passiveLocationIntent(app)),
                locationManager.getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER));
        Intent delivered = shadowOf(network).getSavedIntent();
        assertEquals("com.talsanix.action.BATCHED_LOCATION_CHANGE", delivered.getAction());
        assertEquals(PlacerReceiver.class.getName(), delivered.getComponent().getClassName());

        PlacerReceiver.unregisterAllLocationUpdates(app);
        assertTrue(locationManager.getLocationUpdatePendingIntents().isEmpty());
    }
}
