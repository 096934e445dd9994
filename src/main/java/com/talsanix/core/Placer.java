/*
 * Exposes the SDK's static public API: activation, deactivation, a state query, and getters and
 * setters for the user id and user info. activateWithKey checks the process and the key, claims
 * IS_DURING_ACTIVATION and posts a PlacerActivator to WorkHandler. That runnable stores the key
 * and obtains the config controller. If activation is allowed, it records the call time, sets the
 * state to ACTIVE and requests an enable wakeup from SmartTimer; either way it then releases the
 * flag. deactivate releases the flag and posts a PlacerDeactivator, which clears the stored call
 * time, sets the state to DEACTIVATED and requests a disable wakeup. The user setters persist
 * through UserDao and then post a wakeup carrying the new data; most entry points need sAppContext
 * to have been set first, by activation or setAppContext.
 */
package com.talsanix.core;

import android.app.Application;
import android.content.Context;

import com.talsanix.client.PlacerConstants;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.SmartTimer;
import com.talsanix.client.StringUtils;
import com.talsanix.client.WorkHandler;
import com.talsanix.client.entities.SdkState;
import com.talsanix.core.dao.AppKeyDao;
import com.talsanix.core.dao.SdkStateDao;
import com.talsanix.core.dao.UserDao;
import com.talsanix.support.AndroidProcessInfoProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Module entry point.
 */
public class Placer {

    /**
     * This preferences key holds the epoch milliseconds of the last activation that ran.
     * canRunActivation reads it to throttle activation, and the deactivator removes it.
     */
    private static final String LAST_ACTIVATION_CALL_TIME_KEY = "last_activation_call_time";
    /**
     * This application context is shared by all the static entry points. It is set by the first
     * activateWithKey call or by setAppContext, and it stays null until then.
     */
    private static Context sAppContext;
    /**
     * Set while an activation is queued or running. It makes concurrent activateWithKey calls
     * no-ops and makes isActive report true before the stored state changes.
     */
    private static final AtomicBoolean IS_DURING_ACTIVATION = new AtomicBoolean(false);

    /**
     * Uses the same wakeup action as sendUserInfoUpdate. The two differ only in which extras key
     * carries the data.
     */
    private static void sendUserIdUpdate(String userId) {
        final Map<String, String> additionalData = new HashMap<>();
        additionalData.put("com.talsanix.data.USER_ID", userId);

        SmartTimer.getInstance(sAppContext).requestSingleWakeupWithExtras("com.talsanix.action.SEND_USER_UPDATE", additionalData, 0L, PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR);
        PlacerLogger.d("Placer: setUserId: done");
    }

    private static void sendUserInfoUpdate(Map userInfo) {
        final Map<String, String> additionalData = new HashMap<>();
        // The map is turned into a single string with UserDao.toUserInfoString, because the wakeup
        // extras only carry string values.
        additionalData.put("com.talsanix.data.USER_INFO", UserDao.toUserInfoString(userInfo));

        SmartTimer.getInstance(sAppContext).requestSingleWakeupWithExtras("com.talsanix.action.SEND_USER_UPDATE", additionalData, 0L, PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR);
        PlacerLogger.d("Placer: sendUserInfo: done");
    }

    private static boolean tryToMarkActivationAsAttempted() {
        // Only one caller can move the flag from false to true, so when several threads race,
        // exactly one of them wins and posts an activator.
        if (IS_DURING_ACTIVATION.compareAndSet(false, true)) {
            return true;
        } else {
            PlacerLogger.d("Placer: tryToMarkActivationAsAttempted: Someone else caught the activation lock, skipping current call");
            return false;
        }
    }

