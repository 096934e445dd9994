package com.talsanix.client;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.talsanix.cache.MonitorStore;
import com.talsanix.cache.SqliteMonitorStore;
import com.talsanix.client.comm.BackgroundCallbacks;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.NetworkRequestQueueContainer;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.comm.ServerError;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.client.entities.SdkState;
import com.talsanix.core.SdkProcess;
import com.talsanix.core.dao.DeviceIdDao;
import com.talsanix.core.dao.SdkStateDao;
import com.talsanix.monitor.Monitor;
import com.talsanix.monitor.TimerMonitor;
import com.talsanix.support.AndroidProcessInfoProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine of the background process. Every intent PlacerReceiver reroutes to it is dispatched
 * to the component that does the work, and monitors are recorded through the handlers of
 * com.talsanix.monitor into the monitor store, from which MONITOR_REPORT sends them.
 */
public class PlacerEngine {

    private static PlacerEngine instance = null;

    private final Context context;

    private PlacerEngine(Context context) {
        this.context = context;
        PersistentData.getPersistentData(context);
        PlatformUtils.readPlacerConfigFromFile(context);
        NetworkRequestQueueContainer.startNetworkRequestQueue(context);
    }

    /**
     * Creates the engine if needed. Returns null outside the background process, where the
     * PLACER preferences refuse to work.
     */
    public static synchronized PlacerEngine getInstance(Context context) {
        if (instance == null) {
            AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
            if (processInfoProvider == null || !processInfoProvider.isBackgroundProcess()) {
                PlacerLogger.e("PlacerEngine: getInstance: not running on the background process");
                return null;
            }
            PlacerLogger.d("PlacerEngine: getInstance: creating the engine");
            instance = new PlacerEngine(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return the engine if it was created already, null otherwise
     */
    public static synchronized PlacerEngine getExistingInstance(Context context) {
        return instance;
    }

    /**
     * Marks the SDK deactivated and stops everything it runs, wake-ups included.
     *
     * @param context the context
     */
    public static void deactivateSDK(Context context) {
        PlacerLogger.w("PlacerEngine: deactivateSDK: SdkState changed to DEACTIVATED");
        new SdkStateDao(context, SdkProcess.PLACER).setState(SdkState.DEACTIVATED);
        deactivateActiveSDKComponents(context);
        SmartTimer.release();
    }

    /**
     * Stops the receiver, every location request, activity transitions, beacon monitoring and
     * scans, the geofences, the wake-ups and the queued requests.
     *
     * @param context the context
     */
    public static void deactivateActiveSDKComponents(Context context) {
        PlacerLogger.d("PlacerEngine: deactivateActiveSDKComponents");
        ActivityTransitionTracker activityTransitionTracker = ActivityTransitionTracker.getInstance(context);
        if (activityTransitionTracker != null) {
            activityTransitionTracker.stopActivityTransitionUpdates();
        }

        BeaconWatcher beaconWatcher = BeaconWatcher.getInstance(context);
        if (beaconWatcher != null) {
            beaconWatcher.stopMonitoringForBeacons();
        }
        BeaconScanner.getInstance(context).stopScanningForBeacons(null);

        GeofenceDetector.getInstance(context).resetGeofences();

        // the receiver and every location request; last, since stopping the beacon monitoring
        // registers the receiver again
        PlacerReceiver.unregisterUpdates(context);

        SmartTimer.getInstance(context).cancelAllWakeups();
        NetworkRequestQueueContainer.cancelAll();
    }

    /**
     * Records the wake-up, then hands the intent to the component its action belongs to.
     *
     * @param intent the intent to handle
     */
    public void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            PlacerLogger.e("PlacerEngine: handleIntent: intent or action is null");
            return;
        }

        String action = intent.getAction();
        PlacerLogger.d("PlacerEngine: handleIntent: action - " + action);
        PersistentData.putPref(context, PersistentData.PREF_NAME_LAST_ENGINE_WAKEUP_TS, System.currentTimeMillis());

        switch (action) {
            case "com.talsanix.action.ENABLE_PLACER":
            case "com.talsanix.action.INTENT_ACTION_REGISTER_USER_AT_SERVER":
                enable(intent);
                break;
            case "com.talsanix.action.LOGIN":
                LoginScheduler.getInstance(context).login(false);
                break;
            case "com.talsanix.action.LOGIN_AND_SEND":
                LoginScheduler.getInstance(context).login(true);
                break;
            case "com.talsanix.action.MONITOR_REPORT":
                sendMonitorReport();
                break;
            case "com.talsanix.action.TIMER_TRIGGER":
                onTimerTrigger(intent);
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                startComponents();
                SmartTimer.getInstance(context).scheduleDailyWakeUps();
                break;
            case Intent.ACTION_USER_PRESENT:
                resumeComponents(PlacerConfiguration.getInstance());
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                PlatformUtils.handleBluetoothAdapterStateChange(intent, context);
                break;
            case "com.talsanix.action.MIGRATE_APP_KEY":
                LoginScheduler.getInstance(context).recreateUser(true);
                break;
            case "com.talsanix.action.SEND_USER_UPDATE":
                sendUserUpdate(intent);
                break;
            case "com.talsanix.action.LOCATION_CHANGE_PASSIVE":
            case "com.talsanix.action.BATCHED_LOCATION_CHANGE":
            case "com.talsanix.action.LOCATION_IMMEDIATE":
            case "com.talsanix.action.LOCATION_CHANGE_OWN_GPS":
                onLocationIntent(intent);
                break;
            case "com.talsanix.action.INTENT_ACTION_GEOFENCE_UPDATE":
                GeofenceDetector.getInstance(context).onGeofenceUpdateByGMS(intent);
                break;
            case "com.talsanix.action.FETCH_GEOFENCES_FROM_SERVER":
                GeofenceDetector.getInstance(context).fetchGeofencesFromServer(
                        LocationTracker.getInstance(context).getMostRecentLocationFromBuffer());
                break;
            case "com.talsanix.action.FETCH_BEACONS_FROM_SERVER":
                BeaconWatcher beaconWatcher = BeaconWatcher.getInstance(context);
                if (beaconWatcher != null) {
                    beaconWatcher.fetchBeaconsFromServer(LocationTracker.getInstance(context).getMostRecentLocationFromBuffer());
                }
                break;
            case "com.talsanix.action.BEACON_DETECTED":
            case "com.talsanix.action.BEACON_PACKET":
                handleMonitorTypeEvent(intent, MonitorType.Beacons);
                break;
            case "com.talsanix.action.STOP_BLE_SCAN":
                BeaconScanner.getInstance(context).stopScanningForBeacons(null);
                break;
            case "com.talsanix.action.ACTIVITY_RECOGNITION_API":
            case "com.talsanix.action.ACTIVITY_RECOGNITION_CLIENT":
                ActivityTransitionTracker activityTransitionTracker = ActivityTransitionTracker.getInstance(context);
                if (activityTransitionTracker != null) {
                    activityTransitionTracker.handleActivityTransitionUpdate(intent);
                }
                break;
            case "com.talsanix.action.START_INTERACTIVE":
                startInteractiveMode();
                break;
            case "com.talsanix.action.STOP_INTERACTIVE":
            case "com.talsanix.action.CANCEL_INTERACTIVE":
                stopImmediateLocations(context);
                break;
            case "com.talsanix.action.CANCEL_GPS":
                LocationTracker.stopAllGpsLocationUpdates(context);
                break;
            default:
                // PROVIDERS_CHANGED (location provider status), POWER_CONNECTED (power) and any
                // other action a monitor type lists
                for (MonitorType monitorType : MonitorType.values()) {
                    if (monitorType.getActions() != null && Arrays.asList(monitorType.getActions()).contains(action)) {
                        handleMonitorTypeEvent(intent, monitorType);
                        return;
                    }
                }
                PlacerLogger.w("PlacerEngine: handleIntent: unhandled action - " + action);
                break;
        }
    }

    /**
     * Records a monitor: dropped when its type is disabled, else the handler's value is stored with
     * the type's serial numbers and a report is requested.
     *
     * @param intent the intent with the monitor's data
     * @param monitor the handler that turns the intent into the value
     */
    public void handleMonitorEvent(Intent intent, Monitor monitor) {
        if (intent == null || monitor == null) {
            PlacerLogger.e("PlacerEngine: handleMonitorEvent: intent or monitor is null");
            return;
        }

        MonitorType monitorType = monitor.getMonitorType();
        if (!PlacerConfiguration.getInstance().getEnabledMonitorTypes().contains(monitorType)) {
            PlacerLogger.d("PlacerEngine: handleMonitorEvent: monitor disabled, dropping - " + monitorType.getName());
            return;
        }

        JSONObject value = monitor.getValue(context, intent);
        if (value == null) {
            PlacerLogger.d("PlacerEngine: handleMonitorEvent: nothing to record for - " + monitorType.getName());
            return;
        }

        // one monitor at a time takes the next serial number of its type
        synchronized (this) {
            PersistentData persistentData = PersistentData.getPersistentData(context);
            int serialNumber = persistentData.getRunningMonitorSerialNum(monitorType);
            persistentData.increaseRunningMonitorSerialNum(monitorType);
            MonitorJsonEnvelope envelope = new MonitorJsonEnvelope(System.currentTimeMillis(), monitorType, value,
                    serialNumber - persistentData.getDeltaFromRunningSerial(monitorType), serialNumber, null);
            SqliteMonitorStore.getInstance(context).insertBulk(Collections.singletonList(envelope));
        }
        PlacerReceiver.scheduleMonitorReport(context, 0L);
    }

    /**
     * Records a monitor of the given type through the type's handler.
     *
     * @param intent the intent with the monitor's data
     * @param monitorType the monitor's type
     */
    public void handleMonitorTypeEvent(Intent intent, MonitorType monitorType) {
        if (monitorType == null || monitorType.getHandler() == null) {
            PlacerLogger.e("PlacerEngine: handleMonitorTypeEvent: no handler for monitor type - " + monitorType);
            return;
        }

        try {
            handleMonitorEvent(intent, monitorType.getHandler().getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            PlacerLogger.e("PlacerEngine: handleMonitorTypeEvent: exception - ", e);
        }
    }

    /**
     * State PAUSED and every component stopped; ENABLE is requested after the delay.
     *
     * @param delay in ms
     */
    public void pausePlacerEngine(long delay) {
        PlacerLogger.w("PlacerEngine: pausePlacerEngine: SdkState changed to PAUSED for " + delay + " ms");
        new SdkStateDao(context, SdkProcess.PLACER).setState(SdkState.PAUSED);
        deactivateActiveSDKComponents(context);
        SmartTimer.getInstance(context).requestSingleWakeup("com.talsanix.action.ENABLE_PLACER", delay, PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR);
    }

    /**
     * Registers (or, after an app key change on an existing device, migrates) the user, then starts
     * the components and the daily wake-ups.
     */
    private void enable(Intent intent) {
        boolean appKeyChanged = intent.getBooleanExtra("com.talsanix.data.APP_KEY_NEEDS_MIGRATION", false);
        if (appKeyChanged && !TextUtils.isEmpty(new DeviceIdDao(context, SdkProcess.PLACER).getDeviceId())) {
            PlacerLogger.d("PlacerEngine: enable: app key changed for an existing device, migrating");
            SmartTimer.getInstance(context).migrateAppKey(0L);
        } else {
            LoginScheduler.getInstance(context).registerUserAtServer();
        }

        startComponents();
        SmartTimer.getInstance(context).scheduleDailyWakeUps();
    }

    /**
     * Verifies the manifest, then starts what the configuration enables. Monitors that lack their
     * runtime permissions are switched off first.
     */
    private void startComponents() {
        try {
            VerifyManifest.validateManifest(context);
        } catch (IllegalStateException e) {
            PlacerLogger.errorWithLogcat("PlacerEngine: startComponents: invalid manifest - " + e.getMessage());
            return;
        }

        PlacerConfiguration config = PlacerConfiguration.getInstance();
        VerifyManifest.disableMonitorsWithoutRuntimePermissions(context, config);

        PlacerReceiver.registerForUpdates(context);

        if (config.isActivityTransitionsData()) {
            ActivityTransitionTracker activityTransitionTracker = ActivityTransitionTracker.getInstance(context);
            if (activityTransitionTracker != null) {
                activityTransitionTracker.startActivityTransitionUpdates();
            }
        }

        resumeComponents(config);
    }

    /**
     * Requests the locations and resumes the geofences and beacon monitoring, as configured.
     */
    private void resumeComponents(PlacerConfiguration config) {
        if (config.isGeoData()) {
            PlacerReceiver.requestLocations(context);
        }

        if (config.isGeofenceData()) {
            GeofenceDetector.getInstance(context).resumeGmsGeofenceHelperIfNeeded();
        }

        if (config.isBeacons()) {
            BeaconWatcher beaconWatcher = BeaconWatcher.getInstance(context);
            if (beaconWatcher != null) {
                beaconWatcher.startMonitoringForBeacons();
            }
        }
    }

    /**
     * The daily wake-up: re-armed, recorded as the timer monitor, then the permissions are checked
     * again, the components resumed, the geofences fetched again a day after the last fetch, the
     * login renewed when due and a report scheduled.
     */
    private void onTimerTrigger(Intent intent) {
        SmartTimer.getInstance(context).scheduleDailyWakeUps();

        handleMonitorEvent(intent, new TimerMonitor());

        PlacerConfiguration config = PlacerConfiguration.getInstance();
        VerifyManifest.checkNewRuntimePermissions(context, config);
        resumeComponents(config);
        if (config.isGeofenceData() && GeofenceDetector.getInstance(context).geofencesFetchTimeExceeded()) {
            GeofenceDetector.getInstance(context).scheduleJobFetchGeofencesFromServer(context);
        }

        long now = System.currentTimeMillis();
        long lastLoginAttempt = PersistentData.getPrefLong(context, PersistentData.PREF_NAME_LAST_LOGIN_ATTEMPT_TS, 0L);
        if (now - PersistentData.getAccessTokenTimestamp(context) > PlacerConstants.TIME_MILLIS_MAX_ACCESS_TOKEN_AGE
                && now - lastLoginAttempt > PlacerConstants.TIME_MILLIS_MIN_TIME_BETWEEN_LOGIN_ATTEMPTS) {
            PlacerLogger.d("PlacerEngine: onTimerTrigger: access token expired, renewing login");
            LoginScheduler.getInstance(context).login(false);
        }

        PlacerReceiver.scheduleMonitorReport(context, 0L);
    }

    /**
     * Reports the user id/info the receiver stored as an InfoUpdate monitor. Before the user
     * exists the update waits (user_update_required) for ActivationPatch.
     */
    private void sendUserUpdate(Intent intent) {
        if (TextUtils.isEmpty(PersistentData.getPrivateKey(context))) {
            PlacerLogger.d("PlacerEngine: sendUserUpdate: no user yet, the update waits for its creation");
            PersistentData.putPref(context, PersistentData.PREF_NAME_USER_UPDATE_REQUIRED, true);
            return;
        }
        handleMonitorTypeEvent(intent, MonitorType.InfoUpdate);
    }

    /**
     * Hands the locations to LocationTracker (which passes them on to the geofences); when new
     * ones were buffered, beacons are fetched/scanned near the newest and the GeoData monitor is
     * recorded.
     */
    private void onLocationIntent(Intent intent) {
        LocationTracker locationTracker = LocationTracker.getInstance(context);
        List<Location> locations = locationTracker.handleLocationIntent(intent);
        if (locations.isEmpty()) {
            PlacerLogger.d("PlacerEngine: onLocationIntent: no new location");
            return;
        }

        if (PlacerConfiguration.getInstance().isBeacons()) {
            Location location = locationTracker.getMostRecentLocationFromBuffer();
            BeaconWatcher beaconWatcher = BeaconWatcher.getInstance(context);
            if (beaconWatcher != null && beaconWatcher.shouldFetchBeaconsFromServer(location)) {
                beaconWatcher.fetchBeaconsFromServer(location);
            }
            BeaconScanner.getInstance(context).startScanningForBeacons(location);
        }

        handleMonitorTypeEvent(intent, MonitorType.GeoData);
    }

    /**
     * Immediate location updates for interactive mode, cancelled by CANCEL_INTERACTIVE after the
     * GPS lifetime. Only when placer.properties turns interactive_mode on.
     */
    private void startInteractiveMode() {
        if (!PlacerConfiguration.getInstance().isInteractiveMode()) {
            PlacerLogger.w("PlacerEngine: startInteractiveMode: interactive mode is off");
            return;
        }
        GmsLocationHelper gmsLocationHelper = GmsLocationHelper.getInstance(context);
        if (PlacerGmsAvailability.isGMSAvailable() && gmsLocationHelper != null) {
            gmsLocationHelper.requestImmediateLocationUpdates();
        } else {
            AospLocationHelper.getInstance(context).requestImmediateLocationUpdates();
        }
        SmartTimer.getInstance(context).requestSingleWakeup("com.talsanix.action.CANCEL_INTERACTIVE",
                PlacerConstants.TIME_MILLIS_GMS_GPS_EXPIRATION_DURATION, 0L);
    }

    private static void stopImmediateLocations(Context context) {
        GmsLocationHelper gmsLocationHelper = GmsLocationHelper.getInstance(context);
        if (PlacerGmsAvailability.isGMSAvailable() && gmsLocationHelper != null) {
            gmsLocationHelper.unregisterImmediateLocations();
        }
        AospLocationHelper.getInstance(context).unregisterImmediateLocations();
    }

    /**
     * Sends a batch of stored monitors to the server: offline it waits for connectivity (online,
     * that wait is removed), without a token it logs in first. A success clears the batch and
     * goes on while monitors remain; a failure releases the batch, and renews the login when the
     * server says it is missing.
     */
    private void sendMonitorReport() {
        if (!PlatformUtils.isNetworkConnected(context)) {
            PlacerLogger.w("PlacerEngine: sendMonitorReport: no internet, waiting for connectivity");
            PlacerReceiver.registerForConnectivityChanges(context);
            return;
        }
        PlacerReceiver.unregisterForConnectivityChanges(context);

        PlatformUtils.prepForNetworking(context);
        if (!PlacerObjectRequest.hasAccessToken()) {
            PlacerLogger.d("PlacerEngine: sendMonitorReport: no access token, login and send");
            LoginScheduler.getInstance(context).login(true);
            return;
        }

        final MonitorStore monitorStore = SqliteMonitorStore.getInstance(context);
        final List<MonitorJsonEnvelope> monitors = monitorStore.getStoredMonitors(true, PlacerConstants.DEFAULT_LIMIT_AMOUNT_OF_TO_READ_FROM_DB_AT_ONCE);
        if (monitors == null) {
            PlacerLogger.d("PlacerEngine: sendMonitorReport: no monitors to report");
            return;
        }

        JSONArray monitorsJson = new JSONArray();
        for (MonitorJsonEnvelope monitor : monitors) {
            monitorsJson.put(monitor.toJson());
        }
        JSONObject report = new JSONObject();
        try {
            report.put("monitors", monitorsJson);
        } catch (JSONException e) {
            PlacerLogger.e("PlacerEngine: sendMonitorReport: exception - " + e.getMessage());
        }

        PlacerLogger.d("PlacerEngine: sendMonitorReport: reporting " + monitors.size() + " monitors");
        NetworkRequestQueueContainer.add(new PlacerObjectRequest(Request.Method.POST, Endpoints.MONITOR_REPORT, report, new BackgroundCallbacks() {
            @Override
            public void onSuccess(JSONObject result) {
                monitorStore.clearSet(monitors);
                PersistentData.setLastSuccessfulReportTimeToServer(context, System.currentTimeMillis());
                if (monitorStore.getNumOfStoredMonitors() > 0) {
                    PlacerReceiver.postWorkToExecutorByIntent(context, new Intent("com.talsanix.action.MONITOR_REPORT"));
                }
            }

            @Override
            public void onError(VolleyError error) {
                monitorStore.clearAllEarmarks();
                PlacerLogger.e(PlatformUtils.describeVolleyError("PlacerEngine: sendMonitorReport: onError:", error));
                if (error == null || error.networkResponse == null) {
                    return;
                }
                try {
                    ServerError serverError = new ServerError(new JSONObject(new String(error.networkResponse.data)));
                    if (serverError.getErrorCode() == Endpoints.SRV_ERR_CODE_USER_NOT_LOGGED_IN
                            || serverError.getErrorCode() == Endpoints.SRV_ERR_CODE_MISSING_ACCESS_TOKEN) {
                        LoginScheduler.scheduleLogin(context);
                    }
                } catch (Exception e) {
                    PlacerLogger.e("PlacerEngine: sendMonitorReport: onError: unable to parse - " + new String(error.networkResponse.data));
                }
            }
        }));
    }
}
