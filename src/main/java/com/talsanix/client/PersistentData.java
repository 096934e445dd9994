/*
 * Persists SDK settings by writing every value to two stores: a Tray preference store and an
 * Android shared preferences file with the same name. Reads go to Tray first. On a miss they fall
 * back to shared preferences and copy the value found, or the default, into Tray, so Tray fills in
 * key by key; TrayData also imports all shared-preferences keys when Tray first creates its
 * storage. Typed static getters and setters wrap these helpers, one pair per key. A lazily created
 * PersistentData singleton also keeps per-monitor running serial numbers in static maps, loaded
 * from the prefs when it is built and written back on each increment.
 */
package com.talsanix.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.core.SdkProcess;
import com.talsanix.core.dao.AppKeyDao;
import com.talsanix.library.tray.TrayPreferences;
import com.talsanix.library.tray.core.PreferenceAccessor;
import com.talsanix.library.tray.core.SharedPreferencesImport;
import com.talsanix.library.tray.core.StorageType;
import com.talsanix.library.tray.core.TrayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every preference helper is static and takes a Context; only the serial-number methods need the
 * singleton instance and its stored application context.
 */
public class PersistentData {

    /**
     * Used both as the shared preferences file name and as the Tray module name, so a key has the
     * same name in both stores and the import in TrayData.onCreate needs no renaming.
     */
    final public static String PREF_FILENAME = "ServicePreferences";
    final public static String PREF_NAME_USER_ID = "user_id";
    final public static String PREF_NAME_LOGGER_HOSTNAME = "logger_server_hostname";
    final public static String PREF_NAME_DEVICE_ID = "device_id";
    final public static String PREF_NAME_ACCESS_TOKEN_TS = "access_token_ts";
    final public static String PREF_NAME_ACCESS_TOKEN = "access_token";
    final public static String PREF_NAME_PRIVATE_KEY = "private_key";
    final public static String PREF_NAME_USER_INFO_MAP_AS_JSON_STR = "user_info_map";
    final public static String PREF_NAME_IS_FIRST_RUN = "is_first_run";
    final public static String PREF_NAME_IS_LOGGED_IN = "is_logged_in";
    final public static String PREF_NAME_USER_UPDATE_REQUIRED = "user_update_required";
    final public static String PREF_NAME_LAST_ENGINE_WAKEUP_TS = "last_engine_wakeup_ts";
    /**
     * Prefixed to a monitor handler's name to form its serial key, so a handler named X is stored
     * under "serial_for_X".
     */
    final public static String PREF_NAME_SERIAL_PREFIX = "serial_for_";
    final public static String PREF_NAME_RUNNING_LOCATION_SERIAL_NUM= "running_loc_serial_num";
    final public static String PREF_NAME_LAST_LOCATION_STORED_TS = "last_location_stored_ts";
    final public static String PREF_NAME_LAST_VALID_LOCATION = "last_valid_location";
    final public static String PREF_NAME_LAST_PASSIVE_LOCATION_WAKEUP_TS = "last_passive_location_wakeup_ts";
    final public static String PREF_NAME_LAST_NETWORK_LOCATION_WAKEUP_TS = "last_network_location_wakeup_ts";
    final public static String PREF_NAME_LAST_FLUSH_LOGS_TO_SERVER = "last_flush_logs_to_server";
    final public static String PREF_NAME_LAST_INTERACTIVE_TS = "last_interactive_timestamp";
    final public static String PREF_NAME_SERVER_BASE_URL = "server_base_url";
    final public static String PREF_NAME_CONFIG_SERVER_BASE_URL = "config_server_base_url";
    final public static String PREF_NAME_LAST_SUCCESSFUL_REPORT_TIME = "last_success_report_time";
    final public static String PREF_NAME_LAST_ATTEMPTED_REPORT_TIME = "last_attempt_report_time";
    final public static String PREF_NAME_LAST_TIME_ATTEMPTED_TO_REPORT_TO_SERVER = "last_time_attempted_to_report_to_server";
    final public static String PREF_NAME_SDK_COUNTRY_CODE = "pref_name_sdk_country_code";
    final public static String PREF_NAME_NOTIFICATIONS_RECEIVER_CLASSNAME = "notifications_receiver_classname";
    final public static String PREF_NAME_LAST_LOCATION_DISCARD = "last_location_discarded";
    final public static String PREF_NAME_LAST_LOGIN_ATTEMPT_TS = "last_login_attempt_ts";
    final public static String PREF_NAME_LAST_LOGGER_UPLOAD_SCHEDULE_ATTEMPT = "pref_name_last_logger_up_sched_attempt";
    final public static String PREF_NAME_RECEIVER_ACTIONS_FILTER_ARRAY = "PREF_NAME_RECEIVER_ACTIONS_FILTER_ARRAY";
    final public static String PREF_NAME_DAILY_GPS_BURSTS_LAST_DATE = "pref_name_daily_gps_bursts_last_date";
    final public static String PREF_NAME_DAILY_COUNT_GPS_BURSTS = "pref_name_daily_count_gps_bursts";
    final public static String PREF_NAME_KEY_LAST_COUNTRY_CODE_SAMPLE_TIMESTAMP = "pref_name_country_code_last_sample_timestamp";
    final public static String PREF_NAME_VISIT_IN_FREQUENT_PLACE = "pref_name_visit_in_frequent_place";

