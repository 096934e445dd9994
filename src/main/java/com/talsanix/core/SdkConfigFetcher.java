/*
 * Produces the SDK config for an app key, using a cached JSON file while its expiration has not
 * passed and the config URL is unchanged, and otherwise requesting it from the server with Volley.
 * fetchConfig posts fetchSdkConfig onto the WorkHandler. A remote config that is still valid is
 * written to the local file and its URL recorded under last_sdk_config_url_downloaded, and when
 * the remote fetch yields null the file is read as a fallback. SdkConfigJsonConverter maps between
 * SdkConfig and the JSON keys shared by the file and the server's default_config object. File
 * access takes the fetcher's read/write lock with tryLock, so a contended read or write is skipped
 * rather than waited for.
 */
package com.talsanix.core;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlatformUtils;
import com.talsanix.client.StringUtils;
import com.talsanix.client.WorkHandler;
import com.talsanix.client.comm.NetworkRequestQueueContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the SDK Config for the current application
 * Return the fetched object via a callback
 */
public class SdkConfigFetcher {

    /**
     * Receives the config, or null when neither the server nor the file produced one.
     */
    public interface SdkConfigCallback {
        void onConfigReady(SdkConfig config);
    }

    private Context context;
    private SdkPreferences preferences;
    /**
     * Fair lock created per fetcher, so it only orders file access made through this instance.
     */
    private ReadWriteLock fileLock;

    public SdkConfigFetcher(Context context, SdkPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
        this.fileLock = new ReentrantReadWriteLock(true);
    }

    /**
     * Each put catches its own JSONException, so a field that fails is logged and left out while
     * the other fields are still written.
     */
    private static class SdkConfigJsonConverter {
        /**
         * Leaves the key out for a null or empty map, and getDisabledCountries reads a missing key
         * back as null, so empty and null look the same after a round trip.
         */
        private void putDisabledCountries(SdkConfig config, JSONObject json) {
            Map<String, String> disabledCountries = config.getDisabledCountries();
            if (disabledCountries == null || disabledCountries.isEmpty()) {
                return;
            }

            try {
                json.put("disabled_countries", new JSONObject(disabledCountries));
            } catch (JSONException e) {
                PlacerLogger.e("SdkConfigJsonConverter: putDisabledCountriesIfExists: failed to add to JSON: "
                        + disabledCountries, e);
            }
        }

        /**
         * Same rule as the countries: a null or empty list leaves the key out.
         */
        private void putDisabledSdkVersions(SdkConfig config, JSONObject json) {
            List<String> disabledSdkVersions = config.getDisabledSdkVersions();
            if (disabledSdkVersions == null || disabledSdkVersions.isEmpty()) {
                return;
            }

            try {
                json.put("disabled_sdk_versions", new JSONArray(disabledSdkVersions));
            } catch (JSONException e) {
                PlacerLogger.e("SdkConfigJsonConverter: putDisabledSdkVersionsIfExists: failed to add to JSON: "
                        + disabledSdkVersions, e);
            }
        }

        private void putIsSdkEnabled(SdkConfig config, JSONObject json) {
            try {
                json.put("is_sdk_enabled", config.getSdkEnabled());
            } catch (JSONException e) {
                PlacerLogger.e("SdkConfigJsonConverter: putIsSdkEnabledIfExists: failed to add to JSON: "
                        + config.getSdkEnabled(), e);
            }
        }

        /**
         * Only the absolute expiration is written, never ttl_hours, so a config parsed from a ttl
         * keeps the expiry computed at parse time when it is stored and reloaded.
         */
        private void putUtcExpirationTime(SdkConfig config, JSONObject json) {
            try {
                json.put("utc_expiration_time", config.getUtcExpirationTime());
            } catch (JSONException e) {
                PlacerLogger.e("SdkConfigJsonConverter: putUtcExpirationTimeIfExists: failed to add to JSON: "
                        + config.getUtcExpirationTime(), e);
            }
        }

        private void putMinHoursBetweenMonitorReportAttempts(SdkConfig config, JSONObject json) {
            try {
                json.put("min_hours_between_monitor_report_attempts",
                        config.getMinHoursBetweenMonitorReportAttempts());
            } catch (JSONException e) {
                PlacerLogger.e("SdkConfigJsonConverter: putMinHoursBetweenMonitorReportAttempts: failed to add to JSON: "
                        + config.getMinHoursBetweenMonitorReportAttempts(), e);
            }
        }

