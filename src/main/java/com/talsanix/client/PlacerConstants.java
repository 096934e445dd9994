package com.talsanix.client;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * Shared constants for the client. Every field except ACTIVE_SERVER is a static final primitive or
 * String set from a constant expression. Java copies such values into each class that reads them,
 * so changing one means recompiling those readers too. The time values are in milliseconds and are
 * built from the TIME_MILLIS_CONST_* units declared near the end of the class.
 */
public class PlacerConstants {

    /**
     * The Play Services version code for 12.0.0 is written as 1200000, with two digits per
     * component after the major number.
     */
    public static final int PLAY_SERVICES_VERSION_CODE_12_0_0 = 1200000;
    /**
     * The outdated-GMS developer message embeds this number through string concatenation at
     * compile time. Changing it changes the message text as well.
     */
    public static final int MIN_GMS_REQUIRED_VERSION = PLAY_SERVICES_VERSION_CODE_12_0_0;
    /**
     * This is used to indicate an undefined integer value stored at {@link android.content.SharedPreferences}
     */
    public static final int INVALID_INTEGER = -9009;
    /**
     * This is used to indicate an undefined long value stored at {@link android.content.SharedPreferences}
     */
    public static final long INVALID_LONG = -9009;

    /**
     * The server URL that the placer client is using to report the locations to.
     */
    public static final String SERVER_URL_API_PLACER_PROD = "https://api.vendor.example";
    /**
     * Where to fetch server configuration for routing
     */
    public static final String SERVER_URL_CONF_OATH = "https://rcfg.partner.example";
    /**
     * Alternative API server URL
     */
    public static final String SERVER_URL_API_OATH = "https://mobile-staging-api.partner.example";
    /**
     * The server host that the logger is using as an endpoint
     */
    public static final String SERVER_HOST_LOGGER_OATH = "mobile-staging-api.partner.example";
    /**
     * Not final, so any class can reassign it at runtime. Readers always see the current value
     * rather than a copy made at compile time. It starts as SERVER_URL_API_PLACER_PROD.
     */
    public static String ACTIVE_SERVER = SERVER_URL_API_PLACER_PROD;
    /**
     * A compile-time constant. Code guarded by it can be dropped by the compiler in reading
     * classes, so flipping it needs those classes rebuilt.
     */
    public static final boolean ALWAYS_REPORT_TO_SERVER = false;

    public static final String HTTP_HEADER_PLACER_APPKEY = "P-APPKEY";
    public static final String HTTP_HEADER_PLACER_HOSTING_APP_DETAILS = "P-APPINFO";
    public static final String HTTP_HEADER_PLACER_UDID = "P-UDID";
    /**
     * The default limit for the count of GPS bursts in a 24 hours time span.
     */
    public static final int DEFAULT_LIMIT_COUNT_FOR_DAILY_GPS_BURSTS = 8;
    /**
     * The default limit count of invocation of the remote API in a day
     */
    public static final int DEFAULT_LIMIT_COUNT_FOR_REMOTE_API = 999;
    /**
     * The size of the limitation of GPS invocations, the HashMap that stores the timestamp of the GPS invocation keys will not grow to be more than this size
     */
    public static final int GPS_INVOCATIONS_MEMORY_COUNT = 50;
    /**
     * The default limit for the amount of beacons to pull from the server.
     */
    public static final int DEFAULT_LIMIT_FOR_BEACONS_COUNT_FETCHED_FROM_SERVER = 20;
    /**
     * The default limit for the amount of geofences allowed by Placer in a single setting
     */
    public static final int DEFAULT_LIMIT_FOR_GEOFENCES_COUNT = 50;
    /**
     * The default limit for the amount of geofences Placer uses for a daily updates
     */
    public static final int DEFAULT_LIMIT_COUNT_FOR_DAILY_GMS_GEOFENCES_UPDATES = 16;
    /**
     * The default limit count of entities that are grabbed out of the DB at once
     */
    public static final int DEFAULT_LIMIT_AMOUNT_OF_TO_READ_FROM_DB_AT_ONCE = 500;

    /**
     * List of runtime permissions (name) which Placer requires.
     */
    public static final String[] PLACER_REQUIRED_RUNTIME_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Configuration keys for running Placer using properties file
     */