    /**
     * Passed as the log tag only by increaseRunningMonitorSerialNum; the other log calls here use
     * the one-argument form.
     */
    final public static String TAG  = "PlacerSDK";

    /**
     * Created once by getPersistentData, which is synchronized on the class, and never reset here.
     */
    private static PersistentData sPersistentDataSingleton = null;
    /**
     * Application context taken in the constructor, so the long-lived singleton does not keep the
     * caller's Activity or Service alive.
     */
    private Context mContext;
    /**
     * Cache of running serial numbers keyed by monitor handler name. It is public and static, so
     * every caller shares it; it is filled by initSerialNumbers and getRunningMonitorSerialNum and
     * advanced by increaseRunningMonitorSerialNum.
     */
    public static Map<String, Integer> sGlobalSerials = new HashMap<>();
    /**
     * Serial numbers as they were when loaded at initialization, keyed by monitor type. Only
     * initSerialNumbers writes them and getDeltaFromRunningSerial reads them, so they keep the
     * starting values while sGlobalSerials moves on.
     */
    private static Map<MonitorType, Integer> sSerialsDeltas = new HashMap<>();

    /**
     * Private, so instances come only from getPersistentData. Loading here means the endpoints,
     * the app key and both serial caches are set before the singleton is handed out.
     */
    private PersistentData(Context context) {
        mContext = context.getApplicationContext();
        loadValuesFromPrefs();
    }

    /**
     * Clears only the Tray store; the shared preferences file keeps its values, so a later getPref
     * read that misses in Tray will copy the old value back from there. Does nothing when the Tray
     * instance could not be created.
     */
    public static void clearAllTrayData(Context context) {
        PreferenceAccessor trayData = TrayData.getInstance(context);
        if (trayData != null) {
            trayData.clear();
            PlacerLogger.w( "PersistentData: clearAllTrayData: cleared all Tray data");
        }
    }

    // Tray-backed preference store, migrated from the shared preferences file on creation
    public static final class TrayData extends TrayPreferences {
        /**
         * Volatile so that the double-checked locking in getInstance publishes a fully constructed
         * object to other threads.
         */
        private static volatile TrayData instance;

        /**
         * Returns null rather than throwing when construction fails; the exception is logged, and
         * every caller in this class checks for null and then uses shared preferences alone. A
         * failed attempt is retried on the next call, because instance stays null.
         */
        public static TrayData getInstance(Context context) {

            // Fast path without locking once the instance exists; the second check inside the lock
            // stops two threads that both saw null from each building an instance.
            if (instance == null)
            {
                synchronized (TrayData.class) {

                    if (instance == null) {
                        try {
                            PlacerLogger.d("PersistentData: getTrayData: Creating TrayData singleton object");
                            instance = new TrayData(context);
                        } catch (Exception e) {
                            PlacerLogger.e("PersistentData: getTrayData: exception - " + e.getMessage());
                        }
                    }
                }
            }

            return instance;
        }