        private void putMinHoursBetweenPlacerActivationCalls(SdkConfig config, JSONObject json) {
            try {
                json.put("min_hours_between_placer_activation_calls",
                        config.getMinHoursBetweenPlacerActivationCalls());
            } catch (JSONException e) {
                PlacerLogger.e("SdkConfigJsonConverter: putMinHoursBetweenPlacerActivationCalls: failed to add to JSON: "
                        + config.getMinHoursBetweenPlacerActivationCalls(), e);
            }
        }

        private void putMaxJobScheduleAttempts(SdkConfig config, JSONObject json) {
            try {
                json.put("max_job_schedule_attempts", config.getMaxJobScheduleAttempts());
            } catch (JSONException e) {
                PlacerLogger.e("SdkConfigJsonConverter: putMaxJobScheduleAttempts: failed to add to JSON: "
                        + config.getMaxJobScheduleAttempts(), e);
            }
        }

        /**
         * Returns null for a missing or empty object; otherwise every key is kept, its value
         * turned into a string by optString with Unknown as the fallback.
         */
        private Map<String, String> getDisabledCountries(JSONObject json) {
            JSONObject disabledCountriesJsonObject = json.optJSONObject("disabled_countries");
            if (disabledCountriesJsonObject == null || disabledCountriesJsonObject.length() == 0) {
                PlacerLogger.d("SdkConfigJsonConverter: getDisabledCountries: Key disabled_countries not found");
                return null;
            }

            Map<String, String> disabledCountries = new HashMap<>(disabledCountriesJsonObject.length());
            Iterator<String> iter = disabledCountriesJsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                disabledCountries.put(key, disabledCountriesJsonObject.optString(key, "Unknown"));
            }

            return disabledCountries;
        }

        /**
         * Returns null for a missing or empty array, otherwise the elements as strings in array
         * order.
         */
        private List<String> getDisabledSdkVersions(JSONObject json) {
            final JSONArray disabledSdkVersionsJsonArray = json.optJSONArray("disabled_sdk_versions");
            if (disabledSdkVersionsJsonArray == null || disabledSdkVersionsJsonArray.length() == 0) {
                PlacerLogger.d("SdkConfigJsonConverter: getDisabledSdkVersionsMap: Key disabled_sdk_versions not found");
                return null;
            }

            List<String> disabledSdkVersions = new ArrayList<>(disabledSdkVersionsJsonArray.length());
            for (int i = 0; i < disabledSdkVersionsJsonArray.length(); i++) {
                String sdkVersion = disabledSdkVersionsJsonArray.optString(i);
                if (sdkVersion == null) {
                    continue;
                }
                disabledSdkVersions.add(sdkVersion);
            }

            return disabledSdkVersions;
        }

        /**
         * Boxed so the absent case survives as null; a present value goes through optBoolean,
         * which gives false for a value it cannot read as a boolean.
         */
        private Boolean getIsSdkEnabled(JSONObject json) {
            final Boolean isSdkEnabled;

            if (json.has("is_sdk_enabled")) {
                isSdkEnabled = json.optBoolean("is_sdk_enabled");
            } else {
                PlacerLogger.d("SdkConfigJsonConverter: getIsSdkEnabled: Key is_sdk_enabled not found");
                isSdkEnabled = null;
            }

            return isSdkEnabled;
        }

        /**
         * Takes utc_expiration_time as given, else derives it from ttl_hours and the current
         * clock: ttl_hours 24 read at 1,000,000 ms gives 1,000,000 + 86,400,000 = 87,400,000. With
         * neither key the result is null, which isConfigValid rejects.
         */
        private Long getUtcExpirationTime(JSONObject json) {
            Long utcExpirationTime = null;

            if (json.has("utc_expiration_time")) {
                utcExpirationTime = json.optLong("utc_expiration_time");
            } else {
                PlacerLogger.d("SdkConfigJsonConverter: getUtcExpirationTime: Key utc_expiration_time not found");
                if (json.has("ttl_hours")) {
                    final long ttlHours = json.optLong("ttl_hours");
                    final long nowMillis = System.currentTimeMillis();
                    final long expirationTimeDeltaMillis = TimeUnit.HOURS.toMillis(ttlHours);

                    utcExpirationTime = nowMillis + expirationTimeDeltaMillis;
                } else {
                    PlacerLogger.d("SdkConfigJsonConverter: getUtcExpirationTime: Key ttl_hours not found");
                }
            }

            return utcExpirationTime;
        }

