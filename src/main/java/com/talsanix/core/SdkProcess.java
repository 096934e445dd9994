/*
 * Names the two processes the SDK runs in and detects which one is current.
 */
package com.talsanix.core;

import com.talsanix.client.PlacerLogger;
import com.talsanix.support.AndroidProcessInfoProvider;

/**
 * SDK process types: the application's main process and the SDK's background process.
 */
public enum SdkProcess {
    MAIN,
    PLACER;

    /**
     * The main check comes first; any other process gets an error log and null, which callers must
     * handle.
     */
    public static SdkProcess detectProcess(AndroidProcessInfoProvider processInfoProvider) {
        if (processInfoProvider.isMainProcess()) {
            return MAIN;
        } else if (processInfoProvider.isBackgroundProcess()) {
            return PLACER;
        } else {
            PlacerLogger.e("SdkInitializer: currentSdkProcess: Running on unexpected process");
        }

        return null;
    }

}
