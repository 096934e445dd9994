/*
 * Tests the rules SdkConfigController uses to switch the SDK off: disabled-version patterns, the
 * enabled flag and the fallback when no config is set. It also checks that initialization in an
 * unrecognized process still calls back. The controller is a singleton, so each test replaces its
 * config and the @After hook resets it to null to keep tests independent.
 */
package com.talsanix.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigControllerTest {

    /**
     * Builds an SdkConfig with only the disabled-version list and the enabled flag filled, then
     * installs it on the shared instance. The returned controller is that same singleton.
     */
    private static SdkConfigController controllerWith(Boolean enabled, String... disabledVersions) {
        SdkConfigController controller = SdkConfigController.getInstance();
        controller.setConfig(new SdkConfig(null, Arrays.asList(disabledVersions), enabled, null, null, null, null));
        return controller;
    }

    @After
    public void clearConfig() {
        SdkConfigController.getInstance().setConfig(null);
    }

    @Test
    public void disabledVersionsMatchDigitsAndSkipWildcards() {
        SdkConfigController controller = controllerWith(true, "2.1.*");
        // 2.1.* disables 2.1.7 because the * position is skipped while 2.1. matches character by
        // character. 2.2.0 differs at the third character.
        assertTrue(controller.isSdkDisabled("2.1.7"));
        assertFalse(controller.isSdkDisabled("2.2.0"));
        // a pattern longer than the version does not match past its end
        assertFalse(controllerWith(true, "2.1.10").isSdkDisabled("2.1.1"));
    }

    @Test
    public void missingOrFalseEnabledFlagDisablesAndNoConfigEnables() {
        assertTrue(controllerWith(null).isSdkDisabled("2.1.7"));
        assertTrue(controllerWith(false).isSdkDisabled("2.1.7"));
        SdkConfigController.getInstance().setConfig(null);
        assertFalse(SdkConfigController.getInstance().isSdkDisabled("2.1.7"));
    }

    @Test
    public void initializationWithoutPreferencesForTheProcessStillCallsBack() throws Exception {
        // a process that is neither the main nor the background one has no SDK preferences
        Context context = RuntimeEnvironment.getApplication();
        // Registering the current pid under that name makes the process lookup resolve to it. The
        // callback flag is an AtomicBoolean polled by waitFor, since it may be set later.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.talsanix.lifestats:other", Process.myPid(), null)));

        AtomicBoolean notified = new AtomicBoolean();
        new SdkConfigControllerInitializer(context).initialize("lifestats-app-key", controller -> notified.set(true));
        PlacerTest.waitFor(notified::get);
    }
}
