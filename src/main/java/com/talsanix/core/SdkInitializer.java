package com.talsanix.core;

import android.content.Context;
import android.util.Log;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.StringUtils;
import com.talsanix.client.WorkHandler;
import com.talsanix.client.comm.NetworkRequestQueueContainer;
import com.talsanix.client.entities.SdkState;
import com.talsanix.core.dao.AppKeyDao;
import com.talsanix.core.dao.SdkStateDao;
import com.talsanix.support.AndroidProcessInfoProvider;

/**
 * Sets up the SDK state
 * Starts the auto initialization process if an appKey is found on the application
 */
class SdkInitializer {
    private Context context;

    SdkInitializer(Context context) {
        this.context = context;
    }

    /**
     * Runs before initSdk is posted. It sets the app context, the logger and the network request
     * queue that the config fetch later adds to.
     */
    private void setupSdk() {
        Placer.setAppContext(context);
        PlacerLogger.init(context);
        NetworkRequestQueueContainer.startNetworkRequestQueue(context);
    }

    /**
     * Runs migrations on the background process, then initializes the SDK config
     * unless the client deactivated the SDK
     */
    private void initSdk(String appKey) {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("SdkInitializer: initSdk: processInfoProvider is null");
            return;
        }
        // Null when the process is neither the main nor the background one. Nothing is initialized
        // in that case.
        SdkProcess sdkProcess = SdkProcess.detectProcess(processInfoProvider);
        if (null == sdkProcess) {
            return;
        }
        switch (sdkProcess) {
        case MAIN:
            PlacerLogger.d("~~~~~~~~~~~~~~~ !Main Process Started! ~~~~~~~~~~~~~~~");
            break;
        case PLACER:
            PlacerLogger.d("~~~~~~~~~~~~~~~ !Background Process Started! ~~~~~~~~~~~~~~~");
            break;
        }

        //migrations only run on the placer process
        if (sdkProcess == SdkProcess.PLACER) {
            (new SdkVersionMigrator(context, processInfoProvider)).trackVersionChanges();
        }

        PlacerLogger.d("SdkInitializer: initSdk: calling getState");

        // Read after migrations so that on the placer process the state comes from
        // already-migrated data.
        SdkState sdkState = (new SdkStateDao(context, sdkProcess)).getState();

        // A deactivated SDK skips config initialization entirely.
        if (sdkState == SdkState.DEACTIVATED) {
            Log.i(PlacerLogger.TAG, "SdkInitializer: Client deactivated Placer SDK");
            return;
        }

        SdkConfigControllerInitializer sdkConfigControllerInitializer = new SdkConfigControllerInitializer(context);

        // No callback is passed. Completion shows through isInitialized or through callbacks of
        // later initialize calls.
        sdkConfigControllerInitializer.initialize(appKey, null);
    }

    /**
     * Setup the SDK with context, then initialize and activate it if an appKey is found
     */
    void startSdk() {
        setupSdk();

        AppKeyDao appKeyDao = new AppKeyDao(context, SdkProcess.MAIN);
        String appKey = appKeyDao.getAppKeyFromProperties();
        // A blank or missing key skips both config initialization and activation.
        if (StringUtils.isBlank(appKey)) {
            PlacerLogger.w("SdkInitializer: fetchRemoteConfig: appKey was null, skipping auto init");
            return;
        }

        // initSdk runs later on the WorkHandler, so activateWithKey below does not wait for it.
        WorkHandler.getInstance().post(() -> initSdk(appKey));

        Placer.activateWithKey(context, appKey);
    }
}