    /**
     * Property key - used to have the geofences (GMS)
     */
    public static final String PROPERTIES_FILE_KEY_MONITOR_GMS_GEOFENCE = "monitor_geofence";
    /**
     * Property key - used to have the activity transitions monitor running
     */
    public static final String PROPERTIES_FILE_KEY_MONITOR_ACTIVITY_TRANSITIONS = "monitor_activity_transitions";
    /**
     * Property key - used to have the wifi monitor running (on it's own schedule)
     */
    public static final String PROPERTIES_FILE_KEY_MONITOR_WIFI_DATA = "monitor_wifi_data";
    /**
     * Property key - used to have the GPS location monitor running
     */
    public static final String PROPERTIES_FILE_KEY_MONITOR_LOCATION = "monitor_location";
    /**
     * Property key - used to have the beacon monitor running
     */
    public static final String PROPERTIES_FILE_KEY_MONITOR_BEACONS = "monitor_beacons";
    /**
     * Property key - used to indicate Placer what to do when mini visit is detected
     */
    public static final String PROPERTIES_FILE_KEY_OPTION_GPS_FOR_MINI_VISITS = "option_gps_for_mini_visits";
    /**
     * Property key - used to indicate Placer what to do when mini visit is detected
     */
    public static final String PROPERTIES_FILE_KEY_OPTION_IMMEDIATE_REPORT_MINI_VISITS = "option_immediate_report_mini_visits";
    /**
     * Property key - used to have the beacon monitor running on KitKat
     */
    public static final String PROPERTIES_FILE_KEY_MONITOR_BEACONS_ENABLE_KITKAT = "monitor_beacons_enable_kitkat";
    /**
     * Property key - used to setup beacon filters (e.g. filtering which beacons are relevant for the app)
     */
    public static final String PROPERTIES_FILE_KEY_MAX_BEACONS_FILTERS = "max_beacons_filters";
    /**
     * Property key - used to change the max amount of geofences that Placer is working with
     */
    public static final String PROPERTIES_FILE_KEY_MAX_NUM_OF_GEOFENCES = "max_num_of_geofences";
    /**
     * Property key - used to indicate if the beacons detection can bring the app into static mode.
     */
    public static final String PROPERTIES_FILE_KEY_OPTION_ENTER_STATIC_BY_BEACONS = "option_enter_static_by_beacons";
    /**
     * Property key - used to indicate if the WiFi changes detection can bring the app into static mode.
     */
    public static final String PROPERTIES_FILE_KEY_OPTION_ENTER_STATIC_BY_WIFI = "option_enter_static_by_wifi";
    /**
     * Property key - used to indicate if the isFlight service should be running
     */
    public static final String PROPERTIES_FILE_KEY_FLIGHT_DETECTION = "flight_detection";
    /**
     * Property key - used to allow sending installed apps on the device
     */
    public static final String PROPERTIES_FILE_KEY_MONITOR_INSTALLED_APPS = "monitor_installed_apps";
    /**
     * Property key - used to enable or disable the battery state monitor
     */
    public static final String PROPERTIES_FILE_KEY_MONITOR_POWER = "monitor_power";
    /**
     * Property key - used to enable or disable Placer's push notification and related functionality
     */
    public static final String PROPERTIES_FILE_KEY_PUSH_ENABLED = "push_enabled";
    /**
     * Property key - used to configure Placer for Interactive mode
     */
    public static final String PROPERTIES_FILE_KEY_INTERACTIVE_MODE = "interactive_mode";
    /**
     * Property key - used to configure Placer for Triggers notifications
     */
    public static final String PROPERTIES_FILE_KEY_TRIGGER_NOTIFICATIONS = "trigger_notifications_enabled";
    /**
     * Property key - used to configure Placer to display notifications to the end-user
     */
    public static final String PROPERTIES_FILE_KEY_OPTION_DISPLAY_NOTIFICATIONS = "option_display_notifications";
    /**
     * Property key - used to configure Placer logging level
     */
    public static final String PROPERTIES_FILE_KEY_LOGGING_LEVEL = "logging_level";
    /**
     * Property key - used to configure Placer api server url
     */
    public static final String PROPERTIES_FILE_KEY_API_SERVER_BASE_URL = "server_base_url";
    /**
     * Property key - used to configure Placer for forbidden keys for data in triggers
     */
    public static final String PROPERTIES_FILE_KEY_FORBIDDEN_DATA_KEYS = "forbidden_data_keys";

