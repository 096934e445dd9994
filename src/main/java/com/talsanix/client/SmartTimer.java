/*
 * Schedules one-shot wakeups that deliver named actions either as JobScheduler jobs run by
 * PlacerScheduler or as AlarmManager alarms broadcast to PlacerReceiver. Each action string is
 * tied to a fixed integer in a static two-way map, and that integer serves both as job id and as
 * PendingIntent request code, so one number can schedule, look up and cancel work on either path.
 * shouldUseJobScheduler picks the path for each request: four listed actions, pre-Lollipop devices
 * and jobs whose stored failure count has reached the configured limit all go to alarms. Failure
 * counts live in SdkPreferences per job id; they grow when the scheduler rejects a job and are
 * cleared on success or after an alarm fallback. The single instance comes from getInstance, and
 * release cancels everything and drops it.
 */
package com.talsanix.client;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.talsanix.core.SdkConfigController;
import com.talsanix.core.SdkPreferences;
import com.talsanix.support.AndroidProcessInfoProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartTimer {
    /**
     * Fetched in the constructor but may stay null if that fails; scheduleAlarm and
     * cancelAllAlarms fetch it again before use.
     */
    private AlarmManager alarmManager;
    private Context context;
    /**
     * Shared instance built lazily by getInstance and cleared by release, so the next getInstance
     * call builds a new one.
     */
    private static SmartTimer instance = null;
    /**
     * Static and shared by all instances; filled once by initActionJobIds and kept across release,
     * so job ids stay stable for the life of the process.
     */
    private static BiMap<String, Integer> actionJobIds;
    /**
     * Actions listed here get a network constraint and a wider deadline when scheduled as jobs;
     * membership is an exact string match in doesActionRequireNetwork.
     */
    private static List<String> networkActions = new ArrayList<String>(
            Arrays.asList(
                    "com.talsanix.action.MONITOR_REPORT",
                    "com.talsanix.action.ENABLE_PLACER",
                    "com.talsanix.action.INTENT_ACTION_REGISTER_USER_AT_SERVER",
                    "com.talsanix.action.LOGIN",
                    "com.talsanix.action.LOGIN_AND_SEND",
                    "com.talsanix.action.USER_UPDATE",
                    "com.talsanix.action.LOCATION_REPORT",
                    "com.talsanix.action.SEND_USER_UPDATE",
                    "com.talsanix.action.FETCH_BEACONS_FROM_SERVER",
                    "com.talsanix.action.FETCH_GEOFENCES_FROM_SERVER",
                    "com.talsanix.action.LOGGER_UPLOAD_FILES"));

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private JobScheduler jobScheduler;

    private SmartTimer(Context c) {
        if (actionJobIds == null) {
            // Filled before anything else so that every scheduling and cancel path can resolve
            // action ids.
            initActionJobIds();
        }

        // Init alarm manager
        try {
            alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        } catch (Exception e) {
            PlacerLogger.e("SmartTimer: failed to acquire ALARM_SERVICE. exception - " + e.getMessage());
        }

        context = c;

        // If API >= 21 - init job scheduler
        if (!PlatformUtils.isPreLollipop()) {
            // JobScheduler exists only from API 21, so older devices leave jobScheduler null and
            // rely on alarms alone.
            initJobScheduler(c);
        }
    }

    /**********************************************************************************************/
    /*          private methods                                                                   */
    /**********************************************************************************************/
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void ensureJobScheduler() {
        // Without a context no system service can be fetched; the exception thrown here is caught
        // by scheduleJob, which logs it and schedules nothing.
        if (context == null) {
            PlacerLogger.e("SmartTimer: initJobScheduler: context was null");
            throw new IllegalArgumentException("Smart Timer initJobScheduler: context was null");
        }

        if (jobScheduler == null) {
            // Retries the lookup in case it failed or was skipped in the constructor; if it fails
            // again, jobScheduler stays null.
            initJobScheduler(context);
        }
    }

    /**
     * Create a PendingIntent for a broadcast for Placer's BroadcastReceiver
     *
     * @param requestCode PendingIntent request code, not WakeUp Job id, Job id is set in JobInfo
     * @param action The Intent received by Application BroadcastReceiver with this action
     * @return the broadcast PendingIntent
     */
    private PendingIntent
    getPendingIntent(int requestCode, String action) {
        // The intent names the receiver class explicitly and is limited to this package, so only
        // this app's PlacerReceiver gets the broadcast.
        Intent intent = new Intent(context, PlacerReceiver.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and action, and setting an
        // alarm with an equal PendingIntent replaces the earlier one, which is also what lets
        // cancelAllAlarms rebuild it to cancel.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     *
     * This method is similar to method getPendingIntent but supports additional
     * parameters to be sent to the receiver
     *
     * @param requestCode PendingIntent request code
     * @param action the Intent action
     * @param intentExtraData extras to attach; blank keys or values are skipped
     *
     * @return new Pending Intent
     */
    private PendingIntent
    getPendingIntentWithExtras(int requestCode, String action, Map<String, String> intentExtraData) {
        Intent intent = new Intent(context, PlacerReceiver.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());

        // attach optional parameters
        for (Map.Entry<String, String> entry : intentExtraData.entrySet()) {
            // An entry is kept only if both its key and its value pass isBlank, so the text
            // "null", empty text and whitespace are all dropped; for example, the entry ("id", "
            // null ") is skipped.
            if (!StringUtils.isBlank(entry.getKey()) && !StringUtils.isBlank(entry.getValue())) {
                PlacerLogger.d("SmartTimer: getPendingIntentBroadcastWithExtraData: add entry: " + entry);
                intent.putExtra(entry.getKey(), entry.getValue());
            } else {
                PlacerLogger.d("SmartTimer: getPendingIntentBroadcastWithExtraData: entry: " + entry + " is invalid, ignore");
            }
        }

        PlacerLogger.d("SmartTimer: getPendingIntentBroadcastWithExtraData: intent " + intent.getExtras());

        // Same request code and action as getPendingIntent, so FLAG_UPDATE_CURRENT overwrites the
        // extras of an existing matching PendingIntent instead of creating a second one.
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * @param jobInfoBuilderId Job id to set in JobInfo
     * @param netReq           Require connection to network
     * @return JobInfo builder with job id jobInfoBuilderId.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private JobInfo.Builder newJobBuilder(int jobInfoBuilderId, boolean netReq) {
        ensureJobScheduler();

        // Jobs run in the PlacerScheduler service, which receives the job id and maps it back to
        // an action via getActionByJobId.
        JobInfo.Builder builder = new JobInfo.Builder(jobInfoBuilderId, new
                ComponentName(context, PlacerScheduler.class));
        if (netReq) {
            // Applied only to actions in networkActions; any connection type satisfies the job.
            builder = builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        builder.setPersisted(true); //! keep jobs across reboots
        return builder;
    }

    public static SmartTimer getInstance(Context c) {
        if (instance == null) {
            instance = new SmartTimer(c);
        }
        return instance;
    }

    /**
     * Cancel all running alarms
     */
    private void cancelAllAlarms() {
        // Retries the lookup in case the constructor failed to get the service.
        if (alarmManager == null) alarmManager = (AlarmManager) context.getSystemService(Context
                .ALARM_SERVICE);
        if (alarmManager == null) {
            PlacerLogger.e("SmartTimer: cancelAllAlarms: mManager is null");
            return;
        }
        if (actionJobIds == null) {
            initActionJobIds();
        }
        if (actionJobIds == null) {
            PlacerLogger.e("SmartTimer: cancelAllAlarms: MAP_ACTION_TO_JOB_ID is null");
            return;
        }
        // Iterates the forward map, so each action is cancelled under the id it currently maps to.
        Map<String, Integer> map = actionJobIds.asMap();
        if (map == null) {
            return;
        }
        Collection<Integer> ids = map.values();

        for (Integer requestCode : ids) {
            try {
                // Rebuilds a PendingIntent equal to the one used when scheduling (same request
                // code and action) so the alarm manager matches and cancels it; ids with no alarm
                // pending are cancelled harmlessly.
                PendingIntent pi = getPendingIntent(
                        requestCode,
                        getActionByJobId(requestCode));
                alarmManager.cancel(pi);
                PlacerLogger.d("SmartTimer: cancelAllAlarms: cancelled - " + requestCode);
            } catch (Exception e) {
                PlacerLogger.e("SmartTimer: cancelAllAlarms: exception - ", e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob(int jobId, long from, long windowSize, boolean requiresNet) {
        PlacerLogger.d("SmartTimer: scheduleJob: jobId - " + jobId + ", fromNowMillis - " + from
                + ", windowMillis - " + windowSize + ", networkRequired - " + requiresNet);

        try {
            JobInfo.Builder builder = newJobBuilder(jobId, requiresNet);
            // The minimum latency is the delay before the job may run; the deadline below is
            // measured from now as well, so it is from plus the window.
            JobInfo.Builder builderWithLatency = builder.setMinimumLatency(from);

            long bigWindowForNetwork;
            // For example, from = 60000 and windowSize = 0 gives a deadline of 60000, so the job
            // runs right at the one-minute mark.
            if (!requiresNet) {
                bigWindowForNetwork = from + (windowSize);
            } else {
                // Network jobs get at least TIME_MILLIS_NETWORKING_WINDOW of leeway so the system
                // has time to find a connection before the deadline forces the run.
                bigWindowForNetwork = Math.max(windowSize, PlacerConstants.TIME_MILLIS_NETWORKING_WINDOW);
                PlacerLogger.d("SmartTimer: scheduleJob: jobId - " + jobId + ", windowMillis - " + windowSize
                        + ", bigWindowForNetwork - " + bigWindowForNetwork);
                bigWindowForNetwork = from + bigWindowForNetwork;
            }

            JobInfo.Builder builderWithWindow = builderWithLatency.setOverrideDeadline(bigWindowForNetwork);

            // Any exception from building or scheduling lands in the catch below, so callers never
            // see a scheduling error.
            scheduleJobInfo(builderWithWindow);
        } catch (Exception e) {
            PlacerLogger.e("SmartTimer: scheduleJob: exception - " + e.getMessage());
        }

        PlacerLogger.d("SmartTimer: scheduleJob: scheduled to be executed - " +
                "jobId - " + jobId +
                ", from - " + PlatformUtils.formatTimestamp(System.currentTimeMillis() + from) +
                ", upto - " + PlatformUtils.formatTimestamp(System.currentTimeMillis() + from + windowSize) +
                ", networkRequired - " + requiresNet);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private synchronized void scheduleJobInfo(JobInfo.Builder builder) {
        JobInfo info = builder.build();
        // Scheduling with an id that already exists replaces the earlier job with that id.
        int res = jobScheduler.schedule(info);
        if (res == JobScheduler.RESULT_FAILURE) {
            // Counted failures make shouldUseJobScheduler fall back to alarms once the configured
            // limit is reached.
            incrementJobFailCount(info.getId());
            PlacerLogger.e("SmartTimer: scheduleJob: failed to schedule " + info);
        } else if (res == JobScheduler.RESULT_SUCCESS) {
            // A successful schedule clears the counter, so only consecutive failures add up to the
            // limit.
            resetJobFailCountForJobId(info.getId());
        }
    }

    /**
     * Schedule action to action name
     *
     * @param action the action to fire after the given timeout
     * @param when   in ms
     */
    private void scheduleActionAfter(String action, long when) {
        // A zero window makes the deadline equal the delay for actions without a network need.
        scheduleJobWithAction(action, when, 0L);
    }

    /**
     * Schedule action to action name
     *
     * @param action         the action to fire after the given timeout
     * @param fromNowMillis  in ms
     * @param windowInMillis in ms
     */
    private void scheduleJobWithAction(String action, long fromNowMillis, long windowInMillis) {
        PlacerLogger.d("SmartTimer: scheduleJobWithAction: action - " + action);

        // Actions without an id are only logged and never scheduled.
        if (actionJobIds.containsKey(action)) {
            boolean requiresNet = doesActionRequireNetwork(action);
            int jobId = actionJobIds.get(action);
            scheduleJob(jobId, fromNowMillis, windowInMillis, requiresNet);
        } else {
            PlacerLogger.e("SmartTimer: scheduleJobWithAction: action - " + action + ", not in MAP_ACTION_TO_JOB_ID");
        }
    }

    /**
     * @param jobId jobId to resolve action name
     * @return the name of an action if exists or NULL
     */
    public static String getActionByJobId(int jobId) {
        if (actionJobIds == null) {
            initActionJobIds();
        }

        String actionName = null;
        if (actionJobIds != null) {
            try {
                // The reverse map also keeps ids replaced in the forward map, so 91453712 still
                // resolves to the timer trigger action.
                actionName = actionJobIds.getKeyForValue(jobId);
            } catch (Exception e) {
                PlacerLogger.e("SmartTimer: getActionByJobId: exception - " + e.getMessage());
            }
        } else {
            PlacerLogger.e("SmartTimer: getActionByJobId: MAP_ACTION_TO_JOB_ID is null");
        }

        return actionName;
    }

    public static void scheduleLogUpload(Context context) {
        AndroidProcessInfoProvider p = AndroidProcessInfoProvider.newInstance(context);
        if (p == null) {
            return;
        }
        // Only the background process queues the upload; other processes return without scheduling
        // anything.
        if (p.isBackgroundProcess()) {
            SmartTimer smartTimer = SmartTimer.getInstance(context);
            // Zero delay with a one-hour window; as a network action, the job also waits for
            // connectivity and gets at least the networking window.
            smartTimer.requestSingleWakeup(
                    "com.talsanix.action.LOGGER_UPLOAD_FILES",
                    0L,
                    PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR);
        }
    }

    public static boolean doesActionRequireNetwork(String action) {
        if (!TextUtils.isEmpty(action)) {
            boolean res = networkActions.contains(action);
            PlacerLogger.d("SmartTimer: doesActionRequireNetwork: action - " + action + ", ret - " + res);
            return res;
        }
        PlacerLogger.e("SmartTimer: doesActionRequireNetwork: action is null or empty");
        // Empty or null actions are treated as needing no network.
        return false;
    }

    private static String failCountKey(int jobId) {
        // Key format for the failure counter; job id 91453707 gives
        // "failed_count_job_id_91453707".
        return "failed_count_job_id_" + jobId;
    }

    private static void initActionJobIds() {
        actionJobIds = new BiMap<String, Integer>();
        // The second put for the same action replaces this value in the forward map, so the action
        // schedules under 91453701 while the reverse map still resolves both ids to it.
        actionJobIds.put("com.talsanix.action.TIMER_TRIGGER", 91453712);
        actionJobIds.put("com.talsanix.action.TIMER_TRIGGER", 91453701);
        actionJobIds.put("com.talsanix.action.MONITOR_REPORT", 91453702);
        actionJobIds.put("com.talsanix.action.USER_UPDATE", 91453710);
        actionJobIds.put("com.talsanix.action.SEND_USER_UPDATE", 91453711);
        actionJobIds.put("com.talsanix.action.CANCEL_GPS", 91453703);
        actionJobIds.put("com.talsanix.action.START_INTERACTIVE", 91453704);
        actionJobIds.put("com.talsanix.action.STOP_INTERACTIVE", 91453705);
        actionJobIds.put("com.talsanix.action.CANCEL_INTERACTIVE", 91453706);
        actionJobIds.put("com.talsanix.action.LOGIN", 91453707);
        actionJobIds.put("com.talsanix.action.MIGRATE_APP_KEY", 91453717);
        actionJobIds.put("com.talsanix.action.INTENT_ACTION_REGISTER_USER_AT_SERVER", 91453718);
        actionJobIds.put("com.talsanix.action.ENABLE_PLACER", 91453708);
        actionJobIds.put("com.talsanix.action.DISABLE_PLACER", 91453709);
        actionJobIds.put("com.talsanix.action.STOP_BLE_SCAN", 91453713);
        actionJobIds.put("com.talsanix.action.FETCH_BEACONS_FROM_SERVER", 91453714);
        actionJobIds.put("com.talsanix.action.FETCH_GEOFENCES_FROM_SERVER", 91453716);
        actionJobIds.put("com.talsanix.action.LOGGER_UPLOAD_FILES", 91453715);
    }

    public static void release() {
        // Cancel all alarms and jobs
        if (instance != null) {
            // Cancels jobs and alarms before the instance is dropped so no wakeup outlives it.
            instance.cancelAllWakeups();
        }
        instance = null;
    }

    /**
     * Cancel JobScheduler job based on jobId
     *
     * @param jobId the job to cancel
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void cancelJobById(int jobId) {
        PlacerLogger.d("SmartTimer: cancelJobById: jobId - " + jobId);
        // Null before Lollipop or when the lookup failed, in which case nothing is cancelled.
        if (jobScheduler != null) {
            jobScheduler.cancel(jobId);
        } else {
            PlacerLogger.e("SmartTimer: cancelJobById: mJobScheduler is null");
        }
    }

    public void scheduleLoginRenewal(final Long when) {
        // Alarm login stuff
        if (shouldUseJobScheduler("com.talsanix.action.LOGIN")) {
            // Uses a zero window, so a non-network job's deadline is the same as its delay.
            scheduleActionAfter("com.talsanix.action.LOGIN", when);
        } else {
            // Alarm fallback with a 21600000 ms (six hour) window; request code 91453707 equals
            // the mapped id for the login action, so cancelAllAlarms can rebuild and cancel it.
            scheduleAlarm(
                    when,
                    21600000L,
                    getPendingIntent(91453707, "com.talsanix.action.LOGIN"));

            if (didReachMaxFailCountForAction("com.talsanix.action.LOGIN")) {
                // Clearing the counter after falling back lets the next request try JobScheduler
                // again.
                resetJobFailCountForAction("com.talsanix.action.LOGIN");
            }
        }

        PlacerLogger.d("SmartTimer: createTokenRenewRequest: Login alarm window starts at - "
                + PlatformUtils.formatTimestamp(System.currentTimeMillis() + when));
    }

    public void scheduleAlarm(Long when, Long window, PendingIntent pi) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        if (alarmManager == null) {
            PlacerLogger.e("SmartTimer: scheduleAlarm: mManager is null");
            return;
        }

        // Elapsed real time keeps counting in deep sleep and is unaffected by wall-clock changes;
        // for example, when = 5000 fires about five seconds from now.
        long triggerAt = SystemClock.elapsedRealtime() + when;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setWindow only exists from KitKat; it lets the system deliver the alarm anywhere in
            // the window and wakes the device.
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, window, pi);
        }

        PlacerLogger.d("SmartTimer: scheduleSingleAlarm: window starts at - "
                + PlatformUtils.formatTimestamp(System.currentTimeMillis() + when));
    }

    /**
     * @param jobName - a job name to resolve ID and Cancel the wake up
     */
    public void cancelJobByAction(String jobName) {
        PlacerLogger.d("SmartTimer: cancelJobByActionName: action - " + jobName);
        if (jobName == null) return;

        try {
            // Unboxing a null id for an unmapped name throws; the catch below only logs it.
            int id = actionJobIds.get(jobName);
            cancelJobById(id);
        } catch (Exception e) {
            PlacerLogger.d("SmartTimer: cancelJobByActionName: exception - " + e);
        }
    }

    public void requestSingleWakeup(String action, long msFromNow, long windowInMillis) {
        PlacerLogger.d("SmartTimer: requestSingleWakeup: action - " + action + ", msFromNow - " + msFromNow);

        if (shouldUseJobScheduler(action)) {
            scheduleJobWithAction(action, msFromNow, windowInMillis);
        } else {
            // action must be in actionJobIds here, since the null from an unmapped action cannot
            // be unboxed to int.
            int jobId = actionJobIds.get(action);
            // The mapped id is used as the request code so that cancelAllAlarms finds this alarm.
            scheduleAlarm(msFromNow, windowInMillis, getPendingIntent(jobId, action));

            // Clearing the counter after falling back lets the next request try JobScheduler
            // again.
            if (didReachMaxFailCountForAction(action)) {
                resetJobFailCountForAction(action);
            }
        }
    }

    /**
     *
     * Request a single wake up that occurs after time has passed.
     * When an alarm is used, its PendingIntent also carries
     * parameters to be sent to a receiver
     *
     * @param action the action to fire
     * @param intentExtraData extras for the alarm's intent
     * @param delay in ms
     * @param window in ms
     */
    public void requestSingleWakeupWithExtras(
            String action,
            Map<String, String> intentExtraData,
            long delay,
            long window) {
        PlacerLogger.d("SmartTimer: requestSingleWakeup: action - " + action
                + ", intentExtraData - " + intentExtraData
                + ", msFromNow - " + delay);

        if (shouldUseJobScheduler(action)) {
            // On the job path the extras are not used; only the alarm path carries them.
            scheduleJobWithAction(action, delay, window);
        } else {
            // action must be in actionJobIds here, since the null from an unmapped action cannot
            // be unboxed to int.
            int jobId = actionJobIds.get(action);
            scheduleAlarm(delay, window, getPendingIntentWithExtras(jobId, action, intentExtraData));

            if (didReachMaxFailCountForAction(action)) {
                // Clearing the counter after falling back lets the next request try JobScheduler
                // again.
                resetJobFailCountForAction(action);
            }
        }
    }

    public void cancelAllJobs() {
        if (jobScheduler != null) {
            if (actionJobIds == null) {
                initActionJobIds();
            }
            if (actionJobIds == null) {
                return;
            }
            Map<String, Integer> map = actionJobIds.asMap();

            if (map == null) {
                return;
            }
            Collection<Integer> ids = map.values();

            // Cancels by every mapped id whether or not a job is pending; each cancel sits in its
            // own try so one failure does not stop the rest.
            for (Integer id : ids) {
                try {
                    if (id == null) {
                        continue;
                    }
                    jobScheduler.cancel(id);
                    PlacerLogger.d("SmartTimer: cancelAllJobScheduler: cancelled - " + id);
                } catch (Exception e) {
                    PlacerLogger.e("SmartTimer: cancelAllJobScheduler: exception - " + e);
                }
            }
        } else {
            PlacerLogger.e("SmartTimer: cancelAllJobScheduler: mJobScheduler is null");
        }
    }

    public void initJobScheduler(Context context) {
        try {
            // Leaves jobScheduler unchanged if the lookup throws, and the caller is not told.
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        } catch (Exception e) {
            PlacerLogger.e("SmartTimer: initJobScheduler: exception - " + e.getMessage());
        }
    }

    public void migrateAppKey(Long when) {
        PlacerLogger.d("SmartTiemr: migrateAppKey: when - " + when);

        // Always an alarm, never a job, matching shouldUseJobScheduler, which excludes this
        // action; six hour window and the action's mapped request code 91453717.
        scheduleAlarm(
                when,
                21600000L,
                getPendingIntent(91453717, "com.talsanix.action.MIGRATE_APP_KEY"));
        PlacerLogger.d("SmartTimer: migrateAppKey: migrate app key alarm window starts at - "
                + PlatformUtils.formatTimestamp(System.currentTimeMillis() + when));
    }

    public boolean didReachMaxFailCountForJobId(int jobId) {
        SdkPreferences prefs = SdkPreferences.getInstanceForCurrentProcess(context);
        if (prefs == null){
            PlacerLogger.e("SmartTimer: didReachMaxFailCountForJobId: sdkPreferences is null");
            return false;
        }

        // A missing key means no recorded failure since the last reset.
        Integer failedCount = prefs.getInt(failCountKey(jobId));
        if (failedCount == null) {
            return false;
        }

        // The decision for a stored count is delegated entirely to the SDK configuration, whose
        // hasReachedMaxJobAttempts answers true once the count reaches the limit.
        return SdkConfigController.getInstance().hasReachedMaxJobAttempts(failedCount);
    }

    public boolean didReachMaxFailCountForAction(String action) {
        // Unmapped actions count as not having reached the limit.
        Integer id = actionJobIds.get(action);
        if (id == null) {
            PlacerLogger.e("SmartTimer: didReachMaxFailCountForAction: no job ID found for action " + action);
            return false;
        }
        return didReachMaxFailCountForJobId(id);
    }

    public boolean shouldUseJobScheduler(String action) {
        // These four actions always go through alarms, no matter the API level or failure counts.
        if (!TextUtils.isEmpty(action)
                && ("com.talsanix.action.ENABLE_PLACER".equals(action)
                || "com.talsanix.action.DISABLE_PLACER".equals(action)
                || "com.talsanix.action.MIGRATE_APP_KEY".equals(action)
                || "com.talsanix.action.SEND_USER_UPDATE".equals(action))) {
            return false;
        }

        if (PlatformUtils.isPreLollipop()) {
            PlacerLogger.d("SmartTimer: shouldUseJobScheduler: SDK_INT - " + Build.VERSION.SDK_INT + ", return false");
            return false;
        }

        // Reaching the limit sends this request to alarms; the alarm path then resets the counter,
        // so the next request tries jobs again.
        if (didReachMaxFailCountForAction(action)) {
            PlacerLogger.e("SmartTimer: shouldUseJobScheduler: reached max failed count for action " + action);
            return false;
        }

        PlacerLogger.d("SmartTimer: shouldUseJobScheduler: Allowing job scheduling for action " + action);
        return true;
    }

    public void cancelAllWakeups() {
        PlacerLogger.w("SmartTimer: cancelAllWakeups");

        if (!PlatformUtils.isPreLollipop()) {
            // Jobs exist only from Lollipop; alarms are cancelled on every version.
            cancelAllJobs();
        }

        cancelAllAlarms();
    }

    public boolean checkIfJobIsPending(String action) {
        if (jobScheduler == null) {
            PlacerLogger.e("SmartTimer: checkIfJobIsPending: mJobScheduler is null");
            return false;
        }

        try {

            if (actionJobIds.containsKey(action)) {

                int jobIdToLookFor = actionJobIds.get(action);
                PlacerLogger.d("SmartTimer: checkIfJobIsPending: jobIdToLookFor - " + jobIdToLookFor);

                // Scans all of this app's pending jobs for the action's id; an unmapped action or
                // any exception gives false.
                List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
                for (JobInfo job : jobs) {
                    int id = job.getId();
                    if (id == jobIdToLookFor) {
                        PlacerLogger.d("SmartTimer: checkIfJobIsPending: found matching job for action - " + action);
                        return true;
                    }
                }

                PlacerLogger.d("SmartTimer: checkIfJobIsPending: did not find pending job for action - " + action);
            } else {
                PlacerLogger.e("SmartTimer: checkIfJobIsPending: ERROR could not resolve job id for action - " + action);
            }
        } catch (Exception e) {
            PlacerLogger.d("SmartTimer: checkIfJobIsPending: exception - " + e.getMessage());
        }
        return false;
    }

    public void incrementJobFailCount(int jobId) {
        SdkPreferences prefs = SdkPreferences.getInstanceForCurrentProcess(context);
        if (prefs == null){
            PlacerLogger.e("SmartTimer: incrementJobScheduleFailCount: sdkPreferences is null");
            return;
        }

        String key = failCountKey(jobId);
        Integer failCount = prefs.getInt(key);
        // the first failure is stored as 0
        prefs.putInt(key, failCount == null ? 0 : failCount + 1);
    }

    public void resetJobFailCountForAction(String action) {
        Integer id = actionJobIds.get(action);
        if (id == null) {
            PlacerLogger.e("SmartTimer: resetJobFailCountForAction: no job ID found for action " + action);
            return;
        }

        // Unmapped actions are only logged and nothing is removed.
        resetJobFailCountForJobId(id);
    }

    public void resetJobFailCountForJobId(int jobId) {
        SdkPreferences prefs = SdkPreferences.getInstanceForCurrentProcess(context);
        if (prefs == null){
            PlacerLogger.e("SmartTimer: resetJobFailCountForJobId: sdkPreferences is null");
            return;
        }

        // Removing the key rather than writing 0 matters, because a missing key reads as null,
        // which means no failures, while 0 means one failure.
        prefs.remove(failCountKey(jobId));
        PlacerLogger.i("SmartTimer: resetJobFailCountForAction: reset job failed counter for jobId " + jobId);
    }

    public void scheduleDailyWakeUps() {
        if (shouldUseJobScheduler("com.talsanix.action.TIMER_TRIGGER")) {
            // Zero window, so the job is due right at TIME_MILLIS_DAILY_WAKEUPS_INTERVAL from now.
            scheduleActionAfter("com.talsanix.action.TIMER_TRIGGER", PlacerConstants.TIME_MILLIS_DAILY_WAKEUPS_INTERVAL);
        } else {
            // The alarm gets a one hour window and request code 91453701, the id the timer trigger
            // action maps to in the forward map.
            scheduleAlarm(PlacerConstants.TIME_MILLIS_DAILY_WAKEUPS_INTERVAL,
                    PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR,
                    getPendingIntent(91453701, "com.talsanix.action.TIMER_TRIGGER"));

            if (didReachMaxFailCountForAction("com.talsanix.action.TIMER_TRIGGER")) {
                // Clearing the counter after falling back lets the next request try JobScheduler
                // again.
                resetJobFailCountForAction("com.talsanix.action.TIMER_TRIGGER");
            }
        }

        long next = System.currentTimeMillis() + PlacerConstants.TIME_MILLIS_24H;
        PlacerLogger.d("SmartTimer: scheduleDailyWakeUps: next daily wake up - " + PlatformUtils.formatTimestamp(next));
    }

    /**
     * A simple HashMap wrapper that support lookup of Key by its Value
     *
     * @param <K> - the key type
     * @param <V> - the Value type
     */
    private static class BiMap<K, V> {
        /**
         * Holds the current value for each key; put overwrites it for a repeated key.
         */
        HashMap<K, V> forward = new HashMap<K, V>();
        /**
         * Maps each value back to its key; an old value replaced in forward stays here, so
         * getKeyForValue still resolves it.
         */
        HashMap<V, K> reverse = new HashMap<V, K>();

        public Map<K, V> asMap() {
            return forward;
        }

        /**
         * Writes both directions at once so lookups by key and by value stay in step for every new
         * pair.
         */
        void put(K key, V value) {
            forward.put(key, value);
            reverse.put(value, key);
        }

        boolean containsKey(K key) {
            return forward.containsKey(key);
        }

        V get(K key) {
            return forward.get(key);
        }

        K getKeyForValue(V value) {
            return reverse.get(value);
        }
    }
}
