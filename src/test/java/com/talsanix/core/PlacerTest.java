/*
 * Exercises the Placer facade end to end: activation, user id and user info updates, and
 * deactivation. Each step is checked through the stored main-process state and through alarms
 * Robolectric records instead of firing. The static helpers waitFor, alarm and mainState are also
 * used by other tests in the package to poll for results that appear later.
 */
package com.talsanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.talsanix.client.comm.NetworkRequestQueueContainer;
import com.talsanix.client.entities.SdkState;
import com.talsanix.core.dao.SdkStateDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlacerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 300 times at 50 ms, about 15 seconds, then asserts once more, so a timeout fails
     * the test instead of returning quietly.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The intent of the newest alarm set for the action. */
    static Intent alarm(Context context, String action) {
        // Each scheduled alarm's PendingIntent is resolved through its shadow to the saved Intent.
        // The first whose action matches is returned, and null when none does.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Returns null both when no user-update alarm exists and when it lacks this extra, and waitFor
     * treats the two alike.
     */
    private String userUpdate(String extra) {
        Intent intent = alarm(context, "com.talsanix.action.SEND_USER_UPDATE");
        return intent == null ? null : intent.getStringExtra(extra);
    }

    static SdkState mainState(Context context) {
        return new SdkStateDao(context, SdkProcess.MAIN).getState();
    }

    @Test
    public void activationUserDataAndDeactivation() throws Exception {
        // as the init provider does at process start
        NetworkRequestQueueContainer.startNetworkRequestQueue(context);
        Placer.activateWithKey(context, "some-app-key");
        assertTrue(Placer.isActive(context));
        assertEquals("4.0.1.0", Placer.getVersion());
        waitFor(() -> mainState(context) == SdkState.ACTIVE);

        // each is stored, then goes to the background process on a wake-up
        Placer.setUserId("user-1");
        assertEquals("user-1", Placer.getUserId());
        // The setter returns the stored id at once, while the alarm that passes it on appears
        // later, so it is polled.
        waitFor(() -> userUpdate("com.talsanix.data.USER_ID") != null);
        assertEquals("user-1", userUpdate("com.talsanix.data.USER_ID"));
        Placer.setUserInfo(Collections.singletonMap("languages", "en,fr"));
        assertEquals("en,fr", Placer.getUserInfo().get("languages"));
        waitFor(() -> userUpdate("com.talsanix.data.USER_INFO") != null);

        Placer.deactivate(context);
        // Deactivation is checked in order: stored state first, then isActive, then the scheduled
        // DISABLE_PLACER alarm.
        waitFor(() -> mainState(context) == SdkState.DEACTIVATED);
        assertFalse(Placer.isActive(context));
        waitFor(() -> alarm(context, "com.talsanix.action.DISABLE_PLACER") != null);
    }
}
