package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.talsanix.cache.MonitorDbHelper;
import com.talsanix.cache.SqliteMonitorStore;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.client.entities.SdkState;
import com.talsanix.core.SdkConfig;
import com.talsanix.core.SdkConfigController;
import com.talsanix.core.SdkPreferences;
import com.talsanix.core.SdkProcess;
import com.talsanix.core.dao.AppKeyDao;
import com.talsanix.core.dao.SdkStateDao;
import com.talsanix.core.dao.UserDao;
import com.talsanix.support.AndroidProcessInfoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlacerEngineTest {

    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The singletons keep the context of the test that created them: start each test afresh.
        resetStatic(AndroidProcessInfoProvider.class, "processName");
        resetStatic(PlacerEngine.class, "instance");
        resetStatic(PersistentData.class, "sPersistentDataSingleton");
        resetStatic(PersistentData.TrayData.class, "instance");
        resetStatic(SqliteMonitorStore.class, "instance");
        resetStatic(MonitorDbHelper.class, "instance");
        resetStatic(PlacerConfiguration.class, "instance");
        resetStatic(LoginScheduler.class, "instance");
        resetStatic(GeofenceDetector.class, "instance");
        resetStatic(BeaconWatcher.class, "instance");
        resetStatic(BeaconScanner.class, "instance");
        SdkPreferences.removeInstance(SdkProcess.MAIN);
        SdkPreferences.removeInstance(SdkProcess.PLACER);
        SmartTimer.release();

        // AndroidProcessInfoProvider reads this process's name from the running app processes
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                "com.talsanix.lifestats:background", Process.myPid(), null);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        // the monitor store drops everything without a valid, enabled country
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");

        new SdkStateDao(context, SdkProcess.PLACER).setState(SdkState.ACTIVE);
    }

    @After
    public void tearDown() throws Exception {
        SdkConfigController.getInstance().setConfig(null);
        resetStatic(AndroidProcessInfoProvider.class, "processName");
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private List<MonitorJsonEnvelope> storedMonitors() {
        return SqliteMonitorStore.getInstance(context).getStoredMonitors(false, 100);
    }

    /** Delivers the intent as the system does and waits until the receiver's threads are done. */
    private void receive(Intent intent) throws Exception {
        new PlacerReceiver().onReceive(context, intent);
        shadowOf(WorkHandler.getInstance().getHandler().getLooper()).idle();
        CountDownLatch executorDone = new CountDownLatch(1);
        PlacerReceiver.postWorkToExecutorByRunnable(executorDone::countDown);
        assertTrue(executorDone.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void timerTriggerRecordsTimerMonitorUnlessRemoteConfigDisablesSdk() throws Exception {
        new AppKeyDao(context, SdkProcess.PLACER).setAppKey("app-key");
        PersistentData.putPref(context, PersistentData.PREF_NAME_ACCESS_TOKEN_TS, System.currentTimeMillis());
        SdkConfigController.getInstance().setConfig(new SdkConfig(null, null, true, null, null, null, null));

        receive(new Intent("com.talsanix.action.TIMER_TRIGGER"));

        List<MonitorJsonEnvelope> monitors = storedMonitors();
        assertEquals(1, monitors.size());
        assertEquals(MonitorType.InfoUpdate, monitors.get(0).getMonitorType());
        assertEquals("Android", monitors.get(0).getValue().getString("platform"));
        assertTrue(PersistentData.getPrefLong(context, PersistentData.PREF_NAME_LAST_ENGINE_WAKEUP_TS, 0L) > 0L);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobScheduler.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 91453701));

        // the kill switch: with the SDK disabled remotely, the intent never reaches the engine
        SdkConfigController.getInstance().setConfig(new SdkConfig(null, null, false, null, null, null, null));
        receive(new Intent("com.talsanix.action.TIMER_TRIGGER"));
        receive(new Intent("com.talsanix.action.DISABLE_PLACER"));

        assertEquals(1, storedMonitors().size());
        assertEquals(SdkState.ACTIVE, new SdkStateDao(context, SdkProcess.PLACER).getState());
    }

    @Test
    public void monitorsHonourDisabledTypesAndCountSerials() throws Exception {
        PlacerEngine engine = PlacerEngine.getInstance(context);
        Intent transition = new Intent().putExtra("activity_transition_json", "{\"activity_type\":3}");

        engine.handleMonitorTypeEvent(transition, MonitorType.ActivityTransitionsData);
        engine.handleMonitorTypeEvent(transition, MonitorType.ActivityTransitionsData);
        // a type without a handler, and a disabled type, are dropped
        engine.handleMonitorTypeEvent(transition, MonitorType.WifiData);
        PlacerConfiguration.getInstance().setActivityTransitionsData(false);
        engine.handleMonitorTypeEvent(transition, MonitorType.ActivityTransitionsData);

        List<MonitorJsonEnvelope> monitors = storedMonitors();
        assertEquals(2, monitors.size());
        assertEquals(3, monitors.get(1).getValue().getInt("activity_type"));
        assertEquals(0, monitors.get(0).getSerialNumber());
        assertEquals(1, monitors.get(1).getSerialNumber());
        assertEquals(1, monitors.get(1).getSessionSerialNumber());
        assertEquals(2, PersistentData.getPrefInt(context,
                PersistentData.PREF_NAME_SERIAL_PREFIX + MonitorType.ActivityTransitionsData.getHandler().getName(), 0));
    }

    @Test
    public void userUpdateWaitsForTheUserThenIsRecordedAsInfoUpdate() throws Exception {
        PlacerEngine engine = PlacerEngine.getInstance(context);
        new UserDao(context, SdkProcess.PLACER).setUserId("user-1");
        new UserDao(context, SdkProcess.PLACER).setUserInfo(Collections.singletonMap("languages", "en,fr"));

        engine.handleIntent(new Intent("com.talsanix.action.SEND_USER_UPDATE"));
        assertNull(storedMonitors());

        // once the user is created, the pending update is sent again
        ActivationPatch.invokePendingIntents(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent replayed = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.talsanix.action.SEND_USER_UPDATE", replayed.getAction());
        assertFalse(PersistentData.getPrefBool(context, PersistentData.PREF_NAME_USER_UPDATE_REQUIRED, true));

        PersistentData.setPrivateKey(context, "private-key");
        engine.handleIntent(replayed);
        JSONObject info = storedMonitors().get(0).getValue();
        assertEquals("user-1", info.getString("app_user_id"));
        assertEquals("fr", info.getJSONArray("languages").getString(1));
    }

    @Test
    public void disablePlacerDeactivatesAndLeavesNoWakeup() {
        int manifestReceivers = shadowOf(context).getRegisteredReceivers().size();
        SmartTimer.getInstance(context).scheduleDailyWakeUps();
        SmartTimer.getInstance(context).requestSingleWakeup("com.talsanix.action.ENABLE_PLACER", 60000L, 1000L);
        PlacerReceiver.registerForUpdates(context);

        PlacerReceiver.preProcessIntent(context, new Intent("com.talsanix.action.DISABLE_PLACER"));

        assertEquals(SdkState.DEACTIVATED, new SdkStateDao(context, SdkProcess.PLACER).getState());
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertTrue(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
        assertEquals(manifestReceivers, shadowOf(context).getRegisteredReceivers().size());
    }
}