    /**
     * The user ID defined by the hosting application
     */
    public static final String SERVER_KEY_NAME_APP_USER_ID = "app_user_id";

    /**
     * Shown to the developer when GMS is not available
     */
    public static final String MESSAGE_FOR_DEVELOPER_MISSING_GMS = "Google Play Services (GMS) not available. " +
            "Please add it to improve location tracking, and reduce battery drain. " +
            "Please contact support@vendor.example for further details";
    /**
     * Printed as a warning when running Placer client without the minimal required GMS version
     */
    public static final String MESSAGE_FOR_DEVELOPER_OUTDATED_GMS_VERSION = "Google Play Services (GMS) version is outdated. " +
            "Please upgrade to version " + MIN_GMS_REQUIRED_VERSION + " or higher to improve location tracking, and reduce battery drain. " +
            "Please contact support@vendor.example for further details";

    /**
     * Printed as a warning when running Placer client without the GMS version required for activity transitions
     */
    public static final String MESSAGE_FOR_DEVELOPER_OUTDATED_ACTIVITY_TRANSITION_GMS_VERSION = "Google Play Services (GMS) version is outdated. " +
            "Please upgrade to version " + PLAY_SERVICES_VERSION_CODE_12_0_0 + " or higher to improve location tracking, and reduce battery drain. " +
            "Please contact support@vendor.example for further details";

    /**
     * Shown to the developer when the GMS dependency is missing
     */
    public static final String MESSAGE_FOR_DEVELOPER_GMS_MISSING = "Google Play Services (GMS) is missing. " +
            "Please add it as a dependency for your app as it will improve location tracking, and reduce battery drain. " +
            "Please contact support@vendor.example for further details";
    /**
     * This is the number of milliseconds to wake up after jobs/alarms that should cause us to do something
     */
    public static final long TIME_MILLIS_DAILY_WAKEUPS_INTERVAL = AlarmManager.INTERVAL_HALF_DAY;

    /**
     * GMS geofences and beacons have the same every 12H, to know if to wakeup Placer or someone else woke us up
     */
    public static final long TIME_MILLIS_TIMER_MONITOR_THRESHOLD = TIME_MILLIS_DAILY_WAKEUPS_INTERVAL;

    /**
     * This is the number of milliseconds to wake up after jobs/alarms that should cause us to do something
     */
    public static final long TIME_MILLIS_DEFAULT_DELAY_HATCHRATE = AlarmManager.INTERVAL_DAY;

    /**
     * This reads TIME_MILLIS_CONST_ONE_MINUTE before its declaration. That compiles only because
     * it is qualified with the class name, and it yields the right value only because both
     * operands are compile-time constants folded by the compiler. If ONE_MINUTE stopped being a
     * constant expression, this would read 0 during class initialization. The value is 10 * 60,000
     * = 600,000 ms. The AOSP network interval copies it, and the network skip threshold is a
     * twentieth of it, 30,000 ms.
     */
    public static final long TIME_MILLIS_BATCHED_NETWORK_PROVIDER_TIME_INTERVAL = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE * 10;
    /**
     * The batched location services FUE (fastest update interval) cannot be faster than the {@link PlacerConstants#TIME_MILLIS_BATCHED_NETWORK_PROVIDER_TIME_INTERVAL}
     */
    public static final long TIME_MILLIS_BATCHED_LOCATIONS_FASTEST_UPDATE_INTERVAL = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE * 4;
    /**
     * The passive provider FUE (fastest update interval) cannot be faster than the {@link PlacerConstants#TIME_MILLIS_PASSIVE_PROVIDER_TIME_INTERVAL}
     */
    public static final long TIME_MILLIS_PASSIVE_LOCATIONS_FASTEST_UPDATE_INTERVAL = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE * 15;
    /**
     * Update timeout on AOSP (for pre-GMS) to be equal to the batched network provider interval
     */
    public static final long TIME_MILLIS_AOSP_NETWORK_LOCATIONS_TIME_INTERVAL = TIME_MILLIS_BATCHED_NETWORK_PROVIDER_TIME_INTERVAL;
    /**
     * Minimal update distance on AOSP (for pre-GMS)
     */
    public static final float DISTANCE_METERS_AOSP_NETWORK_LOCATIONS_MIN_DISTANCE = 100f;
    /**
     * Update interval of the passive provider
     */
    public static final long TIME_MILLIS_PASSIVE_PROVIDER_TIME_INTERVAL = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE * 20;
    /**
     * Update distance interval of the passive provider
     */
    public static final float DISTANCE_METERS_PASSIVE_PROVIDER_INTERVAL = 10f;
    /**
     * Delay (ms) before waking up after the user was created.
     */
    public static final long TIME_MILLIS_WAKE_UP_AFTER_CREATE_USER = PlacerConstants.TIME_MILLIS_CONST_ONE_SECOND * 30;
    /**
     * Delay (ms) related to creating the user
     */
    public static final long TIME_MILLIS_CREATE_USER_DELAY = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE * 15;
    /**
     * Timeout (ms) for a GPS request.
     */
    public static final long TIME_MILLIS_GPS_TIMEOUT = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE * 1;

