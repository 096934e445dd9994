package com.talsanix.core;

import android.content.Context;

import com.talsanix.client.PersistentData;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.StringUtils;
import com.talsanix.client.entities.SdkState;
import com.talsanix.core.dao.AppKeyDao;
import com.talsanix.core.dao.DeviceIdDao;
import com.talsanix.core.dao.SdkStateDao;
import com.talsanix.core.dao.SdkVersionDao;
import com.talsanix.core.dao.UserDao;
import com.talsanix.support.AndroidProcessInfoProvider;

import java.util.Map;

/**
 * Holds only the Context and the process info provider; the provider is used solely by
 * runMigrations to get the MAIN SdkPreferences instance, since the DAOs create their own.
 */
class SdkVersionMigrator {

    private Context context;
    private AndroidProcessInfoProvider processInfoProvider;

    SdkVersionMigrator(Context context, AndroidProcessInfoProvider aProcessInfoProvider) {
        this.context = context;
        this.processInfoProvider = aProcessInfoProvider;
    }

    /**
     * A blank or missing legacy key is left untouched. Otherwise the key is removed and the same
     * value is written to both the MAIN and PLACER stores.
     */
    private void migrateAppKey() {
        String message;
        String appKey = PersistentData.getPrefString(context, "application_key", null);
        if (!StringUtils.isBlank(appKey)) {
            PersistentData.removePref(context, "application_key");
            new AppKeyDao(context, SdkProcess.MAIN).setAppKey(appKey);
            new AppKeyDao(context, SdkProcess.PLACER).setAppKey(appKey);
            message = "SdkVersionTracker: migrateAppKey: Done with app key " + appKey;
        } else {
            message = "SdkVersionTracker: migrateAppKey: Done with no app key before";
        }
        PlacerLogger.d(message);
    }

    /**
     * Same pattern as migrateAppKey for "device_id": the stored ID is moved unchanged, not
     * regenerated.
     */
    private void migrateDeviceId() {
        String message;
        String deviceId = PersistentData.getPrefString(context, "device_id", null);
        if (!StringUtils.isBlank(deviceId)) {
            PersistentData.removePref(context, "device_id");
            new DeviceIdDao(context, SdkProcess.MAIN).setDeviceId(deviceId);
            new DeviceIdDao(context, SdkProcess.PLACER).setDeviceId(deviceId);
            message = "SdkVersionTracker: migrateDeviceId: Done with device ID " + deviceId;
        } else {
            message = "SdkVersionTracker: migrateDeviceId: Done with no device ID before";
        }
        PlacerLogger.d(message);
    }

    private void migrateState() {
        SdkState state;
        // -9009 is only the default that getPrefInt returns when "sdk_state" is absent, so a
        // stored -9009 cannot be told apart from a missing key.
        int stateIntValue = PersistentData.getPrefInt(context, "sdk_state", -9009);
        if (stateIntValue == -9009) {
            PlacerLogger.d("SdkVersionTracker: migrateState: Done with no state before");
            return;
        }
        // The legacy key is removed before decoding, so an unrecognised integer is logged and
        // discarded and neither store receives a state.
        PersistentData.removePref(context, "sdk_state");
        // Legacy integer values of the stored state
        switch (stateIntValue) {
            case 0:
                state = SdkState.ACTIVE;
                break;
            case 1:
                state = SdkState.DEACTIVATED;
                break;
            case 2:
                state = SdkState.PAUSED;
                break;
            default:
                PlacerLogger.e("SdkVersionTracker: migrateToV4_0_0: Unknown sdk state " + stateIntValue);
                return;
        }
        new SdkStateDao(context, SdkProcess.MAIN).setState(state);
        new SdkStateDao(context, SdkProcess.PLACER).setState(state);
        PlacerLogger.d("SdkVersionTracker: migrateState: Done with state " + state);
    }

    /**
     * Runs the purge and the five migrate steps in sequence, each touching its own legacy keys.
     * purgeUnusedValues deletes "pref_name_sdk_version", which trackVersionChanges has already
     * read before calling here.
     */
    private void runMigrations() {
        // Process checking is disabled on the MAIN SdkPreferences instance before any step writes
        // to the MAIN store, and that instance is dropped with removeInstance once all steps
        // finish.
        SdkPreferences.getInstance(context, SdkProcess.MAIN, processInfoProvider).setProcessCheckEnabled(false);

        purgeUnusedValues();
        migrateState();
        migrateAppKey();
        migrateDeviceId();
        migrateUserId();
        migrateUserInfo();

        SdkPreferences.removeInstance(SdkProcess.MAIN);
    }

