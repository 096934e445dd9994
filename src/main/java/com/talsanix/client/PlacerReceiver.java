/*
 * Receives broadcasts for the location SDK and hands them to PlacerEngine on one background
 * thread. onReceive first stores any app key, user id or user info carried in the intent and drops
 * the intent if no app key is stored. It then waits for the SDK configuration and, if the SDK is
 * enabled, queues the intent on the single-thread executor. There preProcessIntent rewrites some
 * actions, checks the stored SdkState and passes work to rerouteIntentToEngine, which throttles
 * passive location intents. The set of listened actions comes from PlacerConfiguration, a fixed
 * list and a JSON array kept in preferences, and every change to that array is followed by
 * registerForUpdates so the one static receiver instance is registered again with the new filter.
 */
package com.talsanix.client;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import com.talsanix.client.entities.SdkState;
import com.talsanix.core.Placer;
import com.talsanix.core.SdkConfigController;
import com.talsanix.core.SdkConfigControllerInitializer;
import com.talsanix.core.SdkProcess;
import com.talsanix.core.dao.AppKeyDao;
import com.talsanix.core.dao.SdkStateDao;
import com.talsanix.core.dao.UserDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Main entry point.<br/>
 * Receives monitored types.
 * 
 */
public class PlacerReceiver extends BroadcastReceiver {
    /**
     * Shared by both postWork methods: tasks run one at a time in submission order, so intents are
     * handled serially and off the thread that delivered the broadcast. The field is static and
     * not final, which is why the submit paths check it for null.
     */
    static ExecutorService sSingleThreadExecutor;
    static {
        sSingleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    /** The singleton. */
    private static PlacerReceiver receiver = null;

    /**
     * Gets the index of a String value in a {@link JSONArray}.
     *
     * @param arr the arr
     * @param val the val
     * @return the index of the value, -1 if it doesn't exist
     */
    private static int indexOfValue(JSONArray arr, String val) {
        // Stays -1 unless a match is found. With ["a","b"] and "b" the loop stops at i = 1 and
        // returns 1.
        int idx = -1;

        // Linear scan that stops at the first equal entry, so only the first index of a duplicated
        // value is reported.
        for(int i = 0; i < arr.length(); i++) {
            try {
                if(arr.getString(i).equals(val)) {
                    idx = i;
                    break;
                }
            } catch(JSONException e) {
                // An entry that cannot be read as a string is logged and skipped, and the scan
                // goes on with the next index.
                PlacerLogger.e("PlacerReceiver: getIndexOfValue: exception - " + e.getMessage());
            }
        }

        return idx;
    }

    /**
     * Creates the singleton if needed.
     *
     * @param context the context
     */
    public static void createReceiverIfNeeded(final Context context) {
        // The instance is created at most once and then reused, so the unregister and register
        // calls elsewhere always refer to the same receiver object.
        if(receiver == null) {
            receiver = new PlacerReceiver();
            PlacerLogger.d("PlacerReceiver: createReceiverIfNeeded: new instance created");
        }
    }

    /**
     * Schedule monitor report.
     *
     * @param context the context
     * @param delay the delay
     */
    public static void scheduleMonitorReport(final Context context, final long delay) {

        // The last attempt time, not the last success, decides whether a report is due.
        long lastTime = PersistentData.getLastTimeAttemptedToReportToServer(context);

        if(!SdkConfigController.getInstance().isMonitorReportDue(lastTime)) {
            PlacerLogger.w("PlacerReceiver: scheduleMonitorReport: skipping report because last time was " + lastTime);
            return;
        }
        // The attempt time is written before the wakeup is requested. If the request below throws,
        // later calls still see a fresh timestamp and are skipped until isMonitorReportDue allows
        // another attempt.
        PersistentData.setLastTimeAttemptedToReportToServer(context, System.currentTimeMillis());

        PlacerLogger.d("PlacerReceiver: scheduleMonitorReport: scheduling monitor report in - " + (delay/1000) + " seconds");
        try{
            // The delay is in milliseconds (it is logged divided by 1000 as seconds). The
            // MONITOR_REPORT action requested here is one of the fixed actions registerForUpdates
            // listens for.
            SmartTimer.getInstance(context).requestSingleWakeup("com.talsanix.action.MONITOR_REPORT", delay, DateUtils.HOUR_IN_MILLIS);
        }catch(Throwable e){
            // Throwable is caught, so a scheduling failure never reaches the caller; it is only
            // logged.
            PlacerLogger.e("PlacerReceiver: scheduleMonitorReport: failed to register wakeup - " + e.getMessage());
        }
    }

    /**
     * Post Runnable containing an Intent with a handler to preProcessIntent to single thread executor.
     * @param context
     * @param intent
     */
    public static void postWorkToExecutorByIntent(final Context context, final Intent intent){
        if(intent == null) {
            PlacerLogger.e("PlacerReceiver: postWorkToExecutorByIntent: intent is null");
            return;
        }
        PlacerLogger.d("PlacerReceiver: postWorkToExecutorByIntent: received action - " + intent.getAction());
        if(sSingleThreadExecutor == null) {
            PlacerLogger.e("PlacerReceiver: postWorkToExecutorByIntent: sSingleThreadExecutor is null");
            return;
        }

        // Only the application context is captured by the queued task, so the task does not keep
        // the caller's context alive while it waits in the queue.
        final Context appContext = context.getApplicationContext();

        postWorkToExecutorByRunnable(new Runnable() {

            @Override
            public void run() {
                // The Future returned by submit is thrown away, so an exception from
                // preProcessIntent would be lost unless it is logged here.
                try {
                   preProcessIntent(appContext, intent);
                } catch (Exception e) {
                    PlacerLogger.e("PlacerReceiver: postWorkToExecutorByIntent: exception - ", e);
                }
            }
        });
    }

    /**
     * Store actions to filter
     *
     * @param context the context
     * @param filterArr the content
     */
    public static void storeActionsFilter(Context context, JSONArray filterArr){
        // Replaces the whole stored array with the given one. getStoredActionsFilter and
        // registerForUpdates read it back from the same preference key.
        PersistentData.putPref(context, "PREF_NAME_RECEIVER_ACTIONS_FILTER_ARRAY", filterArr.toString());
    }

    /**
     * Handles incoming intents
     * @param intent
     * @param context
     * @param sdkConfigController
     */
    private static void handleIntentIfSdkEnabled(final Intent intent, final Context context, SdkConfigController sdkConfigController) {

        String message = "PlacerReceiver: onReceive: done";
        // The fixed string argument goes to the configuration controller. When it reports the SDK
        // as disabled, the intent is dropped and only logged.
        if(sdkConfigController.isSdkDisabled("4.0.1.0")){
            message = "PlacerReceiver: onReceive: Placer SDK is disabled, skipping intent " + intent;
        }
        else {
            // The intent is queued for the executor, not handled here, so the configuration
            // callback returns at once.
            PlacerReceiver.postWorkToExecutorByIntent(context, intent);
        }

        PlacerLogger.i(message);
    }

    /**
     * Add an action to filter
     *
     * @param actionToAdd the action to add
     * @param context the context
     */
    public static void addActionToFilter(String actionToAdd, Context context) {
        PlacerLogger.d("PlacerReceiver: addActionToFilter: actionToAdd - " + actionToAdd);

        // Read-modify-write of the stored array: the current list is loaded, extended if needed
        // and written back in full.
        JSONArray filterArr = getStoredActionsFilter(context);

        // Prevents duplicates, so adding the same action twice leaves one entry. The array is
        // still written back when nothing changed.
        if(indexOfValue(filterArr, actionToAdd) == -1) {
            filterArr.put(actionToAdd);
        }

        storeActionsFilter(context, filterArr);
    }

    /**
     * Submits a runnable directly to the executor service
     * @param runnable
     * @return
     */
    public static boolean postWorkToExecutorByRunnable(Runnable runnable) {

        // Returns true whenever both the runnable and the executor are non-null, even if submit
        // threw and was logged. Returns false only for the two null cases.
        if (runnable == null) {
            PlacerLogger.e("PlacerReceiver: postWorkToExecutorByRunnable: runnable is null");
        } else if (sSingleThreadExecutor == null) {
            PlacerLogger.e("PlacerReceiver: postWorkToExecutorByRunnable: sSingleThreadExecutor is null");
        } else {
            try {
                sSingleThreadExecutor.submit(runnable);
            } catch (Exception e) {
                PlacerLogger.e("PlacerReceiver: postWorkToExecutorByRunnable: exception ", e);
            }
            return true;
        }
        return false;
    }

    /**
     * Get actions stored in filter
     * @param context
     * @return
     */
    public static JSONArray getStoredActionsFilter(Context context){

        // The default result is an empty array, so callers get an empty array, never null, when
        // the preference is missing or holds text that does not parse.
        JSONArray filterArr = new JSONArray();

        String filter = PersistentData.getPrefString(context, "PREF_NAME_RECEIVER_ACTIONS_FILTER_ARRAY", null);
        if(filter != null){
            try {
                filterArr = new JSONArray(filter);
            } catch (JSONException e) {
                PlacerLogger.e("PlacerReceiver: getStoredActionsFilter: exception - " + e.getMessage());
            }
        }

        return filterArr;
    }

    /**
     * The method handling all received intents post initial filtration in onReceive
     *
     * @param intent the intent to handle
     * @param context the context
     */
    public static void preProcessIntent(Context context, Intent intent) {
        // action is a local copy. The rewrites below change both the intent and this copy, so
        // later branches and the engine see the new action.
        String action = intent.getAction();
        SdkStateDao dao;

        PlacerLogger.d("PlacerReceiver: preProcessIntent: action - " + action);

        // A register-user request is turned into ENABLE_PLACER, so it goes through the enable
        // branch further down: the state is set to ACTIVE and the intent is forwarded.
        if ("com.talsanix.action.INTENT_ACTION_REGISTER_USER_AT_SERVER".equals(action)) {
            PlacerLogger.d("PlacerReceiver: preProcessIntent: register user at server - override with action - com.talsanix.action.ENABLE_PLACER");
            intent.setAction("com.talsanix.action.ENABLE_PLACER");
            action = intent.getAction();
        }

        // A backup alarm becomes a plain TIMER_TRIGGER. It then falls into the final else branch
        // and is forwarded only while the state is ACTIVE.
        if ("com.talsanix.action.TIMER_TRIGGER_ALARM".equals(action)) {
            PlacerLogger.d("PlacerReceiver: preProcessIntent: back up alarm triggered");
            intent.setAction("com.talsanix.action.TIMER_TRIGGER");
            action = intent.getAction();
        }

        // On boot: ACTIVE forwards the intent; PAUSED is switched to ACTIVE and then forwarded;
        // any other state calls Placer.deactivate. Each check builds a new SdkStateDao and reads
        // the stored state again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            PlacerLogger.d("PlacerReceiver: preProcessIntent: calling getState (1)");

            if (new SdkStateDao(context, SdkProcess.PLACER).getState() == SdkState.ACTIVE) {
                rerouteIntentToEngine(context, intent);
            } else {
                PlacerLogger.d("PlacerReceiver: preProcessIntent: calling getState (2)");
                if (new SdkStateDao(context, SdkProcess.PLACER).getState() != SdkState.PAUSED) {
                    Placer.deactivate(context);
                } else {
                    dao = new SdkStateDao(context, SdkProcess.PLACER);
                    dao.setState(SdkState.ACTIVE);
                    rerouteIntentToEngine(context, intent);
                }
            }
        } else if (Intent.ACTION_USER_PRESENT.equals(action)
                || "android.location.PROVIDERS_CHANGED".equals(action)) {

            // reroute intent to engine
            PlacerLogger.d("PlacerReceiver: preProcessIntent: calling getState (3)");
            // Screen unlock and location-provider changes reach the engine only while the state is
            // ACTIVE. Otherwise they are dropped without a log.
            if (new SdkStateDao(context, SdkProcess.PLACER).getState() == SdkState.ACTIVE) {
                rerouteIntentToEngine(context, intent);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

            PlacerLogger.d("PlacerReceiver: preProcessIntent: calling getState (4)");
            // Both conditions must hold to go on: a network connection and an ACTIVE state. A
            // missing network or a non-ACTIVE state both take the "no internet" log path.
            if (!PlatformUtils.isNetworkConnected(context)
                    || new SdkStateDao(context, SdkProcess.PLACER).getState() != SdkState.ACTIVE) {
                // no internet
                PlacerLogger.i("PlacerReceiver: preProcessIntent: hasInternet - false");
            } else {
                // got internet
                PlacerLogger.i("PlacerReceiver: preProcessIntent: hasInternet - true");

                // forward self with a monitor report action
                intent = new Intent("com.talsanix.action.MONITOR_REPORT");
                // The original connectivity intent is replaced by a new MONITOR_REPORT intent with
                // no extras, so the engine receives a report request rather than the connectivity
                // change.
                rerouteIntentToEngine(context, intent);
            }
        } else if ("com.talsanix.action.ENABLE_PLACER".equals(action)) {
            PlacerLogger.i("PlacerReceiver: preProcessIntent: SdkState changed to ACTIVE");
            dao = new SdkStateDao(context, SdkProcess.PLACER);
            // The state is stored as ACTIVE before forwarding, so the engine already finds the SDK
            // active when it handles the intent.
            dao.setState(SdkState.ACTIVE);
            rerouteIntentToEngine(context, intent);
        } else if ("com.talsanix.action.MIGRATE_APP_KEY".equals(action)) {
            PlacerLogger.i("PlacerReceiver: preProcessIntent: SdkState changed to ACTIVE");

            // Running components are stopped first, then the state is set to ACTIVE and the intent
            // is forwarded, so the engine starts again with the intent's data. That intent can
            // carry the migration flag set in updateDataLayerWithIncomingDataPayload.
            PlacerEngine.deactivateActiveSDKComponents(context);

            dao = new SdkStateDao(context, SdkProcess.PLACER);
            dao.setState(SdkState.ACTIVE);
            rerouteIntentToEngine(context, intent);
        }
        else if("com.talsanix.action.DISABLE_PLACER".equals(action)){
            // Disabling does not check the current state and does not forward the intent to the
            // engine.
            PlacerEngine.deactivateSDK(context.getApplicationContext());
        }
        else {

            PlacerLogger.d("PlacerReceiver: preProcessIntent: calling getState (5)");
            // Every action not handled above, including the rewritten TIMER_TRIGGER and the GPS
            // location action, is forwarded only while the state is ACTIVE.
            if(new SdkStateDao(context, SdkProcess.PLACER).getState() != SdkState.ACTIVE) {
                PlacerLogger.e("PlacerEngine: preProcessIntent: Placer is disabled");
            } else {
                rerouteIntentToEngine(context, intent);
            }
        }

        PlacerLogger.d("PlacerReceiver: preProcessIntent: calling getState (6)");
        // Runs after the dispatch above, for every action. A GPS fix that arrives while the SDK is
        // not ACTIVE stops all GPS updates, so such fixes do not keep arriving.
        if("com.talsanix.action.LOCATION_CHANGE_OWN_GPS".equals(action)
                && new SdkStateDao(context, SdkProcess.PLACER).getState() != SdkState.ACTIVE) {
            PlacerLogger.e("PlacerReceiver: preProcessIntent: NOT ACTIVE, but gps location arrived");
            LocationTracker.stopAllGpsLocationUpdates(context.getApplicationContext());
        }
    }


    /**
     * Remove action from filter if exist
     * @param actionToRemove
     * @param context
     */
    public static void removeActionFromFilter(String actionToRemove, Context context){
        PlacerLogger.d("PlacerReceiver: removeActionFromFilter: actionToRemove - " + actionToRemove);

        JSONArray prevArr = getStoredActionsFilter(context);
        // Built from scratch: every entry equal to actionToRemove is left out, so duplicates are
        // removed as well. Entries that cannot be read as strings are logged and dropped.
        JSONArray alteredArr = new JSONArray();

        for(int i = 0; i < prevArr.length(); i++){

            try {
                String actionInArray = prevArr.getString(i);
                if(!actionToRemove.equals(actionInArray)){
                    alteredArr.put(actionInArray);
                }
            } catch (JSONException e) {
                PlacerLogger.e("PlacerReceiver: removeActionFromFilter: exception - " + e.getMessage());
            }
        }

        // Written back even when nothing was removed. The log that follows compares the two
        // lengths to show how many entries went.
        storeActionsFilter(context, alteredArr);

        PlacerLogger.d("PlacerReceiver: removeActionFromFilter: prevArr.length - " + prevArr.length() + ", alteredArr.length - " + alteredArr.length());
    }

    /**
     * Add bluetooth state changes to receiver filter
     *
     * @param context the context
     */
    public static void registerForBluetoothAdapterStateChanges(Context context) {
        PlacerLogger.d("PlacerReceiver: registerForBluetoothAdapterStateChanges: enter");

        if(context == null) {
            PlacerLogger.e("PlacerReceiver: registerForBluetoothAdapterStateChanges: context is null");
            return;
        }
        // The action is stored first, so that the filter rebuilt by registerForUpdates right after
        // includes it.
        addActionToFilter(BluetoothAdapter.ACTION_STATE_CHANGED, context);
        registerForUpdates(context);
    }

    /**
     * Pass to {@link PlacerEngine#handleIntent(Intent)}.<br/>
     * Passive location intents are skipped when they carry no location or arrive
     * within 30 seconds of the previous passive wakeup, unless the engine has not
     * woken up for more than 8 minutes.
     *
     * @param intent The intent to be rerouted.
     * @param context the context
     */
    private static void rerouteIntentToEngine(Context context, Intent intent) {

        boolean shouldRerouteIntent = true;
        String action = intent.getAction();
        // Defaults to 0 when never stored. The current time minus 0 is then far above 8 minutes,
        // so the first passive intent is always forwarded.
        long lastRegularTime = PersistentData.getPrefLong(context.getApplicationContext(), "last_engine_wakeup_ts", 0L);

        if ("com.talsanix.action.LOCATION_CHANGE_PASSIVE".equals(action)) {
            long lastPassiveTime = PersistentData.getPrefLong(context.getApplicationContext(), "last_passive_location_wakeup_ts", 0L);

            // 480000 ms is 8 minutes. If the engine last woke 10 minutes ago, the passive intent
            // is forwarded without looking at its location or the passive timestamp, and that
            // timestamp is left unchanged.
            if (System.currentTimeMillis() - lastRegularTime > 480000L) {
                PlacerLogger
                        .d("PlacerReceiver: rerouteIntentToEngine: passive: last wake up more than 8 minutes ago");
                shouldRerouteIntent = true;
            } else if(AospLocationHelper.extractLocations(intent) == null){
                PlacerLogger
                        .d("PlacerReceiver: rerouteIntentToEngine: passive: null location");
                shouldRerouteIntent = false;
            } else {
                // Limit passive updates to one per 30 seconds.
                if (System.currentTimeMillis() - lastPassiveTime > PlacerConstants.TIME_MILLIS_PASSIVE_PROVIDER_SKIP_THRESHOLD) {
                    PersistentData.putPref(context.getApplicationContext(),
                            "last_passive_location_wakeup_ts", System.currentTimeMillis());
                } else {
                    shouldRerouteIntent = false;
                    PlacerLogger
                            .d("PlacerReceiver: rerouteIntentToEngine: skipping passive location, last passive location wakeup at - "
                                    + PlatformUtils.formatTimestamp(lastPassiveTime));
                }
            }

        }

        // A screen unlock after more than one hour without an engine wakeup is logged at error
        // level with the gap in milliseconds. Only the passive branch ever clears
        // shouldRerouteIntent.
        if (Intent.ACTION_USER_PRESENT.equals(action)) {
            long timeDiff = System.currentTimeMillis() - lastRegularTime;
            if (timeDiff > PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR) {
                shouldRerouteIntent = true;
                PlacerLogger
                        .e("PlacerReceiver: rerouteIntentToEngine: PlacerEngine will start due to long period without a wakeup. timeDiff - "
                                + timeDiff);
            }
        }

        if (shouldRerouteIntent) {
            try {
                // getInstance may return null, which is logged and skipped. Any Throwable from the
                // engine is caught, so it never escapes into the executor task.
                PlacerEngine engine = PlacerEngine.getInstance(context);
                if (engine == null) {
                    PlacerLogger.e("PlacerReceiver: rerouteIntentToEngine: placerEngine is null");
                } else {
                    engine.handleIntent(intent);
                }
            } catch (Throwable t) {
                PlacerLogger.e("PlacerReceiver: rerouteIntentToEngine: exception - ", t);
            }
        } else {
            PlacerLogger.d("PlacerReceiver: rerouteIntentToEngine: skipping action - " + intent.getAction());
        }
    }

    /**
     * Register for connectivity updates with Placer Receiver.
     *
     * @param context the context
     */
    public static void registerForConnectivityChanges(Context context) {
        PlacerLogger.d("PlacerReceiver: registerForConnectivityChanges: enter");

        if(context == null) {
            PlacerLogger.e("PlacerReceiver: registerForConnectivityChanges: context is null");
            return;
        }
        // The same pattern as the Bluetooth registration: the action is stored first, then the
        // receiver is registered again with the rebuilt filter.
        addActionToFilter(ConnectivityManager.CONNECTIVITY_ACTION, context);
        registerForUpdates(context);
    }

    /**
     * Updates the engine with the updated appKey/user
     * @param context
     * @param intent
     */
    private void updateDataLayerWithIncomingDataPayload(Context context, Intent intent) {

        // Runs synchronously in onReceive before the app key check there, so an intent carrying an
        // app key can supply the very key that check needs.
        if(intent.getExtras() == null)
            return;

        AppKeyDao appkeyDao = new AppKeyDao(context.getApplicationContext(), SdkProcess.PLACER);
        String incomingAppKey = intent.getStringExtra("com.talsanix.data.APP_KEY");
        String storedAppKey = appkeyDao.getAppKey();

        PlacerLogger.d("PlacerReceiver: updateDataLayerWithIncomingDataPayload: incomingAppKey=" + incomingAppKey +", storedAppKey=" + storedAppKey);

        if(!StringUtils.isBlank(incomingAppKey)){
            // The flag is computed before the new key is saved, so the comparison uses the old
            // value. A stored key of null also counts as different and gives true. The flag
            // travels with the intent to the engine.
            intent.putExtra("com.talsanix.data.APP_KEY_NEEDS_MIGRATION", !incomingAppKey.equals(storedAppKey));
            // A blank incoming key is ignored, so an existing stored key is never cleared by a
            // broadcast.
            appkeyDao.setAppKey(incomingAppKey);
        }

        String incomingUserId = intent.getStringExtra("com.talsanix.data.USER_ID");

        PlacerLogger.d("PlacerReceiver: updateDataLayerWithIncomingDataPayload: incomingUserId=" + incomingUserId);

        if(!StringUtils.isBlank(incomingUserId)){
            // As with the app key, a blank user id leaves the stored one unchanged.
            new UserDao(context, SdkProcess.PLACER).setUserId(incomingUserId);
        }

        String extraUserInfo = intent.getStringExtra("com.talsanix.data.USER_INFO");

        PlacerLogger.d("PlacerReceiver: updateDataLayerWithIncomingDataPayload: extraUserInfo=" + extraUserInfo);

        if(!StringUtils.isBlank(extraUserInfo)){
            Map<String, String> userInfo = UserDao.parseUserInfoString(extraUserInfo);
            // When the user info string does not parse (null result), nothing is stored and
            // earlier user info is kept.
            if(userInfo != null) {
                new UserDao(context, SdkProcess.PLACER).setUserInfo(userInfo);
            }
        }
    }

    /**
     * Register to updates using the {@link PlacerReceiver}.
     *
     * @param context the context
     */
    public static void registerForUpdates(final Context context) {

        // The filter is built in full on each call from three sources: the configured monitor
        // actions, the fixed SDK actions below and the actions kept in preferences.
        PlacerConfiguration configuration = PlacerConfiguration.getInstance();
        IntentFilter filter = new IntentFilter();

        // Add actions to monitor based on configuration
        if(configuration.getMonitorActions() != null){
            for (String action : configuration.getMonitorActions()) {
                filter.addAction(action);
            }
        }

        filter.addAction("com.talsanix.action.LOCATION_IMMEDIATE");
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);

        // power connected
        filter.addAction(Intent.ACTION_POWER_CONNECTED);

        filter.addAction("com.talsanix.action.TIMER_TRIGGER");

        // Backup alarms
        filter.addAction("com.talsanix.action.TIMER_TRIGGER_ALARM");

        filter.addAction("com.talsanix.action.ENABLE_PLACER");

        filter.addAction("com.talsanix.action.MIGRATE_APP_KEY");

        filter.addAction("com.talsanix.action.INTENT_ACTION_REGISTER_USER_AT_SERVER");
        filter.addAction("com.talsanix.action.LOGIN");
        filter.addAction("com.talsanix.action.DISABLE_PLACER");
        filter.addAction("com.talsanix.action.LOGGER_UPLOAD_FILES");

        filter.addAction("com.talsanix.action.MONITOR_REPORT");

        // add action that were added to filter
        JSONArray filterArr = getStoredActionsFilter(context);
        // The stored array is never null, so this loop adds nothing when the preference is empty
        // or unparsable.
        if(filterArr != null && filterArr.length() > 0) {
            for(int i = 0; i < filterArr.length(); i++) {
                String action = null;
                try {
                    action = filterArr.getString(i);
                    // An entry that cannot be read is logged and skipped, and the remaining stored
                    // actions are still added.
                    filter.addAction(action);
                } catch (JSONException e) {
                    PlacerLogger.e("PlacerReceiver: registerForUpdates: json exception - " + e.getMessage());
                }
            }
        }

        // The list of actions is built only when logging is on, so this work is skipped otherwise.
        if(PlacerLogger.isOn()) {
            Iterator<String> actions = filter.actionsIterator();
            List<String> actionList = new ArrayList<String>();

            while(actions.hasNext()) {
                actionList.add(actions.next());
            }

            PlacerLogger.d("PlacerReceiver: registerForUpdates: filter - " + actionList);
        }

        // create the singleton
        createReceiverIfNeeded(context);

        // the earlier registration goes, so the receiver listens with this filter alone
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            // On the first call the receiver was never registered and the unregister call throws.
            // That expected case is logged only at debug level.
            PlacerLogger.d("PlacerReceiver: registerForUpdates: not registered before");
        }

