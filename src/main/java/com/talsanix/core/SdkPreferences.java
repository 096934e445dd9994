/*
 * Gives each SDK process kind one SharedPreferences-backed store, cached in a static map keyed by
 * SdkProcess so all callers in the runtime share it. Each read and write first checks that the
 * running process matches the instance's process, unless setProcessCheckEnabled(false) was called;
 * on a mismatch reads return null and writes are dropped, both with an error log. Int and long
 * reads use the sentinel -9009 to report a missing key as null.
 */
package com.talsanix.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsanix.client.PlacerLogger;
import com.talsanix.support.AndroidProcessInfoProvider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Shared preferences of a single SDK process
 * Access is allowed only from the process the instance belongs to, unless the process check is disabled
 */
public class SdkPreferences {

    private final SharedPreferences sharedPreferences;
    private final AndroidProcessInfoProvider processInfo;
    private final SdkProcess sdkProcess;
    /**
     * Since the instance is cached, turning this off affects every holder until removeInstance
     * drops it.
     */
    private boolean processCheckEnabled;


    /**
    * Initializes Sdk preferences depending on the given process
    * @param context The context of the application
    */
    private SdkPreferences(final Context context, SdkProcess sdkProcess, AndroidProcessInfoProvider processInfoProvider) {
        this.sharedPreferences = context.getSharedPreferences(getPreferencesName(sdkProcess), Context.MODE_PRIVATE);
        this.processInfo = processInfoProvider;
        this.sdkProcess = sdkProcess;
        this.processCheckEnabled = true;
    }

    /**
     * Holds at most one instance per SdkProcess; the capacity matches the two enum values.
     */
    private static final ConcurrentMap<SdkProcess, SdkPreferences> instances = new ConcurrentHashMap<>(2);

