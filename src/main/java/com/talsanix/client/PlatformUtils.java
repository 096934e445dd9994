/*
 * Provides static helpers that describe the device and host app and prepare both for networking.
 * readPlacerConfigFromFile loads placer.properties from assets and folds its keys into the shared
 * PlacerConfiguration singleton. It then stops geofence or activity-transition monitoring that the
 * resulting config turns off. getDeviceInfo rereads that config and builds a JSON report, skipping
 * keys named in the forbidden-data list. The host bundle id and version live in two static fields
 * filled by setHostingAppDetails, which prepForNetworking runs before setting the access token and
 * calling Endpoints.Init. isDataCollectionDisabled caches a country code in PersistentData for a
 * day and asks SdkConfigController whether that country is disabled.
 */
package com.talsanix.client;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.client.entities.UserData;
import com.talsanix.core.Placer;
import com.talsanix.core.SdkConfigController;
import com.talsanix.core.SdkProcess;
import com.talsanix.core.dao.AppKeyDao;
import com.talsanix.core.dao.UserDao;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformUtils {
	
	/**
	 * Shared by every caller. Both fields start as empty strings, and the setters below replace
	 * them only with non-empty values, so a bad value passed later never clears a good one stored
	 * earlier.
	 */
	public static String hostingAppBundleId = "";
	public static String hostingAppVersion = "";
	
	/**
	 * Maps null to an empty string because the public field can be assigned directly, bypassing
	 * the setter's checks.
	 */
	public static String getHostingAppVersion() {
		if (hostingAppVersion == null) {
			return "";
		}
		return hostingAppVersion;
	}
	
	/**
	 * Null or empty input is logged and ignored, keeping whatever version was stored before.
	 */
	public static void setHostingAppVersion(String hostingAppVersion) {
		if (hostingAppVersion == null) {
			PlacerLogger.w("PlatformUtils: setHostingAppVersionStr: value is null");
			return;
		}
		if (hostingAppVersion.length() < 1) {
			PlacerLogger.w("PlatformUtils: setHostingAppVersionStr: value is 0 length");
			return;
		}
		
		PlacerLogger.d("PlatformUtils: setHostingAppVersionStr: setting value - " + hostingAppVersion);
		PlatformUtils.hostingAppVersion = hostingAppVersion;
	}

	public static String getHostingAppBundleId() {
		if (hostingAppBundleId == null) {
			return "";
		}
		return hostingAppBundleId;
	}
	
	/**
	 * Same rule as the version setter: null or empty input leaves the earlier bundle id in place.
	 */
	public static void setHostingAppBundleId(String hostingAppBundleId) {
		if (hostingAppBundleId == null) {
			PlacerLogger.w("PlatformUtils: setHostingAppBundleIdStr: value is null");
			return;
		}
		if (hostingAppBundleId.length() < 1) {
			PlacerLogger.w("PlatformUtils: setHostingAppBundleIdStr: value is 0 length");
			return;
		}
		
		PlacerLogger.d("PlatformUtils: setHostingAppBundleIdStr: setting value - " + hostingAppBundleId);
		PlatformUtils.hostingAppBundleId = hostingAppBundleId;
	}
	
	/**
	 * True on API levels below 21.
	 */
	public static boolean isPreLollipop() {
		return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Starts a new HandlerThread and binds a Handler to its looper, so posted work runs off the
	 * caller's thread. Returns null if creating or starting the thread throws, so callers must
	 * check the result. Quitting the thread is left to whoever holds the handler, through its
	 * looper.
	 */
	public static Handler createBgHandler(String threadName) {
		Handler bgHandler = null;
		
		try {
			HandlerThread bgThread = new HandlerThread(threadName);
			bgThread.start();
			bgHandler = new Handler(bgThread.getLooper());
		} catch (Exception e) {
			PlacerLogger.e("PlatformUtils: createBgHandler: exception - " + e.getMessage());
		}
		
		return bgHandler;
	}

	/**
	 * Returns null rather than an empty Properties when the asset is missing or unreadable.
	 * readPlacerConfigFromFile relies on that null to skip parsing. try-with-resources closes the
	 * stream on both paths.
	 */
	public static Properties loadPlacerProperties(Context context) {
		PlacerLogger.d("PlatformUtils: getPropertiesFromFile");

		Properties properties = null;

		try (InputStream rawResource = context.getResources().getAssets().open("placer.properties")) {
			properties = new Properties();
			properties.load(rawResource);
		} catch (IOException e) {
			PlacerLogger.e("PlatformUtils: getPropertiesFromFile: IOException - " + e.getMessage());
		}

		return properties;
	}

	/**
	 * Returns the PlacerConfiguration singleton in every case, because parseProperties mutates and
	 * returns that same instance. After parsing it applies two switches: if geofence data is off
	 * while geofences are still registered, it resets them; if activity transitions are off and
	 * Play services is available, it stops transition updates.
	 */
	public static PlacerConfiguration readPlacerConfigFromFile(Context context) {
		Properties properties = loadPlacerProperties(context);
		if (properties == null) {
			// No file means no keys are applied, so the singleton keeps whatever values it already
			// holds, including values set by an earlier parse.
			PlacerConfiguration config = PlacerConfiguration.getInstance();
			PlacerLogger.d("PlatformUtils: readPlacerConfigFromFile: no placer.properties file, return default config");
			return config;
		}

		PlacerConfiguration config = parseProperties(context, properties);

		// Reading getInstance() here sees the values just parsed, since config and the singleton
		// are the same object.
		if (!PlacerConfiguration.getInstance().isGeofenceData()) {
			// The detector is fetched only when geofences are actually being monitored, so a
			// config with geofences off costs nothing when none are registered.
			if (GeofencesUtils.isCurrentlyMonitoringGeofences(context)) {
				PlacerLogger.d("PlatformUtils: readPlacerConfigFromFile: geofences configuration changed, turn off geofences, calling resetGeofences");
				GeofenceDetector geofenceDetector = GeofenceDetector.getInstance(context);
				if (geofenceDetector != null) {
					geofenceDetector.resetGeofences();
				}
			}
		}

		// The Play services check follows the config flag, so ActivityTransitionTracker is never
		// fetched on devices without Play services.
		if (!PlacerConfiguration.getInstance().isActivityTransitionsData() && PlacerGmsAvailability.isGMSAvailable()) {
			PlacerLogger.d("PlatformUtils: readPlacerConfigFromFile: activity transition configuration changed, turn off monitor, calling stopActivityTransitionUpdates");
			ActivityTransitionTracker activityTransitionTracker = ActivityTransitionTracker.getInstance(context);
			if (activityTransitionTracker != null) {
				activityTransitionTracker.stopActivityTransitionUpdates();
			}
		}

		return config;
	}

	/**
	 * Mutates the singleton in place, and keys absent from the file leave current values
	 * untouched. Every boolean key except monitor_activity_transitions reacts to one value only:
	 * for example monitor_location acts only on false and push_enabled only on true, so
	 * push_enabled=false changes nothing. Matching ignores case, and any other text is ignored.
	 */
	private static PlacerConfiguration parseProperties(Context context, Properties properties) {
		PlacerConfiguration config = PlacerConfiguration.getInstance();

		// Kept for direct callers; readPlacerConfigFromFile already returns before calling with
		// null.
		if (properties == null) {
			PlacerLogger.d("PlatformUtils: parseProperties: no placer.properties file, return default config");
			return config;
		}

		final String KEY_MONITOR_LOCATION 				= "monitor_location";
		final String KEY_MONITOR_WIFI_DATA 				= "monitor_wifi_data";
		final String KEY_INSTALLED_APPS 				= "monitor_installed_apps";
		final String KEY_MONITOR_POWER 					= "monitor_power";
		final String KEY_PUSH_ENABLED 					= "push_enabled";
		final String KEY_TRIGGER_NOTIFICATIONS_ENABLED  = "trigger_notifications_enabled";
		final String KEY_INTERACTIVE_MODE 				= "interactive_mode";
		
		final String KEY_MONITOR_BEACONS 					= "monitor_beacons";
		final String KEY_MONITOR_BEACONS_ENABLE_KITKAT 		= "monitor_beacons_enable_kitkat";
		final String KEY_OPTION_ENTER_STATIC_BY_WIFI 		= "option_enter_static_by_wifi";
		final String KEY_OPTION_ENTER_STATIC_BY_BEACONS 	= "option_enter_static_by_beacons";
		final String KEY_OPTION_DISPLAY_NOTIFICATIONS 		= "option_display_notifications";
		final String KEY_MAX_BEACONS_FILTERS 				= "max_beacons_filters";
		
		final String KEY_MONITOR_ACTIVITY_TRANSITIONS 		= "monitor_activity_transitions";
		final String KEY_MAX_NUM_OF_GEOFENCES 				= "max_num_of_geofences";
		final String KEY_MONITOR_GMS_GEOFENCE 				= "monitor_geofence";

		final String KEY_OPTION_GPS_FOR_MINI_VISITS				= "option_gps_for_mini_visits";
		final String KEY_OPTION_IMMEDIATE_REPORT_FOR_MINI_VISITS = "option_immediate_report_mini_visits";
		
		final String KEY_FORBIDDEN_DATA_ITEMS = "forbidden_data_keys";

		String tempStr = properties.getProperty(KEY_MONITOR_LOCATION);
		if (tempStr != null && tempStr.equalsIgnoreCase("false")) {
			config.setGeoDataEnabled(false);
			PlacerLogger.e("turning off location monitor");
		}

		tempStr = properties.getProperty(KEY_MONITOR_WIFI_DATA);
		if (tempStr != null && tempStr.equalsIgnoreCase("false")) {
			config.setWifiData(false);
		}

		tempStr = properties.getProperty(KEY_INSTALLED_APPS);
		if (tempStr != null && tempStr.equalsIgnoreCase("true")) {
			config.setInstalledApps(true);
		}

		tempStr = properties.getProperty(KEY_MONITOR_POWER);
		if (tempStr != null && tempStr.equalsIgnoreCase("true")) {
			config.setPower(true);
		}

		tempStr = properties.getProperty(KEY_PUSH_ENABLED);
		if (tempStr != null && tempStr.equalsIgnoreCase("true")) {
			config.setPushEnabled(true);
		}

		tempStr = properties.getProperty(KEY_TRIGGER_NOTIFICATIONS_ENABLED);
		if (tempStr != null && tempStr.equalsIgnoreCase("true")) {
			config.setTriggerNotificationsEnabled(true);
		}

		tempStr = properties.getProperty(KEY_INTERACTIVE_MODE);
		if (tempStr != null && tempStr.equalsIgnoreCase("true")) {
			config.setInteractiveMode(true);
		}

		// beacons start here:

		tempStr = properties.getProperty(KEY_MONITOR_BEACONS);
		if (tempStr != null && tempStr.equalsIgnoreCase("false")) {
			config.setBeacons(false);
		}

		tempStr = properties.getProperty(KEY_MONITOR_BEACONS_ENABLE_KITKAT);
		if (tempStr != null && tempStr.equalsIgnoreCase("true")) {
			config.setKitKatBeaconsEnabled(true);
		}

		tempStr = properties.getProperty(KEY_OPTION_ENTER_STATIC_BY_WIFI);
		if (tempStr != null && tempStr.equalsIgnoreCase("false")) {
			config.setOptionEnterStaticByWifi(false);
		}

		tempStr = properties.getProperty(KEY_OPTION_ENTER_STATIC_BY_BEACONS);
		if (tempStr != null && tempStr.equalsIgnoreCase("false")) {
			config.setOptionEnterStaticByBeacons(false);
		}

		tempStr = properties.getProperty(KEY_OPTION_DISPLAY_NOTIFICATIONS);
		if (tempStr != null && tempStr.equalsIgnoreCase("true")) {
			config.setOptionDisplayNotifications(true);
		}

		tempStr = properties.getProperty(KEY_OPTION_GPS_FOR_MINI_VISITS);
		if (tempStr != null && tempStr.equalsIgnoreCase("false")) {
			config.setOptionAllowGpsForMiniVisits(false);
		}

		tempStr = properties.getProperty(KEY_OPTION_IMMEDIATE_REPORT_FOR_MINI_VISITS);
		if (tempStr != null && tempStr.equalsIgnoreCase("false")) {
			config.setOptionAllowImmediateMonitorReportForMiniVisits(false);
		}

		// Positive integers replace the beacon filter limit, for example 5 sets 5. Values such as
		// 0, -3 or ten are dropped without a log, keeping the earlier limit.
		tempStr = properties.getProperty(KEY_MAX_BEACONS_FILTERS);
		if (tempStr != null) {
			try {
				int iVal = Integer.parseInt(tempStr);
				if (iVal > 0) {
					config.setMaxBeaconFilters(iVal);
				}
			} catch (NumberFormatException e) {
			}
		}

		// activity transitions and geofences start here

		tempStr = properties.getProperty(KEY_MONITOR_ACTIVITY_TRANSITIONS);
		// This key can switch the feature either way; values other than true or false are ignored.
		if (tempStr != null) {
			if ( tempStr.equalsIgnoreCase("false")) {
				config.setActivityTransitionsData(false);
				PlacerLogger.e("turning off gms activity transitions monitor");
			} else if ( tempStr.equalsIgnoreCase("true")) {
				config.setActivityTransitionsData(true);
				PlacerLogger.d("turning on gms activity transitions monitor");
			}
		}

		tempStr = properties.getProperty(KEY_MONITOR_GMS_GEOFENCE);
		if (tempStr != null && tempStr.equalsIgnoreCase("true")) {
			config.setGeofenceData(true);
		}

		// The geofence count is clamped. A value of 1 or less keeps the current limit, and 2 to 80
		// is applied as given. Above 80 the value is first set and then overwritten with 80, so
		// 120 ends as 80. Non-numeric text is ignored.
		tempStr = properties.getProperty(KEY_MAX_NUM_OF_GEOFENCES);
		if (tempStr != null) {
			try {
				int iVal = Integer.parseInt(tempStr);
				if (iVal > 1) {
					config.setMaxGeofences(iVal);
				}
				if (iVal > 80) {
					config.setMaxGeofences(80);
					PlacerLogger.e("setting num of geofences to 80, it is the the maximum."
							+ iVal + " is too match");
				}
			} catch (NumberFormatException e) {
			}
		}
		
		// forbidden data items:
		tempStr = properties.getProperty(KEY_FORBIDDEN_DATA_ITEMS);
		// Passed as the raw string. getForbiddenDataItemNames later exposes it as the list that
		// setHostingAppDetails and getDeviceInfo consult.
		if (tempStr != null) {
			config.setForbiddenDataItemNames(tempStr);
		}

		// the API server address, read by Endpoints.Init
		tempStr = properties.getProperty(PlacerConstants.PROPERTIES_FILE_KEY_API_SERVER_BASE_URL);
		// Blank values are skipped so a stored URL is not replaced with empty text, and the value
		// is trimmed before saving. Because it is persisted, the URL outlives this config read.
		if (!StringUtils.isBlank(tempStr)) {
			PersistentData.setApiServerBaseUrl(context, tempStr.trim());
		}

		return config;
	}

	public static String getAndroidId(Context context) {
		// Reads Settings.Secure.ANDROID_ID through the context's content resolver.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Records the host package name and version in the static fields, substituting unknown for
	 * each item listed as forbidden. If the version lookup throws NameNotFoundException, the
	 * bundle id is already set, the previous version is kept, and the error is only logged.
	 */
	public static void setHostingAppDetails(Context context) {
	
		List<String> forbiddenDataItemNames = PlacerConfiguration.getInstance().getForbiddenDataItemNames();
		
		try {
			// bundle identifier
			if (!forbiddenDataItemNames.contains("app_bundle_identifier")) {
				setHostingAppBundleId(context.getApplicationInfo().packageName);
			} else {
				setHostingAppBundleId("unknown");
			}
			
			// version
			if (!forbiddenDataItemNames.contains("app_version")) {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
				// A null versionName is rejected by the setter, leaving the earlier version in
				// place.
				setHostingAppVersion(packageInfo.versionName);	
			} else {
				setHostingAppVersion("unknown");
			}
		} catch (PackageManager.NameNotFoundException e) {
			PlacerLogger.e("PlatformUtils: setHostingAppDetails: " + e.getMessage());
		}
	}

	/**
	 * All three steps share one catch, so an exception in one skips the rest. For example, a
	 * failure while setting the token means Endpoints.Init never runs. The error is only logged,
	 * not rethrown.
	 */
	public static void prepForNetworking(Context context) {
		try {
			setHostingAppDetails(context);
			PlacerObjectRequest.setAccessToken(PersistentData.getAccessToken(context));
			Endpoints.Init(context);
		} catch (Exception e) {
			PlacerLogger.e("PlatformUtils: prepForNetworking: exception - " + e.getMessage());
		}
	}

	/**
	 * Builds "comment (status) body" when the error carries a network response, "comment message"
	 * when it does not, and "comment null error" for a null error. String.valueOf turns a null
	 * comment into the text null. For example, comment login with status 401 and body denied gives
	 * "login (401) denied". The body bytes are decoded with the platform default charset.
	 */
	public static String describeVolleyError(String comment, VolleyError error) {

		StringBuilder resultStrBuilder = new StringBuilder(String.valueOf(comment));
		resultStrBuilder.append(" ");

		if (error != null && error.networkResponse != null) {
			resultStrBuilder.append("(");
			resultStrBuilder.append(error.networkResponse.statusCode);
			resultStrBuilder.append(") ");
			resultStrBuilder.append(new String(error.networkResponse.data));
		} else if (error != null) {
			resultStrBuilder.append(error.getMessage());
		} else {
			resultStrBuilder.append("null error");
		}

		return resultStrBuilder.toString();
	}

	/**
	 * A new SimpleDateFormat is built per call because that class is not thread-safe. Output uses
	 * the device's default time zone with a 24-hour clock and US locale digits.
	 */
	public static String formatTimestamp(long timeAsMillis) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return dateFormat.format(new Date(timeAsMillis));
	}

	/**
	 * Rereads placer.properties on every call, so it also triggers that method's side effects on
	 * geofences and transitions. platform, sdk_version, app_key, runtime_permissions and
	 * app_standby_bucket are added regardless of the forbidden list. Every other optional key is
	 * gated by that list. A JSONException stops filling at that point, but the partial object is
	 * still returned.
	 */
	public static JSONObject getDeviceInfo(Context context, boolean includeLocationProviders) {
		PlacerConfiguration config = readPlacerConfigFromFile(context.getApplicationContext());
		JSONObject deviceInfo = new JSONObject();
		
		// readPlacerConfigFromFile returns the singleton, so this branch is taken only if
		// getInstance yields null.
		if (config == null) {
			return deviceInfo;
		}
		
		List<String> forbiddenDataItemNames = config.getForbiddenDataItemNames();

		try {

			deviceInfo.put("platform", "Android");

			if (!forbiddenDataItemNames.contains("brand")) {
				deviceInfo.put("brand", Build.BRAND);
			}

			if (!forbiddenDataItemNames.contains("version")) {
				deviceInfo.put("version", Build.VERSION.SDK_INT);
			}

			if (!forbiddenDataItemNames.contains("model")) {
				deviceInfo.put("model", Build.MODEL);
			}

			if (!forbiddenDataItemNames.contains("device")) {
				deviceInfo.put("device", Build.DEVICE);
			}

			if (!forbiddenDataItemNames.contains("hardware")) {
				deviceInfo.put("hardware", Build.HARDWARE);
			}

			if (!forbiddenDataItemNames.contains("product")) {
				deviceInfo.put("product", Build.PRODUCT);
			}

			if (!forbiddenDataItemNames.contains("os_version")) {
				deviceInfo.put("os_version", Build.VERSION.RELEASE);
			}

			deviceInfo.put("sdk_version", Placer.getVersion());
			deviceInfo.put("app_key", new AppKeyDao(context.getApplicationContext(), SdkProcess.PLACER).getAppKey());
			
			// Providers are listed only when location monitoring is enabled in config and the
			// caller asks for them.
			if (config.isGeoData() && includeLocationProviders) {
				deviceInfo.put("location_providers", getLocationProvidersStatus(context));
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				deviceInfo.put("runtime_permissions", getRuntimePermissions(context));
			}

			if (!forbiddenDataItemNames.contains("wifi_properties")) {
				deviceInfo.put("wifi_properties", getWifiProps(context));
			}

			if (!forbiddenDataItemNames.contains("bluetooth_properties")) {
				deviceInfo.put("bluetooth_properties", getBluetoothProps(context));
			}

			if (!forbiddenDataItemNames.contains("gms_version")) {
				String gmsVer = getGooglePlayServicesVersion();
				// getGooglePlayServicesVersion returns null when reading the version throws; that
				// case is reported as "0".
				deviceInfo.put("gms_version", gmsVer == null ? "0" : gmsVer);
			}

			if (!forbiddenDataItemNames.contains("languages")) {
				JSONArray langs = new JSONArray();
				// Holds a single entry: the default locale's language as a display name such as
				// English, not a language code.
				langs.put(Locale.getDefault().getDisplayLanguage());
				deviceInfo.put("languages", langs);
			}

			if (!forbiddenDataItemNames.contains("app_display_name")) {
				deviceInfo.put("app_display_name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
			}

			if (!forbiddenDataItemNames.contains("app_bundle_identifier")) {
				deviceInfo.put("app_bundle_identifier", context.getApplicationInfo().packageName);
			}

			// App standby buckets exist from API 28. The helper reports -1 when the usage stats
			// service is missing.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
				deviceInfo.put("app_standby_bucket",  getAppStandbyBucket(context));
			}

			try {
				// The package lookup runs even when app_version is forbidden; only the two put
				// calls are gated.
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
				if (!forbiddenDataItemNames.contains("app_version")) {
					deviceInfo.put("app_version_name", packageInfo.versionName);
					deviceInfo.put("app_version_code", packageInfo.versionCode);
				}
			} catch (PackageManager.NameNotFoundException e) {
				PlacerLogger.e("PlatformUtils: getDeviceInfo: NameNotFoundException - " + e.getMessage());
			}

		} catch (JSONException e) {
			PlacerLogger.e("PlatformUtils: getDeviceInfo: JSONException - " + e.getMessage());
		}
		return deviceInfo;
	}

	/**
	 * Returns the calling app's standby bucket constant from UsageStatsManager, or -1 when the
	 * service is unavailable. Callers must stay on API 28 or higher, as getDeviceInfo does with
	 * its SDK check.
	 */
	@TargetApi(Build.VERSION_CODES.P)
	public static int getAppStandbyBucket(Context context) {
		UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

		if (usageStatsManager == null) {
			PlacerLogger.d("PlatformUtils: getAppStandbyBucket: usageStatsManager is null, aborting.");
			return -1;
		}

		return usageStatsManager.getAppStandbyBucket();
	}

	/**
	 * Reads the new state from a Bluetooth state-change broadcast, defaulting to
	 * BluetoothAdapter.ERROR when the extra is missing, and logs the four known states. Only
	 * STATE_ON triggers action. It unregisters the state receiver, so it reacts once per
	 * registration, then restarts beacon monitoring if beacons are enabled in config.
	 */
	public static void handleBluetoothAdapterStateChange(Intent intent, Context context) {
		int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		switch (adapterState) {
		case BluetoothAdapter.STATE_OFF:
			PlacerLogger.d("PlatformUtils: handleBluetoothAdapterStateChange: STATE_OFF");
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			PlacerLogger.d("PlatformUtils: handleBluetoothAdapterStateChange: STATE_TURNING_OFF");
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			PlacerLogger.d("PlatformUtils: handleBluetoothAdapterStateChange: STATE_TURNING_ON");
			break;
		case BluetoothAdapter.STATE_ON:
			PlacerLogger.d("PlatformUtils: handleBluetoothAdapterStateChange: STATE_ON");
			break;
		}
		
		if (adapterState == BluetoothAdapter.STATE_ON) {
			PlacerReceiver.unregisterForBluetoothAdapterStateChanges(context);
			if (PlacerConfiguration.getInstance().isBeacons()) {
				PlacerLogger.d("PlatformUtils: handleBluetoothAdapterStateChange: beacons enabled via config, resuming monitoring");
				BeaconWatcher beaconWatcher = BeaconWatcher.getInstance(context);
				if (beaconWatcher != null) {
					beaconWatcher.startMonitoringForBeacons();
				}
			}
		}

	}

	/**
	 * Uses a country code cached for at most a day. When more than 24 hours have passed since the
	 * last sample, the code is reread and stored with a fresh timestamp, even if invalid. The
	 * default timestamp of 0 forces this on first use. An invalid code, whether cached or fresh,
	 * gets one more direct lookup that is not stored. If it is still invalid, the method returns
	 * true to block collection. Otherwise SdkConfigController decides from the code. The boxed
	 * result is never null.
	 */
	public static Boolean isDataCollectionDisabled(Context context) {

		String sdkCountryCode;

		// Always check cache
		long lastSampleTimestamp = PersistentData.getPrefLong(context.getApplicationContext(), 
				PersistentData.PREF_NAME_KEY_LAST_COUNTRY_CODE_SAMPLE_TIMESTAMP, 0);
		long currentTimestamp = System.currentTimeMillis();

		// Check if cached data is still valid
		if ((currentTimestamp - lastSampleTimestamp) > TimeUnit.DAYS.toMillis(1)) {
			String countryCode = getCountryCode(context);
			PlacerLogger.w("PlatformUtils: isDataCollectionDisabled: Cached countryCode expired, Fetched new one: " + countryCode);
			// Update timestamp, even if countryCode is invalid.
			PersistentData.putPref(context, PersistentData.PREF_NAME_KEY_LAST_COUNTRY_CODE_SAMPLE_TIMESTAMP, currentTimestamp);
			PersistentData.putPref(context, PersistentData.PREF_NAME_SDK_COUNTRY_CODE, countryCode);
			sdkCountryCode = countryCode;
		} else {
			// The cached value is null if nothing was ever stored, and null fails the validity
			// check below.
			sdkCountryCode = PersistentData.getPrefString(context.getApplicationContext(), PersistentData.PREF_NAME_SDK_COUNTRY_CODE, null);
			PlacerLogger.d("PlatformUtils: isDataCollectionDisabled: Using cached countryCode " + sdkCountryCode);
		}

		// For example, a cached null, empty or three-letter code takes this path.
		if (!isValidCountryCode(sdkCountryCode)) {
			PlacerLogger.w(String.format("PlatformUtils: isDataCollectionDisabled: Invalid countryCode %s, trying to fetch new one", sdkCountryCode));
			String countryCode = getCountryCode(context);
			if (isValidCountryCode(countryCode)) {
				sdkCountryCode = countryCode;
			} else {
				PlacerLogger.e(String.format("PlatformUtils: isDataCollectionDisabled: Still invalid countryCode %s, blocking data collection", countryCode));
				return true;
			}
		}

		// At that point of code, we must have a valid country-code
		PlacerLogger.d("PlatformUtils: isDataCollectionDisabled: Fetched country code " + sdkCountryCode);
		final boolean dataCollectionDisabled = SdkConfigController.getInstance().isCountryDisabled(sdkCountryCode);
		PlacerLogger.d("PlatformUtils: isDataCollectionDisabled: Data collection is" +
				(dataCollectionDisabled ? " not " : " ") + "allowed.");
		return dataCollectionDisabled;
	}

	/**
	 * A code is valid when it is non-blank and exactly two characters long. Case is not checked,
	 * so a lowercase pair passes here and getCountryCode upper-cases it afterwards.
	 */
	private static boolean isValidCountryCode(String countryCode) {
		return !StringUtils.isBlank(countryCode) && countryCode.length() == 2;
	}

	/**
	 * Check country by SIM card
	 * Fallback and check by mobile network
	 *
	 * @param context
	 * @return country code or null
	 */
	public static String getCountryCode(Context context) {
		// Returns null only when TelephonyManager is missing. Otherwise the network lookup may
		// return an empty or malformed code. A code is upper-cased only when it passes
		// isValidCountryCode: ab becomes AB, while xyz is returned unchanged.
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tm == null) {
			return null;
		}

		// Country code by Simcard
		String countryCode;
		PlacerLogger.d("PlatformUtils: getCountryCodeOrNull: CountryCode By Simcard");
		countryCode = tm.getSimCountryIso();
		if (StringUtils.isBlank(countryCode)) {
			PlacerLogger.d("PlatformUtils: getCountryCodeOrNull: CountryCode By Carrier");
			// Country code by mobile network
			countryCode = tm.getNetworkCountryIso();
		}

		if (isValidCountryCode(countryCode)) {
			countryCode = countryCode.toUpperCase();
		}

		return countryCode;
	}

	// SSID of the connected wifi network, or null when wifi is not connected
	public static String getConnectedWifiSsid(Context context) {
		// Uses the per-type wifi NetworkInfo check, then returns the SSID as WifiInfo reports it.
		// The platform may wrap the SSID in double quotes. An empty SSID is mapped to null.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
			WifiInfo wifiInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
				return wifiInfo.getSSID();
			}
		}
		return null;
	}

	/**
	 * Devices without wifi hardware return false before the manager is touched. Otherwise wifi
	 * counts as on when the radio is enabled or, from API 18, when scan-always mode is available,
	 * since scans can still run then with the radio off.
	 */
	public static boolean isWifiOn(Context context) {
		final boolean wifiHardwareExists = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
		if (!wifiHardwareExists) {
			return false;
		}

		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		boolean isOn = wifiManager.isWifiEnabled();

		if (!isOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			isOn = wifiManager.isScanAlwaysAvailable();
		}

		return isOn;
	}

	/**
	 * From API 29 it reads the active network's capabilities and accepts only cellular, wifi or
	 * ethernet transports, so a network with none of those reports false. Earlier levels accept a
	 * connected or connecting NetworkInfo. A null context, a null manager and any exception on the
	 * older path all end in false.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkConnected(Context context) {

		if (context == null) {
			return false;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                return capabilities != null
                        && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            } else {
                try {
                    NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                    return activeInfo != null && activeInfo.isConnectedOrConnecting();
                } catch (Exception ignored) {
                }
            }
        }


		return false;
	}

	/**
	 * Returns the client library's GOOGLE_PLAY_SERVICES_VERSION_CODE as text. This is the version
	 * the app was built against, not the installed Play services. Throwable is caught too, so
	 * errors as well as exceptions are logged and yield null.
	 */
	public static String getGooglePlayServicesVersion() {
		String result = null;
		try {
			result = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE + "";
			PlacerLogger.d("PlatformUtils: getGooglePlayServicesVersion: GMS version: " + result);
		} catch (Exception e) {
			PlacerLogger.e("PlatformUtils: getGooglePlayServicesVersion: exception: " + e.getMessage());
		} catch (Throwable t) {
			PlacerLogger.e("PlatformUtils: getGooglePlayServicesVersion: throwable: " + t.getMessage());
		}
		
		return result;
	}

	/**
	 * Builds an array of single-key objects, one per provider, such as
	 * [{"gps":"On"},{"network":"Off"}]. A provider is marked On when it also appears in the
	 * enabled list. Unlike the other builders here, it returns null on a JSONException instead of
	 * a partial result.
	 */
	public static JSONArray getLocationProvidersStatus(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		JSONArray providersStatusArray = new JSONArray();
		JSONObject providerStatus;
		
		List<String> enabledProviders = locationManager.getProviders(true);
		List<String> providers = locationManager.getProviders(false);
		String status;
		int i=0;
	
		try {
			if (providers != null) {
				for (String providerName: providers) {
					providerStatus = new JSONObject();
					status = (enabledProviders.contains(providerName)) ? "On" : "Off";
					
					providerStatus.put(providerName, status);
					
					// Indexing by i keeps entries in the order getProviders(false) returned them.
					providersStatusArray.put(i, providerStatus);
					i++;
				}
			}			
						
			PlacerLogger.d(providersStatusArray.toString());

			return providersStatusArray;
		} catch (JSONException e) {
			PlacerLogger.e(PlacerConstants.LOG_TAG, "Failed to create JSON from LocationProvidersStatusMonitorHandler object");
			return null;
		}
	}
	
	/**
	 * Package-private. Returns the stored notifications receiver class name, or null when none was
	 * saved.
	 */
	static String getNotificationsReceiverClassName(Context context) {
		return PersistentData.getPrefString(
				context.getApplicationContext(),
				PersistentData.PREF_NAME_NOTIFICATIONS_RECEIVER_CLASSNAME,
				null);
	}
	
	/**
	 * Returns an empty object when the device lacks the wifi feature or a WifiManager. Otherwise
	 * it adds wifi_adapter and, from API 18, wifi_scanning_always. Each key has its own try, so
	 * one failure still leaves the other key.
	 */
	private static JSONObject getWifiProps(Context context) {
		JSONObject result = new JSONObject();
		
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
			return result; // wifi not supported
		}
		
		WifiManager mWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager == null) {
			PlacerLogger.e("PlatformUtils: getWifiProps: mWifiManager is null");	
			return result;
		}

		// wifi adapter enabled ?		
		try {
			result.put("wifi_adapter", mWifiManager.isWifiEnabled());
		} catch (JSONException e) {
			PlacerLogger.e("PlatformUtils: getWifiProps: wifi_adapter: " + e.getMessage());			
		} catch (Throwable t) {
			PlacerLogger.e("PlatformUtils: getWifiProps: wifi_adapter: " + t.getMessage());
		}
		
		// wifi scanning always enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				result.put("wifi_scanning_always", mWifiManager.isScanAlwaysAvailable());
			} catch (JSONException e) {
				PlacerLogger.e("PlatformUtils: getWifiProps: wifi_scanning_always: " + e.getMessage());
			} catch (Throwable t) {
				PlacerLogger.e("PlatformUtils: getWifiProps: wifi_scanning_always: " + t.getMessage());
			}
        }
        
		return result;
	}
	
	/**
	 * Returns the text after the last dot: android.permission.ACCESS_FINE_LOCATION gives
	 * ACCESS_FINE_LOCATION. Blank input gives an empty string, and input without a dot comes back
	 * whole.
	 */
	private static String getLastSegment(String fullPath) {
		if (StringUtils.isBlank(fullPath)) {
			return "";
		}
		
		String[] segments = fullPath.split("\\.");
		
		return segments[segments.length - 1];
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private static JSONObject getRuntimePermissions(Context context) {
		JSONObject result = new JSONObject();		
		final String[] permissions = 
		{
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
	
		String backgroundPermission = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			backgroundPermission = getLastSegment(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		}
		else {
			backgroundPermission = "ACCESS_BACKGROUND_LOCATION";
		}
		
		boolean permissionResult = false;		
		boolean isAnyFinePermissionGranted = false;
		boolean isAnyCoarsePermissionGranted = false;
		
		try {
			// check all the above permissions
			for (String permission : permissions) {
				permissionResult = (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
				result.put(getLastSegment(permission), permissionResult);
				
				// Fine and coarse grants are captured in this loop, so the background check below
				// needs no second lookup.
				if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
					isAnyFinePermissionGranted = permissionResult;
				}
				else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					isAnyCoarsePermissionGranted = permissionResult;
				}
			}
		
			boolean backgroundGranted = false;		
			
			// either ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION is enough to continue checking the background location permission
			if (isAnyFinePermissionGranted || isAnyCoarsePermissionGranted) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					backgroundGranted = (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
				}
				else {
					backgroundGranted = true; // below Android 10 a granted coarse/fine location permission is reported as background access too
				}
			}
			// The background key is written even when neither location permission is granted; in
			// that case its value is false.
			result.put(backgroundPermission, backgroundGranted);	
			
		} catch (JSONException e) {
			PlacerLogger.e("PlatformUtils: getRuntimePermissions: exception: " + e.getMessage());
		}
		
		return result;
	}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static JSONObject getBluetoothProps(Context context) {
    	JSONObject result = new JSONObject();
    	
    	// BT hardware does not exist
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
        	return result;
        }        
        
        try {
			result.put("bt_hw_exists", true);
		} catch (JSONException e) {
			PlacerLogger.e("PlatformUtils: getBluetoothProps: (0) json exception - " + e.getMessage());
		}
		        
        // bt permissions
        for (String permission : MonitorType.Beacons.getPermissions()) {
	        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
	        	PlacerLogger.e("PlatformUtils: getBluetoothProps: missing permission - " + permission);
	        	
	        	try {
	    			result.put("bt_permissions", false);
	    		} catch (JSONException e) {
	    			PlacerLogger.e("PlatformUtils: getBluetoothProps: (1) json exception - " + e.getMessage());
	    		}
	        	
	        	return result; // we don't keep checking if this particular permission failed  
	        }
        }
        
        try {
			result.put("bt_permissions", true);
		} catch (JSONException e) {
			PlacerLogger.e("PlatformUtils: getBluetoothProps: (2) json exception - " + e.getMessage());
		}
        
		// we can't check bluetooth adapter state below jelly bean mr2
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			PlacerLogger.d("PlatformUtils: getBluetoothProps: SDK level - " + Build.VERSION.SDK_INT);
			return result;
		}
        
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
        	PlacerLogger.e("PlatformUtils: getBluetoothProps: btMgr is null");	
        	return result;
        }
        
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
	        //	Is bt enabled ?        
        	try {
    			result.put("bt_enabled", bluetoothAdapter.isEnabled());
    		} catch (JSONException e) {
    			PlacerLogger.e("PlatformUtils: getBluetoothProps: (3) json exception - " + e.getMessage());
    		}
        }
        
        return result;
    }
    
    /**
     * Private overload that loads stored user fields from UserDao. It returns null, not an empty
     * object, when there are none or reading throws; the public overload turns that null into a
     * fresh object.
     */
    private static JSONObject getUserInfo(Context context) {
    	
    	JSONObject result = null;
    	
    	try {
    		UserDao userDao = new UserDao(context, SdkProcess.PLACER);
        	Map<String, String> userInfoMap = userDao.getUserInfo();
        	if (userInfoMap != null && !userInfoMap.isEmpty()) {
            	result = new JSONObject(userInfoMap);	
        	}
    	} catch (Exception e) {
    		PlacerLogger.e("PlatformUtils: getUserInfo: new json exception - ", e.getMessage());
    	}
    	
        return result;
    }

	/**
	 * Starts from stored user info, adds app_user_id when userId is non-empty, then copies each
	 * userData entry, replacing any stored key with the same name. A languages key, matched
	 * ignoring case but stored under its original spelling, is split on commas into a JSON array:
	 * en,fr becomes ["en","fr"], with items not trimmed. A JSONException stops copying but still
	 * returns what was built.
	 */
	public static JSONObject getUserInfo(final Context context, final String userId, final UserData userData) {

		// Get data from DB
		JSONObject userInfo = getUserInfo(context);
		if (userInfo == null) {
			userInfo = new JSONObject();
		}

		try {
			// User id
			if (!TextUtils.isEmpty(userId)) {
				userInfo.put("app_user_id", userId);
			}

			// User data
			if (userData != null && userData.getData() != null) {

				for (Map.Entry<String, String> entry : userData.getData().entrySet()) {
					if (entry.getKey().equalsIgnoreCase("languages")) {
						String[] langs = entry.getValue().split(",");
						if (langs.length > 0) {
							JSONArray languages = new JSONArray();
							for (String language : langs) {
								languages.put(language);
							}
							userInfo.put(entry.getKey(), languages);
						}
					} else {
						userInfo.put(entry.getKey(), entry.getValue());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return userInfo;
	}
}
