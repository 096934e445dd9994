/*
 * Keeps the last SDK version seen, as a string under "last_seen_sdk_version" in the SdkPreferences
 * instance for storageType.
 */
package com.talsanix.core.dao;

import android.content.Context;

import com.talsanix.client.PlacerLogger;
import com.talsanix.core.SdkPreferences;
import com.talsanix.core.SdkProcess;
import com.talsanix.support.AndroidProcessInfoProvider;

public class SdkVersionDao extends BaseDao {

    public SdkVersionDao(Context context, SdkProcess storageType) {
        super(context, storageType);
    }

    /**
     * Returns null both when nothing is stored and when no process info provider can be made.
     * SdkVersionMigrator treats either as no recorded version and falls back to the legacy key.
     */
    public String getLastSeenSdkVersion() {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("SdkVersionDao: setLastSeenSdkVersion: processInfoProvider is null");
            return null;
        }
        return SdkPreferences.getInstance(context, storageType, processInfoProvider).getString("last_seen_sdk_version");
    }

    /**
     * When the provider is null the write is skipped with only an error log, so the version stays
     * unrecorded.
     */
    @SuppressWarnings("ConstantConditions")
    public void setLastSeenSdkVersion(String version) {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("SdkVersionDao: setLastSeenSdkVersion: processInfoProvider is null");
            return;
        }
        SdkPreferences.getInstance(context, storageType, processInfoProvider).putString("last_seen_sdk_version", version);
    }
}