    /**
     * There is a hard limit of 60s on GMS GPS location updates lifetime/expiration
     */
    public static final long TIME_MILLIS_GMS_GPS_EXPIRATION_DURATION = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE;
    /**
     * Interval of 10s for GMS GPS location updates
     */
    public static final long TIME_MILLIS_GMS_GPS_LOCATION_TIME_INTERVAL = PlacerConstants.TIME_MILLIS_CONST_ONE_SECOND * 10;
    /**
     * Set the minimum displacement in meters. This will change the interval to be the fastest interval that you might receive updates.
     * The fastest time required between location update. If an update is available earlier from another GMS app, you will get it.
     */
    public static final float GMS_GPS_DISPLACEMENT_METERS = 1f;

    /**
     * On some devices updating location too often will produce receiving low accuracy values.
     */
    public static final long TIME_MILLIS_IMMEDIATE_LOCATION_TIME_INTERVAL = 20; //ms
    /**
     * A minimum distance of 0 means updates are not filtered by movement. Together with the 20 ms
     * interval above, this asks for updates as often as the provider delivers them.
     */
    public static final float DISTANCE_METERS_IMMEDIATE_LOCATION_DISTANCE_INTERVAL = 0; //meters

    /**
     * Hard limit (ms) for the GPS timeout.
     */
    public static final long TIME_MILLIS_GPS_TIMEOUT_HARD_LIMIT = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE;
    /**
     * When no other transport is available we try to push the batched reports to the server, try to not drain the battery
     */
    public static final long TIME_MILLIS_NETWORKING_WINDOW = TIME_MILLIS_DEFAULT_DELAY_HATCHRATE / 2;
    /**
     * When we gather visits, we wait maximum of 6 hours before flushing them to the backend
     */
    public static final long TIME_MILLIS_MAX_INTERVAL_BETWEEN_REPORTS_MSEC = TimeUnit.HOURS.toMillis(6);
    /**
     * {@link android.os.PowerManager.WakeLock#acquire(long)}
     * This ensures wakelocks are released by the app calling it, if something goes wrong.
     */
    public static final long TIME_MILLIS_WAKELOCK_TIMEOUT_FOR_NETWORK = PlacerConstants.TIME_MILLIS_CONST_ONE_SECOND * 10;
    /**
     * Access token stored for the user expires after 23 hours
     */
    public static final long TIME_MILLIS_MAX_ACCESS_TOKEN_AGE = AlarmManager.INTERVAL_HOUR * 23;
    /**
     * Minimum duration before consecutive failed login attempts
     */
    public static final long TIME_MILLIS_MIN_TIME_BETWEEN_LOGIN_ATTEMPTS = AlarmManager.INTERVAL_HOUR;

    /**
     * This is the interval to invoke the WiFi monitor response.
     */
    public static final long TIME_MILLIS_INTERVAL_WIFI_MONITOR_INVOKE = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    /**
     * Max time to run the network updates (batched/passive)
     */
    public static final long TIME_MILLIS_MAX_WAIT_TIME_NETWORK_LOCATIONS = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE * 30;
    /**
     * The network provider is with one-shot updates - hence we check a cool-off period when it runs again
     */
    public static final long TIME_MILLIS_NETWORK_PROVIDER_SKIP_THRESHOLD = PlacerConstants.TIME_MILLIS_AOSP_NETWORK_LOCATIONS_TIME_INTERVAL / 20;
    /**
     * Passive updates cool off before we activate passive
     */
    public static final long TIME_MILLIS_PASSIVE_PROVIDER_SKIP_THRESHOLD = PlacerConstants.TIME_MILLIS_PASSIVE_PROVIDER_TIME_INTERVAL / 40;
    /**
     * Max time difference for deduplicating WiFi reports
     */
    public static final long TIME_MILLIS_MAX_DIFF_FOR_WIFI_DEDUP = 20000;
    /**
     * This is the time when we don't need GPS anymore once we're STILL for a given specified period in which we don't have motion detection.
     */
    public static final long TIME_MILLIS_STILL_DURATION_TO_STOP_LOCATION_UPDATES = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE * 15;
    /**
     * This is the time to wait between persistence checks.
     */
    public static final long TIME_MILLIS_PERSISTENCE_WATCHDOG_THRESHOLD = PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR;

