/*
 * Tests SdkConfigFetcher against a local PlacerServer and with no network. Each fetch goes through
 * a helper that turns the asynchronous callback into a blocking result. The first test runs its
 * fetches in order, because a later fetch relies on the config stored by an earlier one. It also
 * installs configs in the SdkConfigController singleton, which it clears in the finally block.
 */
package com.talsanix.core;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.talsanix.client.PlatformUtils;
import com.talsanix.client.comm.NetworkRequestQueueContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import server.PlacerServer;
import server.ServerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigFetcherTest {

    /**
     * Marker for a null callback value, because ArrayBlockingQueue rejects null elements; it is
     * compared by identity, so a real config never matches it.
     */
    private static final SdkConfig NONE = new SdkConfig(null, null, null, null, null, null, null);

    /**
     * Blocks until the fetcher calls back, up to 30 seconds, and fails the test if no callback
     * arrives in that time; returns null when the callback passed null.
     */
    private static SdkConfig fetch(SdkConfigFetcher fetcher, String appKey) throws InterruptedException {
        // Capacity 1 is enough because each fetchConfig call is expected to call back once.
        BlockingQueue<SdkConfig> result = new ArrayBlockingQueue<>(1);
        fetcher.fetchConfig(appKey, config -> result.add(config == null ? NONE : config));
        SdkConfig config = result.poll(30, SECONDS);
        assertNotNull(config);
        return config == NONE ? null : config;
    }

    @Test
    public void remoteConfigOfTheAppKeyIsFetchedAndKeptForFallback() throws Exception {
        PlacerServer server = PlacerServer.start(0, "stubs/server/data.json");
        try {
            // The remote config base URL is built from the port the server reports, so requests
            // reach this local server.
            Context context = ServerTestSupport.withPlacerProperties(RuntimeEnvironment.getApplication(),
                    "remote_config_base_url=http://127.0.0.1:" + server.getPort() + "/\n");
            // The network request queue is started before any fetch; the fetcher's requests go
            // through it.
            NetworkRequestQueueContainer.startNetworkRequestQueue(context);
            SdkConfigFetcher fetcher = new SdkConfigFetcher(context, SdkPreferences.getInstanceForCurrentProcess(context));

            // unknown app key: 404, and no stored config to fall back to
            assertNull(fetch(fetcher, "unknown-key"));

            // the app's config keeps collection off in the default list's countries
            SdkConfigController.getInstance().setConfig(fetch(fetcher, "lifestats-app-key"));
            // The SIM country is set after the config is installed, so the check below reads the
            // app key's config for a "de" SIM.
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
            assertTrue(PlatformUtils.isDataCollectionDisabled(context));

            // the kill switch of that key, valid for its ttl_hours
            SdkConfig config = fetch(fetcher, "lifestats-disabled-key");
            assertEquals(Boolean.FALSE, config.getSdkEnabled());
            // The kill switch carries an expiry time that is still in the future right after the
            // fetch.
            assertTrue(config.getUtcExpirationTime() > System.currentTimeMillis());
            SdkConfigController.getInstance().setConfig(config);
            // The installed disabled config reports the SDK as disabled for this version string.
            assertTrue(SdkConfigController.getInstance().isSdkDisabled("4.0.1.0"));

            // a failed fetch falls back to the stored one
            assertFalse(fetch(fetcher, "unknown-key").getSdkEnabled());
        } finally {
            // Clears the singleton's config so that later tests do not start with this test's kill
            // switch installed.
            SdkConfigController.getInstance().setConfig(null);
            server.stop();
        }
    }

    @Test
    public void offlineFetchCallsBackWithoutAConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network info, isNetworkConnected returns false, so the fetch below must
        // still call back, with null.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(PlatformUtils.isNetworkConnected(context));

        assertNull(fetch(new SdkConfigFetcher(context, SdkPreferences.getInstanceForCurrentProcess(context)), "lifestats-app-key"));
    }
}
