/*
 * Creates MainProcessPlacerInitProvider as the platform would at process start, then waits until
 * an ENABLE_PLACER alarm is scheduled. It checks that the main-process state is ACTIVE and that
 * the alarm carries the expected app key.
 */
package com.talsanix.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ProviderInfo;

import com.talsanix.client.entities.SdkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlacerInitProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theInitProviderActivatesWithTheKeyOfPlacerProperties() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.talsanix.lifestats.placerinitprovider";
        // create(info) attaches this authority and runs the provider's onCreate. The alarm is
        // polled for below rather than read at once.
        Robolectric.buildContentProvider(MainProcessPlacerInitProvider.class).create(info);

        PlacerTest.waitFor(() -> PlacerTest.alarm(context, "com.talsanix.action.ENABLE_PLACER") != null);
        assertEquals(SdkState.ACTIVE, PlacerTest.mainState(context));
        assertEquals("lifestats-app-key", PlacerTest.alarm(context, "com.talsanix.action.ENABLE_PLACER").getStringExtra("com.talsanix.data.APP_KEY"));
    }
}