    /**
     * Fixed background thread names sharing the "placer-bg-" prefix. Each one is unique, so every
     * purpose below is named separately.
     */
    public static final String THREAD_NAME_BG_THREAD_NETWORK_ONSUCCESS = "placer-bg-net-success";
    public static final String THREAD_NAME_BG_THREAD_NETWORK_ONERROR = "placer-bg-net-onerr";
    public static final String THREAD_NAME_BG_THREAD_STOPBEACONS = "placer-bg-sb";
    public static final String THREAD_NAME_BG_THREAD_JOBSCHEDULER_JOBFINISHED = "placer-bg-js-jf";

    /**
     * 3 * 60,000 = 180,000 ms.
     */
    public static final long TIME_MILLIS_MONITORED_BEACON_MAX_ABSENCE = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE * 3;

    /**
     * Base unit for every TIME_MILLIS_* value. It is a long, so products built on it use long
     * arithmetic rather than int.
     */
    public static final long TIME_MILLIS_CONST_ONE_SECOND = 1000;
    /**
     * Refers to ONE_MINUTE, which is declared below. This works only through the qualified name
     * and constant folding, as with the other forward references. The value is 60,000 * 60 =
     * 3,600,000 ms.
     */
    public static final long TIME_MILLIS_CONST_ONE_HOUR = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE * 60;
    /**
     * The int product 24 * 60 * 60 = 86,400 is widened when multiplied by the long ONE_SECOND,
     * giving 86,400,000 ms. The int part stays far below Integer.MAX_VALUE.
     */
    public static final long TIME_MILLIS_24H = 24 * 60 * 60 * TIME_MILLIS_CONST_ONE_SECOND;
    /**
     * ONE_SECOND must stay declared above this line, because it is referenced here by its simple
     * name. A simple-name forward reference in a static initializer does not compile. The value is
     * 60 * 1,000 = 60,000 ms.
     */
    public static final long TIME_MILLIS_CONST_ONE_MINUTE = 60 * TIME_MILLIS_CONST_ONE_SECOND;

    /**
     * Alias of PlacerLogger.TAG, so both names always give the same tag.
     */
    public static final String LOG_TAG = PlacerLogger.TAG;

    /**
     * Request codes for the location and activity recognition pending intents.
     */
    public static final int REQUEST_CODE_BATCHED_NETWORK_LOCATION = 30;
    /**
     * The request codes step by 10 and must stay distinct from one another. PendingIntents with
     * the same request code and an equal Intent are treated as one by Android. Reusing a code
     * could therefore replace or cancel another registration.
     */
    public static final int REQUEST_CODE_NETWORK_LOCATION = 40;
    public static final int REQUEST_CODE_IMMEDIATE_LOCATION = 50;
    public static final int REQUEST_CODE_GPS_LOCATION = 60;
    public static final int REQUEST_CODE_GEOFENCE_UPDATE = 70;
    public static final int REQUEST_CODE_PASSIVE_LOCATION = 80;
    public static final int REQUEST_CODE_ACTIVITY_RECOGNITION = 90;