    /**
     * Returns null when process info is unavailable or the process is neither main nor background;
     * the main check is tried first.
     */
    public static SdkPreferences getInstanceForCurrentProcess(Context context) {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider != null) {
            if (processInfoProvider.isMainProcess()) {
                return getInstance(context, SdkProcess.MAIN, processInfoProvider);
            } else if (processInfoProvider.isBackgroundProcess()) {
                return getInstance(context, SdkProcess.PLACER, processInfoProvider);
            } else {
                PlacerLogger.e("SdkPreferences: getInstanceForCurrentProcess: Running on unexpected process");
            }
        } else {
            PlacerLogger.e("SdkPreferences: getInstanceForCurrentProcess: processInfoProvider is null");
        }
        return null;
    }

    /**
     * If two threads both miss the get, each builds an instance but putIfAbsent keeps the first,
     * and both return that one. A cached instance ignores the context and provider of later calls.
     */
    public static SdkPreferences getInstance(final Context context, SdkProcess sdkProcess, AndroidProcessInfoProvider processInfoProvider) {

        SdkPreferences instance = instances.get(sdkProcess);
        if (instance != null) {
            return instance;
        }

        instance = new SdkPreferences(context, sdkProcess, processInfoProvider);

        SdkPreferences existing = instances.putIfAbsent(sdkProcess, instance);

        if (existing != null) {
            instance = existing;
        }

        return instance;
    }

    /**
     * The next getInstance for that process builds a fresh instance with the process check enabled
     * again.
     */
    public static void removeInstance(SdkProcess sdkProcess) {
        instances.remove(sdkProcess);
    }

    /**
     * Asks the provider on every call instead of caching the answer.
     */
    private boolean isRunningOnExpectedProcess() {
        boolean expectedProcess = false;

        switch (this.sdkProcess) {
        case MAIN:
            if (processInfo.isMainProcess()) {
                expectedProcess = true;
            }
            break;
        case PLACER:
            if (processInfo.isBackgroundProcess()) {
                expectedProcess = true;
            }
            break;
        }

        return expectedProcess;

    }

    /**
    * Returns the SharedPreferences name for the given process
    * @return The shared preferences name
    */
    private String getPreferencesName(SdkProcess sdkProcess) {
        String preferencesName;
        switch (sdkProcess) {
        case MAIN:
            preferencesName = "io.placer.sdk.main_process_preferences";
            break;
        case PLACER:
            preferencesName = "io.placer.sdk.placer_process_preferences";
            break;
        default:
            preferencesName = null;
            break;
        }

        return preferencesName;
    }

    public void remove(String key) {

        if (this.processCheckEnabled) {
            if (!isRunningOnExpectedProcess()) {
                PlacerLogger.e("SdkPreferences: delete: running on wrong process."
                        + " this.sdkProcess " + this.sdkProcess + ", key " + key);
                return;
            }
        }

        // apply makes the change visible to this SharedPreferences at once and writes it to disk
        // asynchronously.
        sharedPreferences.edit().remove(key).apply();
    }

    public void putInt(String key, int num) {

        if (this.processCheckEnabled) {
            if (!isRunningOnExpectedProcess()) {
                PlacerLogger.e("SdkPreferences: putInt: running on wrong process."
                        + " this.sdkProcess " + this.sdkProcess + ", key " + key + ", value " + num);
                return;
            }
        }

        PlacerLogger.i("SdkPreferences: putString:" +
                "SdkPreferences: putInt: " +
                "Shared Preferences store key: " + key + ", value: " + num);
        sharedPreferences.edit().putInt(key, num).apply();
    }

    public void putLong(String key, long num) {

        if (this.processCheckEnabled) {
            if (!isRunningOnExpectedProcess()) {
                PlacerLogger.e("SdkPreferences: putLong: running on wrong process."
                        + " this.sdkProcess " + this.sdkProcess + ", key " + key + ", value " + num);
                return;
            }
        }

        PlacerLogger.i("SdkPreferences: putString:" +
                "SdkPreferences: putLong: " +
                "Shared Preferences store key: " + key + ", value: " + num);
        sharedPreferences.edit().putLong(key, num).apply();
    }

    public void putString(String key, String value) {

        if (this.processCheckEnabled) {
            if (!isRunningOnExpectedProcess()) {
                PlacerLogger.e("SdkPreferences: putString: running on wrong process."
                        + " this.sdkProcess " + this.sdkProcess + ", key " + key + ", value " + value);
                return;
            }
        }

        PlacerLogger.i("SdkPreferences: putString:" +
                "SdkPreferences: putString: " +
                "Shared Preferences store key: " + key + ", value: " + value);
        sharedPreferences.edit().putString(key, value).apply();
    }

    public void setProcessCheckEnabled(boolean enabled) {
        this.processCheckEnabled = enabled;
    }

    public Integer getInt(String key) {

        if (this.processCheckEnabled) {
            if (!isRunningOnExpectedProcess()) {
                PlacerLogger.e("SdkPreferences: getInt: running on wrong process."
                        + " this.sdkProcess " + this.sdkProcess + ", key " + key);
                return null;
            }
        }

        // A stored value equal to -9009 reads back as null, the same as a missing key.
        final int defaultIntValue = -9009;
        final int value = sharedPreferences.getInt(key, defaultIntValue);
        return (value != defaultIntValue ? value : null);
    }

    public Long getLong(String key) {

        if (this.processCheckEnabled) {
            if (!isRunningOnExpectedProcess()) {
                PlacerLogger.e("SdkPreferences: getLong: running on wrong process."
                        + " this.sdkProcess " + this.sdkProcess + ", key " + key);
                return null;
            }
        }

        // Same sentinel rule as getInt: a stored -9009 reads back as null.
        final long defaultLongValue = -9009;
        final long value = sharedPreferences.getLong(key, defaultLongValue);
        return (value != defaultLongValue ? value : null);
    }

    public String getString(String key) {

        if (this.processCheckEnabled) {
            if (!isRunningOnExpectedProcess()) {
                PlacerLogger.e("SdkPreferences: getString: running on wrong process."
                        + " this.sdkProcess " + this.sdkProcess + ", key " + key);
                return null;
            }
        }

        // Null both for a missing key and for a process mismatch.
        return sharedPreferences.getString(key, null);
    }
}
