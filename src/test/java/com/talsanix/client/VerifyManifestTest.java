/*
 * Checks manifest validation and runtime-permission gating against the Robolectric Application:
 * validateManifest must accept the app's real manifest and throw IllegalStateException once the
 * package's service list is cleared. Geo data collection must stay off until both location
 * permissions are granted and then come back on when permissions are rechecked.
 */
package com.talsanix.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerifyManifestTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAppManifestIsValidAndAMissingServiceIsCaught() {
        VerifyManifest.validateManifest(app);

        // Nulling the services array in the shadow package info removes every service declaration,
        // so the second validation sees a manifest without PlacerScheduler.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).services = null;
        try {
            VerifyManifest.validateManifest(app);
            fail("a manifest without PlacerScheduler passed");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void monitorsWaitForTheirRuntimePermissions() {
        PlacerConfiguration config = PlatformUtils.readPlacerConfigFromFile(app);
        assertTrue(config.isGeoData());

        // No location permission has been granted yet at this point, so geo data is switched off
        // in the passed config object.
        VerifyManifest.disableMonitorsWithoutRuntimePermissions(app, config);
        assertFalse(config.isGeoData());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With both fine and background location granted, rechecking turns geo data back on in
        // that same config instance.
        VerifyManifest.checkNewRuntimePermissions(app, config);
        assertTrue(config.isGeoData());
    }
}