    /**
     * This is the key for the beacons location data object sent to the broadcast receivers
     */
    public static final String EXTRA_KEY_BEACONS_LOCATION = "beacons_location";
    /**
     * This is the key for the fired geofence data object sent to the broadcast receivers
     */
    public static final String EXTRA_KEY_FIRED_GEOFENCE = "fired_geofence";
    /**
     * This is an action for listening on notifications for debugging purposes
     */
    public static final String DEBUG_INTENT_ACTION_SHOW_NOTIFICATION = "com.talsanix.action.DEBUG_SHOW_NOTIFICATION";
    /**
     * Extras for the {@link #DEBUG_INTENT_ACTION_SHOW_NOTIFICATION} intent
     */
    public static final String EXTRA_KEY_ARRAY_OF_IBEACONS = "array_ibeacons";
    /**
     * Extras for the {@link #DEBUG_INTENT_ACTION_SHOW_NOTIFICATION} intent
     */
    public static final String EXTRA_KEY_ARRAY_OF_EDDYSTONE_UID_BEACONS = "array_eddystone_uid";
    /**
     * Extras for the {@link #DEBUG_INTENT_ACTION_SHOW_NOTIFICATION} intent
     */
    public static final String EXTRA_KEY_ARRAY_OF_EDDYSTONE_TLM_BEACONS = "array_eddystone_tlm";
    /**
     * Extras for the {@link #DEBUG_INTENT_ACTION_SHOW_NOTIFICATION} intent
     */
    public static final String EXTRA_KEY_ARRAY_OF_EDDYSTONE_URL_BEACONS = "array_eddystone_url";
    /**
     * Extras for the {@link #DEBUG_INTENT_ACTION_SHOW_NOTIFICATION} intent
     */
    public static final String EXTRA_KEY_IS_STATIC = "is_static";
    /**
     * Extras for the {@link #DEBUG_INTENT_ACTION_SHOW_NOTIFICATION} intent
     */
    public static final String EXTRA_KEY_IS_INTERACTIVE = "is_interactive";
    /**
     * Extras for the {@link #DEBUG_INTENT_ACTION_SHOW_NOTIFICATION} intent
     */
    public static final String EXTRA_KEY_NOTIFICATION_ID = "notification_id";
    /**
     * Extras for the {@link #DEBUG_INTENT_ACTION_SHOW_NOTIFICATION} intent
     */
    public static final String EXTRA_KEY_FLIGHT_STATUS = "is_flight";

    /**
     * The value "enter_static_mode" is the key. Renaming the constant does not change what is
     * stored under it.
     */
    public static final String EXTRA_KEY_ENTER_STATIC = "enter_static_mode";
    /**
     * Key for the extra USER ID, used with {@link #INTENT_ACTION_LOGIN_AND_SEND_MONITORS}
     */
    public static final String EXTRA_KEY_USER_ID = "extra_user_id";

    /**
     * To have some custom data to represent the reason for the runs of the placer, etc.
     */
    public static final String EXTRA_KEY_DEBUG_STRING = "debug_string";
    /**
     * To set a user data to the Placer profile
     */
    public static final String EXTRA_KEY_USER_DATA = "user_data_map";
    /**
     * Activity Transition data
     */
    public static final String EXTRA_KEY_ACTIVITY_TRANSITION_JSON = "activity_transition_json";

