/*
 * Tests SplashActivity routing: it always finishes, and it opens onboarding on the first launch
 * only. The three launches share the app's stored state within the test, so the second and third
 * open MainActivity.
 */
package com.talsanix.lifestats.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Returns the class name of the activity that the splash started.
     */
    private static String launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void firstLaunchOpensOnboardingAndLaterLaunchesOpenMain() {
        assertEquals(OnboardingActivity.class.getName(), launch());
        assertEquals(MainActivity.class.getName(), launch());
        assertEquals(MainActivity.class.getName(), launch());
    }
}
