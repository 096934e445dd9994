/*
 * Reads and writes the application key under "placer_app_key" in the SdkPreferences instance
 * chosen by storageType. getAppKey prefers that stored value and falls back to the
 * "placer_application_key" entry of the properties loaded by PlatformUtils.loadPlacerProperties.
 * Each call builds a fresh AndroidProcessInfoProvider; if none is available, it logs and returns
 * null or skips the write.
 */
package com.talsanix.core.dao;

import android.content.Context;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlatformUtils;
import com.talsanix.client.StringUtils;
import com.talsanix.core.SdkPreferences;
import com.talsanix.core.SdkProcess;
import com.talsanix.support.AndroidProcessInfoProvider;

import java.util.Properties;

public class AppKeyDao extends BaseDao {

    public AppKeyDao(Context context, SdkProcess storageType) {
        super(context, storageType);
    }

    /**
     * Fetch application key from shared prefs or from placer.properties as a last resort.
     */
    @SuppressWarnings("ConstantConditions")
    public String getAppKey() {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("AppKeyDao: getAppKeyFromAnywhere: processInfoProvider is null");
            return null;
        }
        String fromPrefs = SdkPreferences.getInstance(context, storageType, processInfoProvider)
                .getString("placer_app_key");
        // A blank stored key counts as absent, so an empty string in prefs still falls through to
        // the properties file.
        if (!StringUtils.isBlank(fromPrefs)) {
            PlacerLogger.d("AppKeyDao: getAppKeyFromAnywhere: App key was found in shared pref");
            return fromPrefs;
        }
        // The fallback is returned even when blank: it is "" when the properties load but lack the
        // key, and null when they cannot be loaded.
        String fromProperties = getAppKeyFromProperties();
        if (StringUtils.isBlank(fromProperties)) {
            PlacerLogger.w("AppKeyDao: getAppKeyFromAnywhere: App key was not found neither in shared pref nor in placer.properties");
        }
        return fromProperties;
    }

    public void setAppKey(String appKey) {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("AppKeyDao: setAppKey: processInfoProvider is null");
            return;
        }
        SdkPreferences.getInstance(context, storageType, processInfoProvider).putString("placer_app_key", appKey);
    }

    /**
     * Fetch application key from placer.properties. Returns null if the properties can't be loaded.
     */
    public String getAppKeyFromProperties() {
        Properties properties = PlatformUtils.loadPlacerProperties(context);
        if (properties == null) {
            return null;
        }
        // The default "" keeps trim() from being called on a missing entry.
        return properties.getProperty("placer_application_key", "").trim();
    }
}