    /**
     * Use this action to call the login_and_sendData method
     */
    public static final String INTENT_ACTION_LOGIN_AND_SEND_MONITORS = "com.talsanix.action.LOGIN_AND_SEND";
    /**
     * Use this intent to use the alarms manager invoke a scheduleMonitorsSetupUsingTimers
     */
    public static final String INTENT_ACTION_TIMER_TRIGGER = "com.talsanix.action.TIMER_TRIGGER";
    /**
     * Use this intent to use the alarms manager without awaking the phone to cancel the GPS (needed when we run on interactive mode)
     */
    public static final String INTENT_ACTION_TIMER_CANCEL_GPS = "com.talsanix.action.CANCEL_GPS";
    /**
     * Use this intent to use the alarms manager without awaking the phone to cancel the interactive mode
     */
    public static final String INTENT_ACTION_TIMER_CANCEL_INTERACTIVE = "com.talsanix.action.CANCEL_INTERACTIVE";
    /**
     * Use this intent to use the alarms manager and awake the phone
     */
    public static final String INTENT_ACTION_TIMER_TRIGGER_ALARM = "com.talsanix.action.TIMER_TRIGGER_ALARM";
    /**
     * Use this intent to send an immediate beacon packet.
     */
    public static final String INTENT_ACTION_BEACON_PACKET = "com.talsanix.action.BEACON_PACKET";
    /**
     * Use this intent to notify Placer there's a location report to be sent to the Placer service backend.
     */
    public static final String INTENT_ACTION_LOCATION_REPORT = "com.talsanix.action.LOCATION_REPORT";
    /**
     * Use this intent to notify Placer an interactive location was received.
     */
    public static final String INTENT_ACTION_INTERACTIVE_LOCATION_RECEIVED = "com.talsanix.lifestats.INTERACTIVE_LOCATION_RCVD";
    /**
     * Use this intent to request Placer to send an immediate location.
     */
    public static final String INTENT_ACTION_LOCATION_IMMEDIATE = "com.talsanix.action.LOCATION_IMMEDIATE";
    /**
     * Use this intent to notify Placer there's a geofence event e.g. It was triggered or disappeared
     */
    public static final String INTENT_ACTION_GEOFENCE_FIRED = "com.talsanix.action.INTENT_ACTION_GEOFENCE_FIRED";
    /**
     * Use this intent to notify Placer there's an update to Geofence stored in Placer; Useful when Placer needs to update the registered geofence in GMS
     */
    public static final String INTENT_ACTION_GEOFENCE_UPDATE = "com.talsanix.action.INTENT_ACTION_GEOFENCE_UPDATE";
    /**
     * Use this intent to notify Placer there's a passive location to be sent to the Placer service backend.
     */
    public static final String INTENT_ACTION_LOCATION_CHANGE_PASSIVE = "com.talsanix.action.LOCATION_CHANGE_PASSIVE";
    /**
     * Use this intent to notify Placer there's a batched location report to be sent to the Placer service backend.
     */
    public static final String INTENT_ACTION_BATCHED_LOCATION_CHANGE = "com.talsanix.action.BATCHED_LOCATION_CHANGE";
    /**
     * Use this intent to notify the Placer State Machine to initiate it's status report on the network state of device
     */
    public static final String INTENT_ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Use this intent to stop the BLE scan
     */
    public static final String INTENT_ACTION_STOP_BLE_SCAN = "com.talsanix.action.STOP_BLE_SCAN";
    /**
     * Use this intent to do login (and gather observed activity artifacts)
     */
    public static final String INTENT_ACTION_LOGIN = "com.talsanix.action.LOGIN";
    /**
     * Use this intent to request the server for a wifi monitor response over fcm/gcm
     */
    public static final String INTENT_ACTION_REQUEST_WIFI_MONITOR = "com.talsanix.action.REQUEST_WIFI_MONITOR";
    /**
     * Use this intent to register the user at the backend API
     */
    public static final String INTENT_ACTION_REGISTER_USER_AT_SERVER = "com.talsanix.action.INTENT_ACTION_REGISTER_USER_AT_SERVER";
    /**
     * Use this intent to set the user's app key (from the console, not the login token)
     */
    public static final String INTENT_ACTION_MIGRATE_APP_KEY = "com.talsanix.action.MIGRATE_APP_KEY";
    /**
     * Use this intent to enable Placer to start working
     */
    public static final String INTENT_ACTION_ENABLE_PLACER = "com.talsanix.action.ENABLE_PLACER";
    /**
     * Use this intent to disable Placer to stop working and stop requesting location (including canceling any periodic schedulings)
     */
    public static final String INTENT_ACTION_DISABLE_PLACER = "com.talsanix.action.DISABLE_PLACER";
    /**
     * Use this intent run the activity transitions GMS API
     */
    public static final String INTENT_ACTION_ACTIVITY_RECOGNITION_API = "com.talsanix.action.ACTIVITY_RECOGNITION_API";
    /**
     * Use this intent to receive activity events from the activity recognition client
     */
    public static final String INTENT_ACTION_ACTIVITY_RECOGNITION_CLIENT = "com.talsanix.action.ACTIVITY_RECOGNITION_CLIENT";
    /**
     * Use this intent to start the interactive mode
     */
    public static final String INTENT_ACTION_START_INTERACTIVE_MODE = "com.talsanix.action.START_INTERACTIVE";
    /**
     * Use this intent to stop the interactive mode
     */
    public static final String INTENT_ACTION_STOP_INTERACTIVE_MODE = "com.talsanix.action.STOP_INTERACTIVE";
    /**
     * Use this intent to flush out log files from the device
     */
    public static final String INTENT_ACTION_LOGGER_UPLOAD_FILES = "com.talsanix.action.LOGGER_UPLOAD_FILES";
    /**
     * Use this intent to send the user details to remote API
     */
    public static final String INTENT_ACTION_MONITOR_REPORT = "com.talsanix.action.MONITOR_REPORT";
    /**
     * Use this intent to update the remote Placer service with the firebase/google token
     */
    public static final String INTENT_ACTION_USER_UPDATE = "com.talsanix.action.USER_UPDATE";
    /**
     * Use this intent to notify Placer user info has changed <i>internally</i> and context properties should be sent to user endpoint
     */
    public static final String INTENT_ACTION_USER_INFO_CHANGED = "com.talsanix.action.SEND_USER_UPDATE";
    /**
     * Use this intent to notify Placer that a push has been received
     */
    public static final String INTENT_ACTION_PUSH_RECIVED = "com.talsanix.action.PUSH_RECIVED";
    /**
     * Use this intent to notify Placer that a push has been consumed
     */
    public static final String INTENT_ACTION_PUSH_CONSUMED = "com.talsanix.action.PUSH_CONSUMED";
    /**
     * Use this intent when Trigger needs to be fetched with action id from a push notification
     */
    public static final String INTENT_ACTION_TRIGGER_FIRED = "com.talsanix.action.TRIGGER_FIRED";
    /**
     * Action for a location change
     */
    public static final String INTENT_ACTION_LOCATION_CHANGE = "com.talsanix.action.BATCHED_LOCATION_CHANGE";