        /**
         * Null when the key is absent; a present value that optInt cannot read as a number becomes
         * 0.
         */
        private Integer getMinHoursBetweenMonitorReportAttempts(JSONObject json) {
            Integer minHoursBetweenMonitorReportAttempts = null;
            if (json.has("min_hours_between_monitor_report_attempts")) {
                minHoursBetweenMonitorReportAttempts =
                        json.optInt("min_hours_between_monitor_report_attempts");
            } else {
                PlacerLogger.d("SdkConfigJsonConverter: getMinHoursBetweenMonitorReportAttempts:" +
                        " Key min_hours_between_monitor_report_attempts"
                        + " not found");
            }

            return minHoursBetweenMonitorReportAttempts;
        }

        private Integer getMinHoursBetweenPlacerActivationCalls(JSONObject json) {
            Integer minHoursBetweenPlacerActivationCalls = null;
            if (json.has("min_hours_between_placer_activation_calls")) {
                minHoursBetweenPlacerActivationCalls =
                        json.optInt("min_hours_between_placer_activation_calls");
            } else {
                PlacerLogger.d("SdkConfigJsonConverter: getMinHoursBetweenPlacerActivationCalls:" +
                        " Key min_hours_between_placer_activation_calls"
                        + " not found");
            }

            return minHoursBetweenPlacerActivationCalls;
        }

        /**
         * Same null-when-absent rule as the other integer fields.
         */
        private Integer getMaxJobScheduleAttempts(JSONObject json) {
            Integer maxJobScheduleAttempts = null;
            if (json.has("max_job_schedule_attempts")) {
                maxJobScheduleAttempts = json.optInt("max_job_schedule_attempts");
            } else {
                PlacerLogger.d("SdkConfigJsonConverter: getMaxJobScheduleAttempts: Key max_job_schedule_attempts"
                        + " not found");
            }

            return maxJobScheduleAttempts;
        }

        /**
         * Returns null only when no field made it into the object, and storeSdkConfig then writes
         * nothing.
         */
        public JSONObject toJson(SdkConfig config) {
            JSONObject json = new JSONObject();
            putDisabledCountries(config, json);
            putDisabledSdkVersions(config, json);
            putIsSdkEnabled(config, json);
            putUtcExpirationTime(config, json);
            putMinHoursBetweenMonitorReportAttempts(config, json);
            putMinHoursBetweenPlacerActivationCalls(config, json);
            putMaxJobScheduleAttempts(config, json);

            if (json.length() == 0) {
                PlacerLogger.e("SdkConfigJsonConverter: toJson: " +
                        "failed to JSON serialize sdkConfig " + config);
                return null;
            }
            return json;
        }