        private TrayData(Context context) {
            // Schema version 1, stored with device storage type; Tray calls onCreate below when it
            // first creates this module's storage.
            super(context, PREF_FILENAME, 1, StorageType.DEVICE);
        }


        @Override
        protected void onCreate(int schemaVersion) {
            super.onCreate(schemaVersion);

            // Opens the existing shared preferences file with the same name, so the values written
            // by the putPref helpers become the import source.
            SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILENAME, Context.MODE_MULTI_PROCESS);

            Map<String, ?> keys = prefs.getAll();

            // Sized to the key count; an empty file gives an empty list.
            ArrayList<TrayEntry> migrations = new ArrayList<>(keys.size());

            for (Map.Entry<String, ?> entry : keys.entrySet())
            {
                String prefName = entry.getKey();
                // The from and to names are the same key, so each value keeps its name when it
                // moves into Tray and the getPref helpers find it under that name.
                migrations.add(new TrayEntry(getContext(), PREF_FILENAME, prefName, prefName));
            }

            // Hands all entries to Tray's migrate in a single call; with no keys the array is
            // empty and nothing is imported.
            migrate(migrations.toArray(new TrayEntry[migrations.size()]));
        }

        /**
         * Import of one shared-preferences key into Tray, built only by onCreate.
         */
        private final class TrayEntry extends SharedPreferencesImport {

            public TrayEntry(Context context, String table, String from, String to) {
                super(context, table, from, to);
            }

            @Override
            public void onPostMigrate(TrayItem trayItem) {
                // nothing to do after an entry is migrated
            }
        }

    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Only the first caller's
     * Context is used, for its application context; Context arguments on later calls are ignored.
     */
    public static synchronized PersistentData getPersistentData(Context context) {
        if (sPersistentDataSingleton == null) {
            PlacerLogger.d("PersistentData: getPersistentData: Creating persistent data object");
            sPersistentDataSingleton = new PersistentData(context);
        }
        return sPersistentDataSingleton;
    }


    /**
     * Reads from Tray first. On a missing key, or any other Tray error, it reads shared
     * preferences with the default and writes that result into Tray, so the next call is answered
     * by Tray. Example: with the key absent in both stores and a default of true, it returns true
     * and stores true in Tray, so a later call returns true even if it passes false as the
     * default.
     */
    public static boolean getPrefBool(Context context, String prefName, boolean default_value) {

        boolean return_value = default_value;
        boolean success = false;

        TrayData trayData = TrayData.getInstance(context);
        if (trayData != null) {
            try {
                return_value = trayData.getBoolean(prefName);
                // Set only after the Tray read returns, so any exception leaves it false and leads
                // to the fallback below.
                success = true;
            } catch (com.talsanix.library.tray.core.ItemNotFoundException exp) {
                // key not in Tray yet; fall back to shared preferences
            } catch (Exception exp) {
                PlacerLogger.e("PersistentData: getBoolean: TrayData failed. key - " + prefName + ", error -  " + exp);
            }
        }

        if (!success)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_MULTI_PROCESS);

            return_value = prefs.getBoolean(prefName, default_value);
            PlacerLogger.d("PersistentData: getBoolean: TrayData Missed key - " + prefName + " with ret value - " + return_value);

