/*
 * Stores the device ID under "device_id" in the SdkPreferences instance for storageType, and can
 * build a new one. The getter, setter and clear each obtain a fresh AndroidProcessInfoProvider; if
 * it is null, they log and return null or skip the change. generateNewDeviceId only computes a
 * value, so a caller has to pass it to setDeviceId for it to be kept.
 */
package com.talsanix.core.dao;

import android.content.Context;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlatformUtils;
import com.talsanix.client.StringUtils;
import com.talsanix.core.SdkPreferences;
import com.talsanix.core.SdkProcess;
import com.talsanix.support.AndroidProcessInfoProvider;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class DeviceIdDao extends BaseDao {

    public DeviceIdDao(Context context, SdkProcess storageType) {
        super(context, storageType);
    }

    @SuppressWarnings("ConstantConditions")
    public void clearDeviceId() {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("DeviceIdDao: clearDeviceId: processInfoProvider is null");
            return;
        }
        SdkPreferences.getInstance(context, storageType, processInfoProvider).remove("device_id");
    }

    @SuppressWarnings("ConstantConditions")
    public void setDeviceId(String deviceId) {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("DeviceIdDao: setDeviceId: processInfoProvider is null");
            return;
        }
        SdkPreferences.getInstance(context, storageType, processInfoProvider).putString("device_id", deviceId);
    }

    public String generateNewDeviceId() {
        // Appending the current time in milliseconds makes IDs built on the same device differ
        // between calls. For example, Android ID "abc" at 42 ms gives "abc42", whose SHA-1 hex
        // string is returned.
        String deviceIdFallback = PlatformUtils.getAndroidId(context) + Long.toString(System.currentTimeMillis());
        String deviceId = null;
        try {
            deviceId = StringUtils.sha1Hex(deviceIdFallback);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            PlacerLogger.e("DeviceIdDao: generateNewDeviceId: Failed to create device ID", e);
            // If hashing fails, the caller gets the unhashed concatenation instead of an error.
            deviceId = deviceIdFallback;
        }
        return deviceId;
    }

    public String getDeviceId() {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("DeviceIdDao: getDeviceId: processInfoProvider is null");
            return null;
        }
        return SdkPreferences.getInstance(context, storageType, processInfoProvider).getString("device_id");
    }
}