    /**
     * Activates the Placer SDK with the given app key.
     * <p/>
     * Activation only works on the application's main process. Calls made while an activation
     * is already in progress are skipped.
     *
     * @param context the context of the sdk instance.
     * @param appKey  the app key that was provided when the SDK was registered.
     */
    public static void activateWithKey(final Context context, String appKey) {
        PlacerLogger.i("Trying to initialize version 4.0.1.0 of the Placer SDK");

        // The first context seen is kept. Later calls reuse it and ignore their own context
        // argument.
        if (sAppContext == null) {
            Context potentialAppContext = context.getApplicationContext();

            if (potentialAppContext == null) {
                PlacerLogger.errorWithLogcat("Placer: activateWithKey: Placer initialization failed - " +
                    "'applicationContext' argument is null");
                return;
            }

            sAppContext = potentialAppContext;
        }

        if (!isOnMainProcess(sAppContext)) {
            PlacerLogger.w("Placer: activateWithKey: Can't activate because not on main process");
            return;
        }

        if (StringUtils.isBlank(appKey)) {
            PlacerLogger.e("Placer: activateWithKey: Can't activate because app key is empty");
            return;
        }

        // This early read only gives a clearer log message for the common case. The compareAndSet
        // below is what actually decides when two callers race.
        if (IS_DURING_ACTIVATION.get()) {
            PlacerLogger.d("Placer: activateWithKey: The activate function was already called by someone else, " +
                "skipping current call");
            return;
        }

        if (!Placer.tryToMarkActivationAsAttempted()) {
            return;
        }

        // Posting to WorkHandler keeps the storage work and the wait for config off the caller's
        // thread. The flag stays set until PlacerActivator.activate clears it.
        WorkHandler.getInstance().post(new PlacerActivator(sAppContext, appKey));
    }

    /**
     * Deactivates the Placer SDK.
     *
     * @param context the context of the sdk instance.
     */
    public static void deactivate(final Context context) {
        // Unlike activation, deactivation is allowed from either the main process or the
        // background process, and it uses the context passed in rather than sAppContext.
        if (!isOnMainOrPlacerProcess(context)) {
            PlacerLogger.e("Placer: deactivate: Can't deactivate because not on main process");
            return;
        }

        // Reset the flag so that a later activation can start
        IS_DURING_ACTIVATION.set(false);
        // The flag is cleared before the deactivator is posted, so an activateWithKey call made
        // right after this can be queued at once.
        WorkHandler.getInstance().post(new PlacerDeactivator(context));
    }

    public static String getUserId() {
        if (!isOnMainProcess(sAppContext)) {
            PlacerLogger.e("Placer: getUserId: not called from main process");
            return null;
        }

        if (sAppContext == null) {
            PlacerLogger.errorWithLogcat("ERROR - Placer.getUserId() - must be called after activation");
            return null;
        }

        // Reads the value most recently written by setUserId through UserDao.
        return new UserDao(sAppContext, SdkProcess.MAIN).getUserId();
    }

    public static Map<String, String> getUserInfo() {
        if (!isOnMainProcess(sAppContext)) {
            PlacerLogger.e("Placer: getUserInfo: not called from main process");
            return null;
        }

        if (sAppContext == null) {
            PlacerLogger.errorWithLogcat("ERROR - Placer.getUserInfo() - must be called after activation");
            return null;
        }

        return new UserDao(sAppContext, SdkProcess.MAIN).getUserInfo();
    }

    /**
     * @return The name of the SDK version.
     */
    public static String getVersion() {
        return "4.0.1.0";
    }

    /**
     * Indicates whether Placer SDK is in enabled or disabled state.
     * <p/>
     * This method must be called from the main or the Placer process.
     *
     * @param context the context of the sdk instance.
     * @return True if the SDK state is active or an activation is in progress, false otherwise
     */
    public static boolean isActive(Context context) {
        if (!isOnMainOrPlacerProcess(context)) {
            PlacerLogger.e("Placer: isActive: not called from main or Placer process");
            return false;
        }

        PlacerLogger.d("Placer: isActive: calling getState");
        SdkState state = new SdkStateDao(context, SdkProcess.MAIN).getState();
        // The flag makes this true for a freshly activated SDK before PlacerActivator has stored
        // ACTIVE. It can also be true when that run later skips activation.
        return state == SdkState.ACTIVE || IS_DURING_ACTIVATION.get();
    }

    private static boolean isOnMainOrPlacerProcess(Context context) {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            return false;
        }