            if (trayData != null)
            {
                try {
                    // Back-fills Tray. A failure here is only logged, and the value read from
                    // shared preferences is still returned.
                    trayData.put(prefName, return_value);
                }
                catch (Exception exp) {
                    PlacerLogger.e("PersistentData: getBoolean: TrayData failed to persist the value. key - " + prefName + ", error -  " + exp);
                }
            }
        }

        return return_value;
    }

    /**
     * Same Tray-then-shared-preferences lookup and back-fill as getPrefBool, for long values.
     * Getters in this class pass -1 or 0 as the "never stored" default.
     */
    public static long getPrefLong(Context context, String prefName, long default_value) {

        long return_value = default_value;
        boolean success = false;

        TrayData trayData = TrayData.getInstance(context);
        if (trayData != null) {
            try {
                return_value = trayData.getLong(prefName);
                success = true;
            } catch (com.talsanix.library.tray.core.ItemNotFoundException exp) {
                // key not in Tray yet; fall back to shared preferences
            } catch (Exception exp) {
                PlacerLogger.e("PersistentData: getLong: TrayData failed. key - " + prefName + ", error -  " + exp);
            }
        }

        if (!success)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_MULTI_PROCESS);

            return_value = prefs.getLong(prefName, default_value);
            PlacerLogger.d("PersistentData: getLong: TrayData Missed key - " + prefName + " with ret value - " + return_value);

            if (trayData != null)
            {
                try {
                    trayData.put(prefName, return_value);
                }
                catch (Exception exp) {
                    PlacerLogger.e("PersistentData: getLong: TrayData failed to persist the value. key - " + prefName + ", error -  " + exp);
                }
            }
        }

        return return_value;
    }

    /**
     * Same lookup and back-fill for int values; it also reads the per-monitor serials, where a
     * missing key reads as 0 and that 0 is then stored in Tray.
     */
    public static int getPrefInt(Context context, String prefName, int default_value) {

        int return_value = default_value;
        boolean success = false;

        TrayData trayData = TrayData.getInstance(context);
        if (trayData != null) {
            try {
                return_value = trayData.getInt(prefName);
                success = true;
            } catch (com.talsanix.library.tray.core.ItemNotFoundException exp) {
                // key not in Tray yet; fall back to shared preferences
            } catch (Exception exp) {
                PlacerLogger.e("PersistentData: getInt: TrayData failed. key - " + prefName + ", error -  " + exp);
            }
        }

        if (!success)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_MULTI_PROCESS);

            return_value = prefs.getInt(prefName, default_value);
            PlacerLogger.d("PersistentData: getInt: TrayData Missed key - " + prefName + " with ret value - " + return_value);

            if (trayData != null)
            {
                try {
                    trayData.put(prefName, return_value);
                }
                catch (Exception exp) {
                    PlacerLogger.e("PersistentData: getInt: TrayData failed to persist the value. key - " + prefName + ", error -  " + exp);
                }
            }

        }

        return return_value;
    }


    /**
     * Same lookup and back-fill for float values.
     */
    public static float getPrefFloat(Context context, String prefName, float default_value) {

        float return_value = default_value;
        boolean success = false;

        TrayData trayData = TrayData.getInstance(context);
        if (trayData != null) {
            try {
                return_value = trayData.getFloat(prefName);
                success = true;
            } catch (com.talsanix.library.tray.core.ItemNotFoundException exp) {
                // key not in Tray yet; fall back to shared preferences
            } catch (Exception exp) {
                PlacerLogger.e("PersistentData: getInt: TrayData failed. key - " + prefName + ", error -  " + exp);
            }
        }

        if (!success)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_MULTI_PROCESS);

            return_value = prefs.getFloat(prefName, default_value);
            PlacerLogger.d("PersistentData: getInt: TrayData Missed key - " + prefName + " with ret value - " + return_value);

            if (trayData != null)
            {
                try {
                    trayData.put(prefName, return_value);
                }
                catch (Exception exp) {
                    PlacerLogger.e("PersistentData: getInt: TrayData failed to persist the value. key - " + prefName + ", error -  " + exp);
                }
            }

        }

        return return_value;
    }

    /**
     * Same lookup and back-fill for strings. When the default is null and the key is absent from
     * both stores, null is returned and passed to Tray's put.
     */
    public static String getPrefString(Context context, String prefName, String default_value) {

        String return_value = default_value;
        boolean success = false;

        TrayData trayData = TrayData.getInstance(context);
        if (trayData != null) {
            try {
                return_value = trayData.getString(prefName);
                success = true;
            } catch (com.talsanix.library.tray.core.ItemNotFoundException exp) {
                // key not in Tray yet; fall back to shared preferences
            } catch (Exception exp) {
                PlacerLogger.e("PersistentData: getPrefString: TrayData failed. key - " + prefName + ", error -  " + exp);
            }
        }

        if (!success)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_MULTI_PROCESS);

            return_value = prefs.getString(prefName, default_value);
            PlacerLogger.d("PersistentData: getPrefString: TrayData Missed key - " + prefName + " with ret value - " + return_value);

            if (trayData != null)
            {
                try {
                    trayData.put(prefName, return_value);
                }
                catch (Exception exp) {
                    PlacerLogger.e("PersistentData: getPrefString: TrayData failed to persist the value. key - " + prefName + ", error - " + exp);
                }
            }

        }

        return return_value;
    }


    /**
     * Writes to Tray, then always to shared preferences with a synchronous commit, so the value
     * reaches shared preferences even when Tray is unavailable. Failures in either store are only
     * logged, and nothing is returned to the caller.
     */
    public static void putPref(Context context, String prefName, boolean prefValue) {
        boolean success = false;

        PreferenceAccessor trayData = TrayData.getInstance(context);
        if (trayData != null) {
            try {
                success = trayData.put(prefName, prefValue);
            }
            catch (Exception exp) {
                PlacerLogger.e("PersistentData: putPref(boolean) in tray data: commit failed. key - " + prefName + ", error -  " + exp);
            }
        }

        // Reached when Tray is null, when put returned false, or when put threw.
        if (!success) {
            PlacerLogger.e( "PersistentData: putPref(boolean) in tray data: commit failed. key - " + prefName + ", value - " + prefValue);
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(prefName, prefValue);
        // commit writes synchronously and reports whether the write succeeded, so the failure log
        // below reflects the real outcome.
        success = edit.commit();

        if (!success) {
            PlacerLogger.e( "PersistentData: putPref(boolean) in shared preferences: commit failed. key - " + prefName + ", value - " + prefValue);
        }
        PlacerLogger.i( "PersistentData: putPref(boolean) key - " + prefName + ", value - " + prefValue + " in shared preferences");

    }

    /**
     * Same dual write as the boolean overload, for int values; increaseRunningMonitorSerialNum
     * stores serials through it.
     */
    public static void putPref(Context context, String prefName, int prefValue) {
        boolean success = false;

        PreferenceAccessor trayData = TrayData.getInstance(context);
        if (trayData != null) {
            try {
                success = trayData.put(prefName, prefValue);
            }
            catch (Exception exp) {
                PlacerLogger.e("PersistentData: putPref(int) in tray data: commit failed. key - " + prefName + ", error -  " + exp);
            }
        }

        if (!success) {
            PlacerLogger.e( "PersistentData: putPref(int) in tray data: commit failed. key - " + prefName + ", value - " + prefValue);
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(prefName, prefValue);
        success = edit.commit();

        if (!success) {
            PlacerLogger.e( "PersistentData: putPref(int) in shared preferences: commit failed. key - " + prefName + ", value - " + prefValue);
        }
        PlacerLogger.i( "PersistentData: putPref(int) key - " + prefName + ", value - " + prefValue + " in shared preferences");
    }

    /**
     * Same dual write for long values, used for the timestamps in this class.
     */
    public static void putPref(Context context, String prefName, long prefValue) {
        boolean success = false;

        PreferenceAccessor trayData = TrayData.getInstance(context);
        if (trayData != null) {
            try {
                success = trayData.put(prefName, prefValue);
            }
            catch (Exception exp) {
                PlacerLogger.e("PersistentData: putPref(long) in tray data: commit failed. key - " + prefName + ", error -  " + exp);
            }
        }

        if (!success) {
            PlacerLogger.e( "PersistentData: putPref(long) in tray data: commit failed. key - " + prefName + ", value - " + prefValue);
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(prefName, prefValue);
        success = edit.commit();

        if (!success) {
            PlacerLogger.e( "PersistentData: putPref(long) in shared preferences: commit failed. key - " + prefName + ", value - " + prefValue);
        }
        PlacerLogger.i( "PersistentData: putPref(long) key - " + prefName + ", value - " + prefValue + " in shared preferences");
    }

    /**
     * Same dual write for float values.
     */
    public static void putPref(Context context, String prefName, float prefValue) {
        boolean success = false;

        PreferenceAccessor trayData = TrayData.getInstance(context);
        if (trayData != null) {
            try {
                success = trayData.put(prefName, prefValue);
            }
            catch (Exception exp) {
                PlacerLogger.e("PersistentData:  putPref(float) in tray data: commit failed. key - " + prefName + ", error -  " + exp);
            }
        }

        if (!success) {
            PlacerLogger.e( "PersistentData: putPref(float) in tray data: commit failed. key - " + prefName + ", value - " + prefValue);
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat(prefName, prefValue);
        success = edit.commit();

        if (!success) {
            PlacerLogger.e( "PersistentData: putPref(float) in shared preferences: commit failed. key - " + prefName + ", value - " + prefValue);
        }
        PlacerLogger.i( "PersistentData: putPref(float) key - " + prefName + ", value - " + prefValue + " in shared preferences");
    }

    /**
     * Same dual write for strings, but it returns the shared-preferences commit result, so a Tray
     * failure on its own does not make it return false.
     */
    public static boolean putPref(Context context, String prefName, String value) {
        boolean success = false;

        PreferenceAccessor trayData = TrayData.getInstance(context);
        if (trayData != null) {
            try {
                success = trayData.put(prefName, value);
            }
            catch (Exception exp) {
                PlacerLogger.e("PersistentData:  putPref(String) in tray data: commit failed. key - " + prefName + ", error -  " + exp);
            }
        }

        if (!success) {
            PlacerLogger.e( "PersistentData: putPref(String) in tray data: commit failed. key - " + prefName);
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(prefName, value);
        // Overwrites the Tray result, so only this commit decides the return value.
        success = edit.commit();

        if (!success) {
            PlacerLogger.e( "PersistentData: putPref(String) in shared preferences: commit failed. key - " + prefName);
        }
        PlacerLogger.i( "PersistentData: putPref(String) key - " + prefName + " in shared preferences");

        return success;
    }

    /**
     * Removes the key from both stores. Removing it from Tray alone would let the next getPref
     * read copy the old value back from shared preferences.
     */
    public static void removePref(Context context, String prefName) {
        boolean success = false;

        PreferenceAccessor trayData = TrayData.getInstance(context);
        if (trayData != null) {
            try {
                success = trayData.remove(prefName);
            }
            catch (Exception exp) {
                PlacerLogger.e("PersistentData:  removePref from tray data: commit failed. key - " + prefName + ", error -  " + exp);
            }
        }

        if (!success) {
            PlacerLogger.e( "PersistentData: removePref from tray data: commit failed. key - " + prefName);
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(prefName);
        success = edit.commit();

        if (!success) {
            PlacerLogger.e( "PersistentData: removePref from shared preferences: commit failed. key - " + prefName);
        }
        PlacerLogger.i( "PersistentData: remove: " + prefName + " from shared preferences");
    }

    /**
     * Returns null when no token is stored in either store.
     */
    public static String getAccessToken(Context context) { return getPrefString(context, PREF_NAME_ACCESS_TOKEN, null); }
    /**
     * Updates the in-memory token held by PlacerObjectRequest first, then persists the token and
     * the current time in milliseconds as its timestamp.
     */
    public static void setAccessToken(Context context, String accessToken) {
        PlacerLogger.d("PersistentData: setAccessToken: setting token");

        // Blank tokens are ignored
        if (StringUtils.isBlank(accessToken)) {
            // Returning here leaves the stored token, its timestamp and the in-memory token
            // unchanged.
            return;
        }

        PlacerObjectRequest.setAccessToken(accessToken);
        putPref(context, PREF_NAME_ACCESS_TOKEN, accessToken);
        putPref(context,PREF_NAME_ACCESS_TOKEN_TS, System.currentTimeMillis());
    }

    /**
     * 0 means no token timestamp has been stored.
     */
    public static long getAccessTokenTimestamp(Context context) { return getPrefLong(context,PREF_NAME_ACCESS_TOKEN_TS, 0); }

    public static String getPrivateKey(Context context) { return getPrefString(context, PREF_NAME_PRIVATE_KEY, null); }
    /**
     * Unlike setAccessToken, it stores the value without a blank check and records no timestamp.
     */
    public static void setPrivateKey(Context context, String privateKey) {
        PlacerLogger.d("PersistentData: setPrivateKey: setting key");
        putPref(context, PREF_NAME_PRIVATE_KEY, privateKey);
    }
    /**
     * Defaults to true, so this reads as a first run until a value has been stored in either
     * store.
     */
    public static boolean isFirstRun(Context context) { return getPrefBool(context,PREF_NAME_IS_FIRST_RUN, true); }
    public static void setFirstRun(Context context, boolean isFirstRun) { putPref(context,PREF_NAME_IS_FIRST_RUN, isFirstRun); }

    /**
     * Returns the serial loaded for this type at initialization, not the current running one. Only
     * types with a non-null handler have an entry, so callers must pass one of those.
     */
    public synchronized int getDeltaFromRunningSerial(MonitorType monitorType) {
        return sSerialsDeltas.get(monitorType);
    }

    /**
     * Returns the running serial number of the given monitor type,
     * loading it from the preferences when it is not cached.
     * @param monitorType
     */
    public synchronized int getRunningMonitorSerialNum(MonitorType monitorType) {
        int serialNum;
        // The cache is keyed by handler name, so monitor types whose handlers share a name share
        // one counter.
        if (sGlobalSerials.containsKey(monitorType.getHandler().getName())) {
            serialNum = sGlobalSerials.get(monitorType.getHandler().getName());
        } else {
            // On a cache miss it reads the persisted value (0 if never stored) and caches it, so
            // later calls skip the prefs.
            serialNum = getPrefInt(mContext, PREF_NAME_SERIAL_PREFIX + monitorType.getHandler().getName(), 0);
            sGlobalSerials.put(monitorType.getHandler().getName(), serialNum);
        }

        return serialNum;
    }

    /**
     * For any monitor type, increase the running serial number and
     * persist the new value.
     */
    public synchronized void increaseRunningMonitorSerialNum(MonitorType monitorType) {
        // Expects the handler name to be cached already, by initSerialNumbers or
        // getRunningMonitorSerialNum. Example: a cached 41 becomes 42, which is cached and written
        // under "serial_for_" plus the handler name.
        int serialNum = sGlobalSerials.get(monitorType.getHandler().getName()) + 1;
        sGlobalSerials.put(monitorType.getHandler().getName(), serialNum);
        // Persisting each increment lets the counter resume from the last value after a restart,
        // because initSerialNumbers reloads it from this key.
        putPref(mContext, PREF_NAME_SERIAL_PREFIX + monitorType.getHandler().getName(), serialNum);
        PlacerLogger.d(TAG, "PersistentData: increaseRunningMonitorSerialNum: " +
                "Setting running (next) serial number for " +
                monitorType.getHandler().getName() +
                " - " +
                serialNum);
    }

    /**
     * -1 means no attempt time has been stored.
     */
    public static long getLastTimeAttemptedToReportToServer(Context context) { return getPrefLong(context,PREF_NAME_LAST_TIME_ATTEMPTED_TO_REPORT_TO_SERVER,-1); }
    public static void setLastTimeAttemptedToReportToServer(Context context, long lastTimeAttemptedToReportToServer) {
        PlacerLogger.d("PersistentData: setLastTimeAttemptedToReportToServer: reportTimeInMillis: " + lastTimeAttemptedToReportToServer);
        putPref(context,PREF_NAME_LAST_TIME_ATTEMPTED_TO_REPORT_TO_SERVER, lastTimeAttemptedToReportToServer);
    }

    /**
     * -1 means no successful report time has been stored.
     */
    public static long getLastSuccessfulReportTimeToServer(Context context) { return getPrefLong(context,PREF_NAME_LAST_SUCCESSFUL_REPORT_TIME,-1); }
    public static void setLastSuccessfulReportTimeToServer(Context context, long reportTimeInMillis) {
        PlacerLogger.d("PersistentData: setLastSuccessfulReportTimeToServer: reportTimeInMillis: " + reportTimeInMillis);
        putPref(context,PREF_NAME_LAST_SUCCESSFUL_REPORT_TIME,reportTimeInMillis);
    }

    /**
     * -1 means no log flush time has been stored.
     */
    public static long getLastFlushLogsToServer(Context context) { return getPrefLong(context,PREF_NAME_LAST_FLUSH_LOGS_TO_SERVER,-1); }
    public static void setLastFlushLogsToServer(Context context, long reportTimeInMillis) {
        PlacerLogger.d("PersistentData: setLastFlushLogsToServer: reportTimeInMillis - " + reportTimeInMillis);
        putPref(context,PREF_NAME_LAST_FLUSH_LOGS_TO_SERVER, reportTimeInMillis);
    }

    /**
     * Returns null until a base URL has been stored.
     */
    public static String getApiServerBaseUrl(Context context) { return getPrefString(context, PREF_NAME_SERVER_BASE_URL, null); }
    public static void setApiServerBaseUrl(Context context, String serverBaseUrl) {
        // Unlike setAccessToken, a null or blank URL is passed straight to putPref.
        putPref(context, PREF_NAME_SERVER_BASE_URL, serverBaseUrl);
        PlacerLogger.d("PersistentData: setApiServerBaseUrl: serverBaseUrl - " + serverBaseUrl);
    }

    /**
     * Returns null until a config base URL has been stored.
     */
    public static String getRemoteConfigBaseUrl(Context context) { return getPrefString(context,PREF_NAME_CONFIG_SERVER_BASE_URL, null); }
    public static void setRemoteConfigBaseUrl(Context context, String serverUrl) {
        PlacerLogger.d("PersistentData: setRemoteConfigBaseUrl: serverUrl - " + serverUrl);
        putPref(context,PREF_NAME_CONFIG_SERVER_BASE_URL, serverUrl);
    }

    /**
     * Defaults to true when no value has been stored.
     */
    public static boolean wasLastLocationDiscarded(Context context) { return getPrefBool(context,PREF_NAME_LAST_LOCATION_DISCARD, true); }
    public static void setLastLocationDiscarded(Context context, boolean isLocationDiscarded) { putPref(context,PREF_NAME_LAST_LOCATION_DISCARD, isLocationDiscarded); }

    /**
     * Returns null until a hostname has been stored.
     */
    public static String getLoggerHostname(Context context) { return getPrefString(context, PREF_NAME_LOGGER_HOSTNAME, null); }
    public static void setLoggerHostname(Context context, String hostName) {
        PlacerLogger.d("PersistentData: setLoggerHostname: hostname - " + hostName);
        putPref(context, PREF_NAME_LOGGER_HOSTNAME, hostName);
    }

    /**
     * Called from the constructor. It initializes Endpoints with the application context, sets the
     * request app key only when one is stored, and then fills both serial caches from the prefs.
     */
    public void loadValuesFromPrefs() {

        PlacerLogger.d("PersistentData: loadValuesFromPrefs: start");

        Endpoints.Init(mContext);


        String appKey = new AppKeyDao(mContext, SdkProcess.PLACER).getAppKey();
        // A null key leaves PlacerObjectRequest's current app key as it is.
        if (appKey != null) {
            PlacerObjectRequest.setAppkey(appKey);
        }
        initSerialNumbers();
    }

    /**
     * Skips types without a handler, so neither map gets an entry for them. Each loaded serial
     * goes into both maps: sGlobalSerials then moves on with increments, while sSerialsDeltas
     * keeps the loaded starting value.
     */
    private void initSerialNumbers() {
        for (MonitorType monitorType : MonitorType.values()) {
            if (monitorType.getHandler() != null) {
                int serialNum = getPrefInt(mContext, PREF_NAME_SERIAL_PREFIX + monitorType.getHandler().getName(), 0);
                // Replaces any value already cached under that name with the persisted one.
                sGlobalSerials.put(monitorType.getHandler().getName(), serialNum);

                // Keyed by monitor type, not handler name, so each type keeps its own starting
                // value.
                sSerialsDeltas.put(monitorType, serialNum);
            }
        }
    }

}