    private void migrateUserId() {
        String message;
        String userId = PersistentData.getPrefString(context, "user_id", null);
        if (!StringUtils.isBlank(userId)) {
            PersistentData.removePref(context, "user_id");
            new UserDao(context, SdkProcess.MAIN).setUserId(userId);
            new UserDao(context, SdkProcess.PLACER).setUserId(userId);
            message = "SdkVersionTracker: migrateUserId: Done with user ID " + userId;
        } else {
            message = "SdkVersionTracker: migrateUserId: Done with no user ID before";
        }
        PlacerLogger.d(message);
    }

    /**
     * If the legacy "user_info_map" string does not parse as JSON, the legacy key is kept and
     * nothing is written. A parsed map goes to setUserInfo, which merges it into any info already
     * in each store rather than replacing it.
     */
    private void migrateUserInfo() {
        String message;
        String userInfoString = PersistentData.getPrefString(context, "user_info_map", null);
        if (!StringUtils.isBlank(userInfoString)) {
            Map<String, String> userInfo = UserDao.parseUserInfoString(userInfoString);
            if (userInfo != null) {
                PersistentData.removePref(context, "user_info_map");
                new UserDao(context, SdkProcess.MAIN).setUserInfo(userInfo);
                new UserDao(context, SdkProcess.PLACER).setUserInfo(userInfo);
                message = "SdkVersionTracker: migrateDeviceId: Done with user info " + userInfoString;
            } else {
                message = "SdkVersionTracker: migrateUserInfo: Done with empty user info before";
            }
        } else {
            message = "SdkVersionTracker: migrateUserInfo: Done with no user info before";
        }
        PlacerLogger.d(message);
    }

    /**
     * Deletes twelve legacy keys whose values are not carried into the new stores.
     */
    private void purgeUnusedValues() {
        PersistentData.removePref(context, "pref_name_sdk_diabled_countries");
        PersistentData.removePref(context, "pref_name_sdk_data_collection_is_enabled");
        PersistentData.removePref(context, "min_hours_between_monitor_report_attempts");
        PersistentData.removePref(context, "logs_logcat");
        PersistentData.removePref(context, "logs_files");
        PersistentData.removePref(context, "logs_remote");
        PersistentData.removePref(context, "jobscheduler_fail_count");
        PersistentData.removePref(context, "pref_name_last_logger_up_sched_attempt");
        PersistentData.removePref(context, "pref_name_sdk_version");
        PersistentData.removePref(context, "last_installed_sdk_version");
        PersistentData.removePref(context, "last_not_reported_enter_static");
        PersistentData.removePref(context, "user_advertising_id");
        PlacerLogger.d("SdkVersionTracker: purgeUnusedValues: Done");
    }

    void trackVersionChanges() {
        SdkVersionDao sdkVersionDao = new SdkVersionDao(context, SdkProcess.PLACER);
        String lastSeenVersion = sdkVersionDao.getLastSeenSdkVersion();
        // The legacy key is read only when the PLACER store has no version, that is, while the
        // data still sits in the old layout.
        if (lastSeenVersion == null) {
            lastSeenVersion = PersistentData.getPrefString(context, "pref_name_sdk_version", null);
        }
        // With neither value present there is no older data to move, so the current version is
        // simply recorded. An equal version does nothing, and any other string triggers the
        // migrations.
        if (lastSeenVersion == null) {
            // SDK is installed for the first time.
            sdkVersionDao.setLastSeenSdkVersion("4.0.1.0");
            PlacerLogger.d("SdkVersionTracker: trackVersionChanges: This is a brand new installation");
        } else {
            // There is a change in SDK version. Run the necessary migrations.
            if (!"4.0.1.0".equals(lastSeenVersion)) {
                PlacerLogger.i("SdkVersionTracker: trackVersionChanges: Starting version migration to 4.0.1.0");
                runMigrations();
                PlacerLogger.i("SdkVersionTracker: trackVersionChanges: Finished version migration to 4.0.1.0");
                // The version is recorded only after runMigrations returns, so if a step throws,
                // the migrations run again on the next call.
                sdkVersionDao.setLastSeenSdkVersion("4.0.1.0");
            }
        }
    }
}
