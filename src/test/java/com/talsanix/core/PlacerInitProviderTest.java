package com.talsanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;

import com.talsanix.client.entities.SdkState;
import com.talsanix.core.dao.SdkStateDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlacerInitProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The intent of the newest alarm set for the action. */
    private Intent alarm(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private SdkState mainState() {
        return new SdkStateDao(context, SdkProcess.MAIN).getState();
    }

    @Test
    public void theInitProviderActivatesWithTheKeyOfPlacerProperties() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.talsanix.lifestats.placerinitprovider";
        Robolectric.buildContentProvider(MainProcessPlacerInitProvider.class).create(info);

        waitFor(() -> alarm("com.talsanix.action.ENABLE_PLACER") != null);
        assertEquals(SdkState.ACTIVE, mainState());
        assertEquals("lifestats-app-key", alarm("com.talsanix.action.ENABLE_PLACER").getStringExtra("com.talsanix.data.APP_KEY"));
    }
}