        // A null provider makes this false, so every caller treats an unknown process as not
        // allowed.
        return processInfoProvider.isMainProcess() || processInfoProvider.isBackgroundProcess();
    }

    /**
     * @return true if the current process is the main application process.
     */
    private static boolean isOnMainProcess(Context context) {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            return false;
        }

        return processInfoProvider.isMainProcess();
    }

    /**
     * Used internally to set the app context.
     */
    static void setAppContext(Context applicationContext) {
        // A null context, or one equal to the stored context, leaves sAppContext unchanged.
        if (applicationContext != null
                && (sAppContext == null || !sAppContext.equals(applicationContext))) {
            // An Activity or Service context is swapped for its application context. It is stored
            // only if the result really is an Application.
            if (!(applicationContext instanceof Application)) {
                applicationContext = applicationContext.getApplicationContext();
            }

            if (applicationContext instanceof Application) {
                sAppContext = applicationContext;
            } else {
                PlacerLogger.e("Placer: setAppContext: The provided app context isn't app context: "
                        + applicationContext);
            }
        }
    }

    public static void setUserId(String userId) {
        if (!isOnMainProcess(sAppContext)) {
            PlacerLogger.e("Placer: setUserId: not called from main process");
            return;
        }

        if (sAppContext == null) {
            PlacerLogger.errorWithLogcat("ERROR - Placer.setUserId(String) - must be called after activation");
            return;
        }

        // This relies on isActive, so setUserId is accepted while an activation is still queued as
        // well as after ACTIVE is stored.
        if (!isActive(sAppContext)) {
            PlacerLogger.errorWithLogcat("Placer SDK must be activated before using setUserId.\n Please follow " +
                    "the instructions here https://docs.sdk.example/docs/android#step-2-add-app-key");
            return;
        }

        if (StringUtils.isBlank(userId)) {
            PlacerLogger.errorWithLogcat("Placer: setUserId: provided userId is null or empty");
            return;
        }
        PlacerLogger.d("Placer: setUserId: userId - " + userId);

        UserDao userDao = new UserDao(sAppContext, SdkProcess.MAIN);
        String currentUserId = userDao.getUserId();
        // The id is written and sent only when it changes. For example, with "abc" stored,
        // setUserId("abc") does nothing, while setUserId("abd") writes the new id and posts one
        // update.
        if (StringUtils.isBlank(currentUserId) || !userId.equals(currentUserId)) {
            userDao.setUserId(userId);
            WorkHandler.getInstance().post(() -> sendUserIdUpdate(userId));
        }
    }

    public static void setUserInfo(Map<String, String> userInfo) {
        if (!isOnMainProcess(sAppContext)) {
            PlacerLogger.e("Placer: setUserInfo: not called from main process");
            return;
        }

        if (sAppContext == null) {
            PlacerLogger.errorWithLogcat("ERROR - Placer.setUserInfo(String) - must be called after activation");
            return;
        }

        if (!isActive(sAppContext)) {
            PlacerLogger.errorWithLogcat("Placer SDK must be activated before using sendUserInfo.\n Please follow " +
                    "the instructions here https://docs.sdk.example/docs/android#step-2-add-app-key");
            return;
        }

        if (userInfo == null) {
            PlacerLogger.errorWithLogcat("ERROR - Placer.setUserInfo(Map<String, String>) - argument is null");
            return;
        }

        if (userInfo.entrySet().isEmpty()) {
            PlacerLogger.errorWithLogcat("ERROR - Placer.setUserInfo(Map<String, String>) - argument map is empty");
            return;
        }

        // The info is stored synchronously, before the update is posted, so getUserInfo returns it
        // at once.
        new UserDao(sAppContext, SdkProcess.MAIN).setUserInfo(userInfo);

        // The lambda holds a copy taken now, so changes the caller makes to its map later are not
        // sent.
        final Map<String, String> userInfoCopy = new HashMap<>(userInfo);
        WorkHandler.getInstance().post(() -> sendUserInfoUpdate(userInfoCopy));
    }

    /**
     * Runs on WorkHandler once per successful activation claim. It owns the job of clearing
     * IS_DURING_ACTIVATION when activation finishes.
     */
    private static class PlacerActivator implements Runnable {
        private final Context context;
        private final String appKey;

        PlacerActivator(Context context, String appKey) {
            // Only the application context is kept, so a short-lived context passed to
            // activateWithKey is not held by the queued task.
            this.context = context.getApplicationContext();
            this.appKey = appKey;
        }

        private void activate(SdkConfigController sdkConfigController) {
            if (canRunActivation()) {
                // The call time is saved before the state changes, so another activation within
                // the minimum interval is refused by canRunActivation.
                saveActivationCallTime();

                new SdkStateDao(context, SdkProcess.MAIN).setState(SdkState.ACTIVE);
                Map<String, String> additionalData = new HashMap<>();
                additionalData.put("com.talsanix.data.APP_KEY", appKey);

                SmartTimer.getInstance(context).requestSingleWakeupWithExtras("com.talsanix.action.ENABLE_PLACER", additionalData, 0L, 1000L);
                PlacerLogger.i("Initialized Placer SDK v4.0.1.0");
            } else {
                PlacerLogger.i("PlacerActivator: run: Won't run activation at this time");
            }

            // The flag is cleared whether activation ran or was skipped, so a later
            // activateWithKey can try again.
            IS_DURING_ACTIVATION.compareAndSet(true, false);
        }

        private boolean canRunActivation() {
            // A config that disables the SDK or this version blocks activation even on the first
            // call.
            if (SdkConfigController.getInstance().isSdkDisabled("4.0.1.0")) {
                return false;
            }

            AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
            if (processInfoProvider == null) {
                PlacerLogger.e("PlacerActivator: canRunActivation: processInfoProvider is null");
                return false;
            }

            Long lastCallTime = SdkPreferences.getInstance(context, SdkProcess.MAIN, processInfoProvider)
                .getLong(LAST_ACTIVATION_CALL_TIME_KEY);
            // With no stored time, either on first use or after deactivate removed it, activation
            // is allowed at once.
            if (lastCallTime == null) {
                return true;
            }

            // Otherwise the minimum interval decides. For example, with the default of 12 hours, a
            // call 5 hours after the last one is refused, and one 13 hours after is allowed.
            return SdkConfigController.getInstance().isActivationCallDue(lastCallTime);
        }

        private void saveActivationCallTime() {
            AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
            if (processInfoProvider == null) {
                PlacerLogger.e("PlacerActivator: saveActivationCallTime: processInfoProvider is null");
                return;
            }

            SdkPreferences.getInstance(context, SdkProcess.MAIN, processInfoProvider)
                .putLong(LAST_ACTIVATION_CALL_TIME_KEY, System.currentTimeMillis());
        }

        @Override
        public void run() {

            // The app key is stored before the config step, so it is kept even when activation is
            // then refused.
            new AppKeyDao(context, SdkProcess.MAIN).setAppKey(appKey);

            PlacerLogger.init(context);

            // If the config controller is already initialized, activation runs right away on this
            // thread. Otherwise activate is passed to the initializer as a callback, and the flag
            // stays set until that callback runs.
            if (SdkConfigControllerInitializer.isInitialized()) {
                activate(SdkConfigController.getInstance());
            } else {
                new SdkConfigControllerInitializer(context).initialize(appKey, this::activate);
            }
        }
    }

    /**
     * Reverses activation on WorkHandler: it clears the throttle time, stores DEACTIVATED, and
     * asks SmartTimer for a disable wakeup.
     */
    private static class PlacerDeactivator implements Runnable {
        private final Context context;

        PlacerDeactivator(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void run() {
            AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
            if (processInfoProvider == null) {
                PlacerLogger.e("PlacerDeactivator: run: processInfoProvider is null");
                return;
            }

            // Removing the last call time lets the next activation pass canRunActivation without
            // waiting for the minimum interval.
            SdkPreferences.getInstance(context, SdkProcess.MAIN, processInfoProvider)
                .remove(LAST_ACTIVATION_CALL_TIME_KEY);
            new SdkStateDao(context, SdkProcess.MAIN).setState(SdkState.DEACTIVATED);

            PlacerLogger.i("Deactivating Placer SDK v4.0.1.0");
            SmartTimer.getInstance(context).requestSingleWakeup("com.talsanix.action.DISABLE_PLACER", 0L, 1000L);
        }
    }
}
