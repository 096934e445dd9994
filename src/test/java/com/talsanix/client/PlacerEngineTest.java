package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.talsanix.cache.MonitorDbHelper;
import com.talsanix.cache.SqliteMonitorStore;
import com.talsanix.client.comm.NetworkRequestQueueContainer;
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

import io.placer.devtools.DevTools;
import io.placer.timeline.Timeline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.PlacerServer;
import server.ServerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PlacerEngineTest {

    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The singletons keep the context of the test that created them: start each test afresh.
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
        resetStatic(AospLocationHelper.class, "instance");
        resetStatic(LocationTracker.class, "instance");
        resetStatic(ActivityTransitionTracker.class, "instance");
        resetStatic(GmsActivityTransitionHelper.class, "instance");
        SdkPreferences.removeInstance(SdkProcess.MAIN);
        SdkPreferences.removeInstance(SdkProcess.PLACER);
        SmartTimer.release();

        runOnProcess("com.talsanix.lifestats:background");
        // the monitor store drops everything without a valid, enabled country
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");

        new SdkStateDao(context, SdkProcess.PLACER).setState(SdkState.ACTIVE);
    }

    @After
    public void tearDown() throws Exception {
        SdkConfigController.getInstance().setConfig(null);
        resetStatic(AndroidProcessInfoProvider.class, "processName");
    }

    /** AndroidProcessInfoProvider reads this process's name from the running app processes. */
    private void runOnProcess(String processName) throws Exception {
        resetStatic(AndroidProcessInfoProvider.class, "processName");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null)));
    }

    static void resetStatic(Class<?> type, String name) throws Exception {
        setStatic(type, name, null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The tracker a device with Play services has: getInstance gives none while they are
     * unavailable. Play services' clients need androidx at run time, which this build leaves out,
     * so the helper (used only to start and stop the updates) is allocated without its client.
     */
    static void installActivityTransitionTracker(Context context) throws Exception {
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        setStatic(GmsActivityTransitionHelper.class, "instance", unsafe.getType().getMethod("allocateInstance", Class.class)
                .invoke(unsafe.get(null), GmsActivityTransitionHelper.class));
        Constructor<ActivityTransitionTracker> constructor = ActivityTransitionTracker.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        setStatic(ActivityTransitionTracker.class, "instance", constructor.newInstance(context));
    }

    /** The app with both server addresses of placer.properties on the server, its queue started. */
    private Context appUsing(PlacerServer server) throws Exception {
        String url = "http://127.0.0.1:" + server.getPort();
        Context app = ServerTestSupport.withPlacerProperties(context,
                "server_base_url=" + url + "\nremote_config_base_url=" + url + "/\n");
        NetworkRequestQueueContainer.startNetworkRequestQueue(app);
        return app;
    }

    /** The stored monitors, left unmarked so that a report still sends them. */
    private List<MonitorJsonEnvelope> storedMonitors() {
        List<MonitorJsonEnvelope> monitors = SqliteMonitorStore.getInstance(context).getStoredMonitors(false, 100);
        SqliteMonitorStore.getInstance(context).clearAllEarmarks();
        return monitors;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Delivers the intent as the system does and waits until the receiver's threads are done. */
    private void receive(Intent intent) throws Exception {
        receive(context, intent);
    }

    private static void receive(Context context, Intent intent) throws Exception {
        new PlacerReceiver().onReceive(context, intent);
        finishWork();
    }

    private static void finishWork() throws Exception {
        shadowOf(WorkHandler.getInstance().getHandler().getLooper()).idle();
        CountDownLatch executorDone = new CountDownLatch(1);
        PlacerReceiver.postWorkToExecutorByRunnable(executorDone::countDown);
        assertTrue(executorDone.await(10, TimeUnit.SECONDS));
    }

    /** Starts the job as JobScheduler does and waits until it ran. */
    private static PlacerScheduler runJob(int jobId) throws Exception {
        PlacerScheduler scheduler = Robolectric.buildService(PlacerScheduler.class).create().get();
        assertTrue(scheduler.onStartJob(new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null)));
        finishWork();
        return scheduler;
    }

    /** What PlacerReceiver needs before it hands an intent on: an app key and an enabled SDK. */
    private void activeWithAppKey() {
        new AppKeyDao(context, SdkProcess.PLACER).setAppKey("app-key");
        SdkConfigController.getInstance().setConfig(new SdkConfig(null, null, true, null, null, null, null));
    }

    @Test
    public void timerTriggerRecordsTimerMonitorUnlessRemoteConfigDisablesSdk() throws Exception {
        activeWithAppKey();
        PersistentData.putPref(context, PersistentData.PREF_NAME_ACCESS_TOKEN_TS, System.currentTimeMillis());

        LocationTracker.getInstance(context).handleLocationIntent(new Intent("com.talsanix.action.BATCHED_LOCATION_CHANGE")
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, LocationTrackerTest.location(System.currentTimeMillis(), 40.7411, -73.9897)));
        PersistentData.putPref(context, "pl_last_geofences_server_fetch_ts", System.currentTimeMillis() - 3600000L);
        receive(new Intent("com.talsanix.action.TIMER_TRIGGER"));
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertFalse(jobScheduler.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 91453716));
        // a day after the last geofence fetch, the wake-up fetches them again
        PersistentData.putPref(context, "pl_last_geofences_server_fetch_ts", System.currentTimeMillis() - 25 * 3600000L);
        PlacerEngine.getInstance(context).handleIntent(new Intent("com.talsanix.action.TIMER_TRIGGER"));
        assertTrue(jobScheduler.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 91453716));

        List<MonitorJsonEnvelope> monitors = storedMonitors();
        assertEquals(2, monitors.size());
        assertEquals(MonitorType.InfoUpdate, monitors.get(0).getMonitorType());
        assertEquals("Android", monitors.get(0).getValue().getString("platform"));
        assertEquals("LifeStats", monitors.get(0).getValue().getString("app_display_name"));
        assertTrue(PersistentData.getPrefLong(context, PersistentData.PREF_NAME_LAST_ENGINE_WAKEUP_TS, 0L) > 0L);
        assertTrue(jobScheduler.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 91453701));

        // the kill switch: with the SDK disabled remotely, the intent never reaches the engine
        SdkConfigController.getInstance().setConfig(new SdkConfig(null, null, false, null, null, null, null));
        receive(new Intent("com.talsanix.action.TIMER_TRIGGER"));
        receive(new Intent("com.talsanix.action.DISABLE_PLACER"));

        assertEquals(2, storedMonitors().size());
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
    public void aLoginWithoutAKeyAndNoEngineSchedulesCreatingTheUser() {
        activeWithAppKey();
        LoginScheduler.getInstance(context).login(false);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobScheduler.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 91453718));
    }

    @Test
    public void disablePlacerDeactivatesAndLeavesNoWakeup() {
        int manifestReceivers = shadowOf(context).getRegisteredReceivers().size();
        SmartTimer.getInstance(context).scheduleDailyWakeUps();
        SmartTimer.getInstance(context).requestSingleWakeup("com.talsanix.action.ENABLE_PLACER", 60000L, 1000L);
        PlacerReceiver.registerForUpdates(context);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlacerReceiver.requestLocations(context);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());

        PlacerReceiver.preProcessIntent(context, new Intent("com.talsanix.action.DISABLE_PLACER"));

        assertEquals(SdkState.DEACTIVATED, new SdkStateDao(context, SdkProcess.PLACER).getState());
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertTrue(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
        assertEquals(manifestReceivers, shadowOf(context).getRegisteredReceivers().size());
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());
    }

    @Test
    public void enableLogsInAndLocationsAreReportedToTheServer() throws Exception {
        PlacerServer server = PlacerServer.start(0, "stubs/server/data.json");
        try {
            Context app = appUsing(server);
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // as Placer.activateWithKey's wake-up delivers it: the user is created and logged in
            receive(app, new Intent("com.talsanix.action.ENABLE_PLACER").putExtra("com.talsanix.data.APP_KEY", "lifestats-app-key"));
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // the login renewal is the login's last step
            waitFor(() -> jobScheduler.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 91453707));
            assertTrue(PersistentData.getAccessToken(app) != null);
            assertFalse(shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).isEmpty());
            assertTrue(shadowOf(context).getRegisteredReceivers().stream()
                    .anyMatch(receiver -> receiver.intentFilter.hasAction("com.talsanix.action.TIMER_TRIGGER")));

            // a location as LocationManager delivers it
            receive(app, new Intent("com.talsanix.action.BATCHED_LOCATION_CHANGE").putExtra(LocationManager.KEY_LOCATION_CHANGED,
                    LocationTrackerTest.location(System.currentTimeMillis(), 40.7411, -73.9897)));
            List<MonitorJsonEnvelope> monitors = storedMonitors();
            MonitorJsonEnvelope location = monitors.get(monitors.size() - 1);
            assertEquals(MonitorType.GeoData, location.getMonitorType());
            assertEquals(40.7411, location.getValue().getJSONArray("locations").getJSONObject(0).getDouble("lat"), 1e-6);

            // DevTools.sendMonitorsNow, on the main process, broadcasts the report to the receiver
            runOnProcess("com.talsanix.lifestats");
            new SdkStateDao(app, SdkProcess.MAIN).setState(SdkState.ACTIVE);
            DevTools.sendMonitorsNow(app);
            List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
            Intent report = broadcasts.get(broadcasts.size() - 1);
            runOnProcess("com.talsanix.lifestats:background");
            receive(app, report);

            waitFor(() -> SqliteMonitorStore.getInstance(context).getNumOfStoredMonitors() == 0);
            List<String> reported = server.getReportedMonitors();
            assertEquals(monitors.size(), reported.size());
            assertEquals("location", new JSONObject(reported.get(reported.size() - 1)).getString("type"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void interactiveModeRequestsImmediateGpsUntilStopped() throws Exception {
        activeWithAppKey();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // on the main process, refused until the SDK is active there
        runOnProcess("com.talsanix.lifestats");
        Timeline.startInteractiveMode(context);
        Timeline.setNotificationsReceiver(context, "com.talsanix.lifestats.TriggerReceiver");
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
        assertNull(PersistentData.getPrefString(context, "notifications_receiver_classname", null));
        new SdkStateDao(context, SdkProcess.MAIN).setState(SdkState.ACTIVE);
        Timeline.setNotificationsReceiver(context, "com.talsanix.lifestats.TriggerReceiver");
        Timeline.startInteractiveMode(context);
        Timeline.stopInteractiveMode(context);
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        assertEquals(2, broadcasts.size());
        assertEquals(PlacerReceiver.class.getName(), broadcasts.get(0).getComponent().getClassName());
        assertEquals("com.talsanix.lifestats.TriggerReceiver", PersistentData.getPrefString(context, "notifications_receiver_classname", null));

        runOnProcess("com.talsanix.lifestats:background");
        // with interactive_mode off in placer.properties, START_INTERACTIVE requests no location
        PlacerEngine.getInstance(context);
        PlacerConfiguration.getInstance().setInteractiveMode(false);
        receive(broadcasts.get(0));
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
        PlacerConfiguration.getInstance().setInteractiveMode(true);
        receive(broadcasts.get(0));
        assertFalse(shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobScheduler.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 91453706));
        receive(broadcasts.get(1));
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void activityTransitionResultsBecomeMonitors() throws Exception {
        activeWithAppKey();
        installActivityTransitionTracker(context);

        // as Play services deliver it: a repeated transition is dropped
        long now = SystemClock.elapsedRealtimeNanos();
        Intent intent = new Intent(PlacerConstants.INTENT_ACTION_ACTIVITY_RECOGNITION_CLIENT);
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Arrays.asList(
                new ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT, now),
                new ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT, now),
                new ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, now))),
                intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        receive(intent);

        List<MonitorJsonEnvelope> monitors = storedMonitors();
        assertEquals(2, monitors.size());
        assertEquals(MonitorType.ActivityTransitionsData, monitors.get(0).getMonitorType());
        assertEquals(DetectedActivity.STILL, monitors.get(0).getValue().getInt("activity_type"));
        assertEquals(ActivityTransition.ACTIVITY_TRANSITION_EXIT, monitors.get(0).getValue().getInt("transition_type"));
        assertEquals(DetectedActivity.WALKING, monitors.get(1).getValue().getInt("activity_type"));
        assertEquals(System.currentTimeMillis(), monitors.get(1).getValue().getLong("time"), 5000);
    }

    @Test
    public void beaconIntentsBecomeBeaconsMonitors() throws Exception {
        activeWithAppKey();
        long now = System.currentTimeMillis();
        LocationTracker.getInstance(context).handleLocationIntent(new Intent("com.talsanix.action.BATCHED_LOCATION_CHANGE")
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, LocationTrackerTest.location(now, 40.7411, -73.9897)));

        // BeaconWatcher's scan results, parsed by the monitor, at the newest buffered location
        ArrayList<ScanResult> scan = new ArrayList<>(Collections.singletonList(new ScanResult(BeaconScannerTest.device(),
                ScanRecord.parseFromBytes(BeaconScannerTest.bytes(BeaconScannerTest.IBEACON)), -60, 0L)));
        BeaconWatcher.getInstance(context).validateAndOffload(scan);
        finishWork();
        // seen again within 3 minutes, a beacon keeps its first sighting; after a longer absence, not
        for (long seenAt : new long[]{now + 120000L, now + 310000L}) {
            receive(new Intent("com.talsanix.action.BEACON_PACKET").putExtra("original_beacon_ts", seenAt)
                    .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, scan));
        }
        // BeaconScanner's ranged beacons, with the location of the scan
        JSONArray uids = new JSONArray().put(BeaconScanner.scanRecordToPlBeacon(BeaconScannerTest.device(), -61,
                BeaconScannerTest.bytes("0201060303aafe1716aafe00ec0102030405060708090aa1b2c3d4e5f60000")).getJSONObj());
        receive(new Intent("com.talsanix.action.BEACON_DETECTED").putExtra("array_eddystone_uid", uids.toString())
                .putExtra("beacons_location", LocationTrackerTest.location(now, 32.08, 34.78)));

        List<MonitorJsonEnvelope> monitors = storedMonitors();
        assertEquals(4, monitors.size());
        JSONObject packet = monitors.get(0).getValue();
        assertEquals(MonitorType.Beacons, monitors.get(0).getMonitorType());
        assertEquals(1000, packet.getJSONArray("array_ibeacons").getJSONObject(0).getInt("major"));
        assertEquals(40.7411, packet.getJSONObject("location").getDouble("lat"), 1e-6);
        long firstSeen = packet.getJSONArray("array_ibeacons").getJSONObject(0).getLong("first_seen");
        assertEquals(now, firstSeen, 1000);
        JSONObject seenAgain = monitors.get(1).getValue().getJSONArray("array_ibeacons").getJSONObject(0);
        assertEquals(firstSeen, seenAgain.getLong("first_seen"));
        assertEquals(now + 120000L, seenAgain.getLong("last_seen"));
        assertEquals(now + 310000L, monitors.get(2).getValue().getJSONArray("array_ibeacons").getJSONObject(0).getLong("first_seen"));
        JSONObject detected = monitors.get(3).getValue();
        assertEquals("a1b2c3d4e5f6", detected.getJSONArray("array_eddystone_uid").getJSONObject(0).getString("instanceid"));
        assertEquals(32.08, detected.getJSONObject("location").getDouble("lat"), 1e-6);
    }

    @Test
    public void systemBroadcastsRestartComponentsAndBecomeMonitors() throws Exception {
        Context app = ServerTestSupport.withPlacerProperties(context, "monitor_power=true\n");
        activeWithAppKey();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        receive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).isEmpty());
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobScheduler.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 91453701));

        // the system delivers power connected once to the receiver, however often it was registered
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        finishWork();
        receive(app, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        List<MonitorJsonEnvelope> monitors = storedMonitors();
        assertEquals(MonitorType.Power, monitors.get(0).getMonitorType());
        assertEquals(Intent.ACTION_POWER_CONNECTED, monitors.get(0).getValue().getString("event"));
        assertEquals(42, monitors.get(0).getValue().getInt("level"));
        assertEquals(MonitorType.LocationProviderStatus, monitors.get(1).getMonitorType());
        assertTrue(monitors.get(1).getValue().getJSONArray("location_providers").toString().contains("{\"gps\":\"Off\"}"));

        // Bluetooth back on: beacon monitoring resumes with the beacons fetched meanwhile
        BeaconWatcher.getInstance(app).saveBeaconsToLocalStorage(new JSONObject("{\"beacons\":[{\"type\":\"ibeacon\",\"priority\":1,"
                + "\"beacon\":{\"uuid\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\"}}]}"));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        receive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void scheduledJobsReachTheEngineAndAnOfflineReportWaitsForConnectivity() throws Exception {
        PlacerServer server = PlacerServer.start(0, "stubs/server/data.json");
        try {
            Context app = appUsing(server);
            receive(app, new Intent("com.talsanix.action.ENABLE_PLACER").putExtra("com.talsanix.data.APP_KEY", "lifestats-app-key"));
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            waitFor(() -> jobScheduler.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 91453707));
            String token = PersistentData.getAccessToken(app);

            // the login renewal job logs in again
            runJob(91453707);
            waitFor(() -> !token.equals(PersistentData.getAccessToken(app)));
            // the daily wake-up job records its monitor and is finished
            assertTrue(shadowOf(runJob(91453701)).getIsJobFinished());
            assertEquals(MonitorType.InfoUpdate, storedMonitors().get(0).getMonitorType());

            // offline, the report job waits for connectivity, which sends the report
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivityManager).setDefaultNetworkActive(false);
            runJob(91453702);
            assertTrue(shadowOf(context).getRegisteredReceivers().stream()
                    .anyMatch(receiver -> receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
            shadowOf(connectivityManager).setDefaultNetworkActive(true);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            finishWork();
            waitFor(() -> SqliteMonitorStore.getInstance(context).getNumOfStoredMonitors() == 0);
            assertEquals("info_update", new JSONObject(server.getReportedMonitors().get(0)).getString("type"));
            assertFalse(PlacerReceiver.getStoredActionsFilter(context).toString().contains(ConnectivityManager.CONNECTIVITY_ACTION));
            assertFalse(shadowOf(context).getRegisteredReceivers().stream()
                    .anyMatch(receiver -> receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
        } finally {
            server.stop();
        }
    }
}