        /**
         * Never returns null; keys missing from the JSON become null fields of the new SdkConfig.
         */
        public SdkConfig fromJson(JSONObject json) {
            Map<String, String> disabledCountries = getDisabledCountries(json);
            List<String> disabledSdkVersions = getDisabledSdkVersions(json);
            Boolean isSdkEnabled = getIsSdkEnabled(json);
            Long utcExpirationTime = getUtcExpirationTime(json);
            Integer minHoursBetweenMonitorReportAttempts = getMinHoursBetweenMonitorReportAttempts(json);
            Integer minHoursBetweenPlacerActivationCalls = getMinHoursBetweenPlacerActivationCalls(json);
            Integer maxJobScheduleAttempts = getMaxJobScheduleAttempts(json);

            PlacerLogger.d("SdkConfigFetcher: fromJson: Original json before parsing = " + json);
            SdkConfig sdkConfig = new SdkConfig(disabledCountries,
                                                disabledSdkVersions,
                                                isSdkEnabled,
                                                utcExpirationTime,
                                                minHoursBetweenMonitorReportAttempts,
                                                minHoursBetweenPlacerActivationCalls,
                                                maxJobScheduleAttempts);
            PlacerLogger.d("SdkConfigFetcher: fromJson: sdk config after parsing = " + sdkConfig);

            return sdkConfig;
        }
    }

    /**
     * Returns null when another thread holds the write lock or the file yields no JSON, and
     * callers treat that like having no local config. Parsing happens after unlocking because it
     * only touches the in-memory object.
     */
    private SdkConfig loadConfigFromLocalStorage() {
        Lock lock = fileLock.readLock();
        if (lock.tryLock()) {
            JSONObject json;
            try {
                json = FileUtils.readJsonFromFile(getLocalConfigFile());
            } finally {
                lock.unlock();
            }
            return (json != null ? new SdkConfigJsonConverter().fromJson(json) : null);
        } else {
            PlacerLogger.e("SdkConfigFetcher: fetchConfigFromLocalStorage: Failed to lock");
            return null;
        }
    }

    /**
     * Uses remote_config_base_url from the properties when it is not blank, else the built-in
     * base. A base ending in /static/ with key abc first yields /static//abc/conf/v1/android.json,
     * which the slash collapse turns into /static/abc/conf/v1/android.json.
     */
    private String buildConfigUrl(String appKey) {
        String baseUrl = "https://conf.sdk-vendor.example/static";
        Properties properties = PlatformUtils.loadPlacerProperties(context);
        if (properties != null) {
            final String localBaseUrl = properties.getProperty("remote_config_base_url");
            if (!StringUtils.isBlank(localBaseUrl)) {
                baseUrl = localBaseUrl;
            }
        }
        // collapse duplicate slashes, but not the one after the scheme
        return String.format("%s/%s/conf/v1/android.json", baseUrl, appKey).replaceAll("(?<!:)//", "/");
    }

    /**
     * Answers through sdkConfigCallback directly when the local file holds a valid config,
     * otherwise from the server callback.
     */
    private void fetchSdkConfig(String appKey, SdkConfigCallback sdkConfigCallback) {
        SdkConfig sdkConfig;
        boolean fetchFromServer = false;

        String cachedConfigUrl = preferences.getString("last_sdk_config_url_downloaded");
        String currentUrl = buildConfigUrl(appKey);
        // A recorded URL that differs from the current one, for example after the app key or base
        // URL changed, forces a server fetch; with no URL recorded yet the file may still be used.
        if (cachedConfigUrl != null && !cachedConfigUrl.equals(currentUrl)) {
            fetchFromServer = true;
        }

        if (!fetchFromServer && localConfigFileExists()) {
            sdkConfig = loadConfigFromLocalStorage();
            // A local config that has expired or has no expiration falls through to the server
            // instead of being delivered.
            if (isConfigValid(sdkConfig)) {
                PlacerLogger.i("SdkConfigFetcher: fetchSdkConfig: Local sdkConfig was fetched");
                sdkConfigCallback.onConfigReady(sdkConfig);
                return;
            } else {
                PlacerLogger.d("SdkConfigFetcher: fetchSdkConfig: Local sdkConfig is null or expired");
            }
        }

        // Only a valid remote config is stored and its URL recorded; a non-null one that has
        // already expired is still delivered but not stored.
        fetchFromServer(currentUrl, (SdkConfig remoteSdkConfig) -> {
            if (isConfigValid(remoteSdkConfig)) {
                storeSdkConfig(remoteSdkConfig);
                preferences.putString("last_sdk_config_url_downloaded", currentUrl);
            }

            // The fallback re-reads the file without checking expiration or URL, so the caller can
            // receive the same expired config that sent the request to the server, or null.
            if (remoteSdkConfig == null) {
                PlacerLogger.w("SdkConfigFetcher: fetchSdkConfig: Failed to fetch Remote sdkConfig");
                SdkConfig localSdkConfig = loadConfigFromLocalStorage();
                if (localSdkConfig == null) {
                    PlacerLogger.w("SdkConfigFetcher: fetchSdkConfig: No local sdkConfig to fall back to from remote");
                } else {
                    PlacerLogger.i("SdkConfigFetcher: fetchSdkConfig: Falling back to local sdkConfig from remote");
                }

                sdkConfigCallback.onConfigReady(localSdkConfig);
            } else {
                PlacerLogger.i("SdkConfigFetcher: fetchSdkConfig: Remote sdkConfig was fetched");
                sdkConfigCallback.onConfigReady(remoteSdkConfig);
            }
        });
    }

    /**
     * Inclusive bound: an expiration of 5,000 is valid at now 5,000 and invalid at 5,001.
     */
    private boolean isConfigValid(SdkConfig config) {
        if (config == null) {
            return false;
        }
        Long utcExpirationTime = config.getUtcExpirationTime();
        if (utcExpirationTime == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        return now <= utcExpirationTime;
    }

    /**
     * Both reads and writes go through this method, so they always target the same sdk-config.json
     * in the SDK data directory.
     */
    private File getLocalConfigFile() {
        File appDataStoragePath = FileUtils.getSdkDataDir(context);
        return new File(appDataStoragePath, "sdk-config.json");
    }

    /**
     * When toJson gives null or the write lock is held, nothing is written, yet fetchSdkConfig
     * still records the download URL afterward.
     */
    private void storeSdkConfig(SdkConfig config) {
        File resultFile = FileUtils.createFile(getLocalConfigFile());
        if (null == resultFile) {
            PlacerLogger.e("SdkConfigFetcher: storeSdkConfig: Failed to store SDK config");
            return;
        }

        JSONObject json = new SdkConfigJsonConverter().toJson(config);
        if (json == null) {
            return;
        }

        Lock lock = fileLock.writeLock();
        if (lock.tryLock()) {
            try {
                FileUtils.writeJsonToFile(json, resultFile);
            } finally {
                lock.unlock();
            }
            PlacerLogger.d("SdkConfigFetcher: storeSdkConfig: Saved SDK Config to file " + resultFile);
        } else {
            PlacerLogger.e("SdkConfigFetcher: storeSdkConfig: Failed to lock");
        }
    }

    /**
     * Reposts the failure onto the WorkHandler, so the null callback runs on that thread rather
     * than on the thread Volley delivers errors on.
     */
    private static class SdkConfigErrorListener implements Response.ErrorListener {

        private SdkConfigCallback callback;
        public SdkConfigErrorListener(SdkConfigCallback callback) {
            this.callback = callback;
        }

        private void logFetchError(final VolleyError error) {
            PlacerLogger.e("SdkConfigFetcher: fetchSdkConfig: Failed to fetch remote config", error);
            callback.onConfigReady(null);
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            WorkHandler.getInstance().post(() -> logFetchError(error));
        }
    };

    /**
     * Only the default_config object is parsed; a missing or empty one is reported as null, which
     * makes fetchSdkConfig fall back to the local file.
     */
    private static class ConfigFetchedSuccessListener implements Response.Listener<JSONObject> {

        private SdkConfigCallback callback;
        public ConfigFetchedSuccessListener(SdkConfigCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(JSONObject response) {
            if (response == null) {
                PlacerLogger.e("ConfigFetchedSuccessListener: onResponse: null response");
                return;
            }
            PlacerLogger.d("ConfigFetchedSuccessListener: onResponse: Got response - "  + response);

            final JSONObject defaultConfigJsonObject = response.optJSONObject("default_config");
            if (null == defaultConfigJsonObject || defaultConfigJsonObject.length() == 0) {
                PlacerLogger.e("ConfigFetchedSuccessListener: onResponse: no default_config");
                callback.onConfigReady(null);
            } else {
                SdkConfig sdkConfig = new SdkConfigJsonConverter().fromJson(defaultConfigJsonObject);
                callback.onConfigReady(sdkConfig);
            }
        }
    };

    /**
     * Without a network connection, this returns without queuing a request and calls back with
     * null, as a failed request does.
     */
    private void fetchFromServer(String urlString, SdkConfigCallback sdkConfigCallback) {
        if (!PlatformUtils.isNetworkConnected(context)) {
            PlacerLogger.d("SdkConfigFetcher: fetchFromServer: has no internet, ignore");
            sdkConfigCallback.onConfigReady(null);
            return;
        }

        // With a null request body, Volley's JsonObjectRequest issues a GET.
        JsonObjectRequest request = new JsonObjectRequest(urlString,
                null,
                new ConfigFetchedSuccessListener(sdkConfigCallback),
                new SdkConfigErrorListener(sdkConfigCallback));
        // The request is only queued here; one of the listeners calls back later.
        NetworkRequestQueueContainer.add(request);
        PlacerLogger.d("SdkConfigFetcher: fetchSdkConfig: Requesting config from: " + urlString);
    }

    private boolean localConfigFileExists() {
        File localConfigFile = getLocalConfigFile();
        if (!localConfigFile.exists()) {
            PlacerLogger.d("SdkConfigFetcher: localConfigFileExists: No local config file");
            return false;
        }
        return true;
    }

    /**
     * Fetch config for the current app, from local storage while it is valid, otherwise from the remote server
     * @param appKey the app key
     * @param sdkConfigCallback callback to fire once the fetch process is completed
     */
    public void fetchConfig(String appKey, final SdkConfigCallback sdkConfigCallback) {
        // Returns at once; the local-or-remote decision and file access run on the WorkHandler,
        // and the callback fires later from there or from the Volley listeners.
        WorkHandler.getInstance().post(() -> fetchSdkConfig(appKey, sdkConfigCallback));
    }
}