        try {
            // Android 13 and later take the not-exported flag directly. Older versions go through
            // ContextCompat with the same flag. Either way the receiver takes broadcasts from this
            // app and from the system, not from other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // below API 33 the receiver is kept to this app by a signature permission
                ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception e) {
            // A failed registration is only logged, so the receiver can stay unregistered until
            // the next call.
            PlacerLogger.e("PlacerReceiver: registerForUpdates: exception - " + e.getMessage());
        }
    }
    
    /**
     * Request locations - precise locations or network locations to be sent to this receiver.
     * @param context
     */
    public static void requestLocations(Context context) {
    	PlacerLogger.d("PlacerReceiver: requestLocations");
    	
        if(context == null) {
            PlacerLogger.e("PlacerReceiver: "
                    + "requestLocations: error - null context, aborting.");
            return;
        }
        
        GmsLocationHelper gmsLocationHelper = GmsLocationHelper.getInstance(context);
        
        // Google Play services is used only when it is available and its helper exists. Otherwise
        // the platform location manager helper is used, and only one of the two ever gets the
        // requests.
        if(PlacerGmsAvailability.isGMSAvailable() && gmsLocationHelper != null) {
            // Both paths ask for network-based updates (batched on the Play services side) plus
            // passive updates, which reach rerouteIntentToEngine as passive location intents.
            gmsLocationHelper.requestBatchedNetworkLocationUpdates();
            gmsLocationHelper.requestPassiveLocationUpdates();
        } 
        else {

        	AospLocationHelper aospLocationHelper = AospLocationHelper.getInstance(context);
        	
            if(aospLocationHelper != null) {
                aospLocationHelper.requestNetworkLocationUpdates();
                aospLocationHelper.requestPassiveLocationUpdates();
            }
        }
    }

    /**
     * Unregister all all location updates.
     *
     * @param context the context
     */
    public static void unregisterAllLocationUpdates(Context context) {

        if (context == null) {
            PlacerLogger.e("PlacerReceiver: unregisterAllLocationUpdates: context null");
            return;
        }

        // The Play services updates are removed only when that service and its helper are present.
        if(PlacerGmsAvailability.isGMSAvailable() && GmsLocationHelper.getInstance(context.getApplicationContext()) != null) {
            GmsLocationHelper.getInstance(context.getApplicationContext()).unregisterAllLocationsUpdates();
        } 
        
        // Platform updates are stopped in every case, so whichever provider requestLocations used
        // is cleared.
        AospLocationHelper.getInstance(context).stopAllUpdates();
    }

    /**
     * Unregister for connectivity changes.
     *
     * @param context the context
     */
    public static void unregisterForConnectivityChanges(Context context) {
        PlacerLogger.d("PlacerReceiver: unregisterForConnectivityChanges: enter");

        if(context == null) {
            PlacerLogger.e("PlacerReceiver: unregisterConnectivityChanges: context is null");
            return;
        }

        // The action is removed first, so the registration that follows drops it from the live
        // filter.
        removeActionFromFilter(ConnectivityManager.CONNECTIVITY_ACTION, context);
        registerForUpdates(context);
    }

    /**
     * Unregister for BluetoothAdapter changes.
     *
     * @param context the context
     */
    public static void unregisterForBluetoothAdapterStateChanges(Context context) {
        PlacerLogger.d("PlacerReceiver: unregisterForBluetoothAdapterStateChanges: enter");

        if(context == null) {
            PlacerLogger.e("PlacerReceiver: unregisterForBluetoothAdapterStateChanges: context is null");
            return;
        }

        // As above for Bluetooth: the stored entry goes first, then the receiver is registered
        // again without it.
        removeActionFromFilter(BluetoothAdapter.ACTION_STATE_CHANGED, context);
        registerForUpdates(context);
    }

    /**
     * Unregister all.
     *
     * @param context the context
     */
    public static void unregisterUpdates(Context context) {

        // Location updates are stopped before the receiver is removed. The stored action array and
        // the receiver instance are kept, so a later registerForUpdates restores the same filter.
        unregisterAllLocationUpdates(context);
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ex) {
                PlacerLogger.e("PlacerReceiver: unregisterUpdates: Unable to unregister existing receiver, exception - "
                        + ex.getMessage());
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
        * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Intents without an action are ignored before any payload is stored.
        if(intent == null || intent.getAction() == null) {
            PlacerLogger.w("PlacerReceiver: onReceive: got intent with no action");
            return;
        }

        PlacerLogger.d("PlacerReceiver: onReceive: New Intent: " + intent);
        PlacerLogger.d("PlacerReceiver: onReceive: New Intent's extras: " + intent.getExtras());

        // Updates engine with incoming data payload
        final Context appContext = context.getApplicationContext();
        // Saves the payload synchronously, before the app key is read below, so an app key carried
        // by this intent already counts for the check.
        updateDataLayerWithIncomingDataPayload(appContext, intent);

        // With no stored or incoming app key the intent is dropped before any configuration work,
        // because initializing the configuration needs the key.
        String appKey = new AppKeyDao(appContext, SdkProcess.PLACER).getAppKey();

        // if appKey is blank
        if(StringUtils.isBlank(appKey)) {
            PlacerLogger.e("PlacerReceiver: onReceive: appKey is null");
            return;
        }

        // Get current SDK configuration
        SdkConfigControllerInitializer.InitializationCallback handleIntentCallback =
                (sdkConfigController)-> handleIntentIfSdkEnabled(intent, context, sdkConfigController);

        // When the configuration is ready, the callback runs at once on the delivering thread.
        if(SdkConfigControllerInitializer.isInitialized()){
           handleIntentCallback.onInitialized(SdkConfigController.getInstance());
        }
        else {
            // Otherwise a new initializer gets the app key and the callback, and that initializer
            // decides when handleIntentIfSdkEnabled runs. The callback uses the original context,
            // which postWorkToExecutorByIntent reduces to the application context.
            SdkConfigControllerInitializer initializer = new SdkConfigControllerInitializer(context);
            initializer.initialize(appKey, handleIntentCallback);
        }
    }
}