    /**
     * This is the key for the data object sent to the broadcast receivers
     */
    public static final String INTENT_EXTRA_DATA_APP_KEY = "com.talsanix.data.APP_KEY";
    /**
     * This is the key for information related if the App Key needs migration
     */
    public static final String INTENT_EXTRA_DATA_APP_KEY_NEEDS_MIGRATION = "com.talsanix.data.APP_KEY_NEEDS_MIGRATION";
    /**
     * This is the key for the data object sent to the broadcast receivers
     */
    public static final String INTENT_EXTRA_DATA_USER_ID = "com.talsanix.data.USER_ID";
    /**
     * This is the key for the data object sent to the broadcast receivers
     */
    public static final String INTENT_EXTRA_DATA_USER_INFO = "com.talsanix.data.USER_INFO";

    /**
     * Activity recognition runtime permission
     */
    public static final String PERMISSION_ACTIVITY_RECOGNITION = "android.permission.ACTIVITY_RECOGNITION";
    /**
     * Need to use this permission for Android 10 and above
     */
    public static final String PERMISSION_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";

    /**
     * GMS activity recognition permission
     */
    public static final String ACTIVITY_RECOGNITION_PERMISSION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";

    /**
     * Mode used to open the shared preferences
     */
    public static final int SHARED_PREF_OPEN_MODE = Context.MODE_MULTI_PROCESS;

    // monitor names

    public static final String MONITOR_NAME_BEACONS = "beacon_scan";
    /**
     * Placer Geofences registered at GMS
     */
    public static final String MONITOR_NAME_GEOFENCE_GMS = "geofences";
    /**
     * Monitor names are plain string keys. Changing a value makes it differ from any data already
     * stored or matched under the old string.
     */
    public static final String MONITOR_NAME_WIFI = "wifi_info";
    /**
     * Device Information Location related info
     */
    public static final String MONITOR_NAME_LOCATION = "location";
    /**
     * Device Information Location provider status related info
     */
    public static final String MONITOR_NAME_LOCATION_PROVIDER_STATUS = "location_provider_status";
    /**
     * The constant name and its value are spelled differently. Only the value "push_received" is
     * used as the key.
     */
    public static final String MONITOR_NAME_PUSH_RECIVED = "push_received";
    public static final String MONITOR_NAME_PUSH_CONSUMED = "push_consumed";
    /**
     * The key carries an "android_" prefix that the other monitor names lack. Keep it exactly as
     * written.
     */
    public static final String MONITOR_NAME_INSTALLED_APPS = "android_installed_apps";
    /**
     * Matches the string of PROPERTIES_FILE_KEY_MONITOR_ACTIVITY_TRANSITIONS only in part. The two
     * are separate keys and need not change together.
     */
    public static final String MONITOR_NAME_ACTIVITY_TRANSITIONS = "activity_transitions";
    /**
     * "empty" monitor report - to update the user
     */
    public static final String MONITOR_NAME_INFO_UPDATE = "info_update";
    /**
     * Battery, charge and power related data
     */
    public static final String MONITOR_NAME_POWER = "power_info";

    /**
     * A monitor name with no property key or interval defined in this class.
     */
    public static final String MONITOR_NAME_MEDIA = "media";
}
