/*
 * Loads the SDK config into the SdkConfigController singleton at most once and hands the
 * controller to each caller's callback. initialize posts an InitializationTask onto the shared
 * WorkHandler. The static initState lets only one task move from not initialized to in progress
 * and start the fetch, and tasks arriving during that fetch park their callbacks in
 * pendingCallbacks. When the fetch reports back, completeInitialization stores the config, marks
 * the state initialized, notifies the winning task's callback and then the parked ones.
 */
package com.talsanix.core;

import android.content.Context;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.WorkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Initializes the SdkConfigController once with the fetched SDK Config
 * Notifies the given callbacks with the controller once done
 */
public class SdkConfigControllerInitializer {

    /**
     * Moves 0, then 1, then 2 and is never reset here, so a fetch that yields null still ends in
     * INITIALIZED and no later task fetches again.
     */
    private static final AtomicInteger initState = new AtomicInteger(0);
    private static final int INITIALIZED        = 2;
    private static final int IN_PROGRESS        = 1;
    private static final int NOT_INITIALIZED    = 0;

    /**
     * Static and shared by all initializer instances; holds callbacks of tasks that found a fetch
     * in progress until completeInitialization runs them.
     */
    private static final List<InitializationCallback> pendingCallbacks = new ArrayList<>();

    private Context appContext;

    public SdkConfigControllerInitializer(Context appContext) {
        this.appContext = appContext;
    }

    public interface InitializationCallback {
        void onInitialized(SdkConfigController sdkConfigController);
    }

    /**
     * True once completeInitialization has run, whether or not a config was obtained.
     */
    public static boolean isInitialized() {
        return initState.get() == INITIALIZED;
    }

    public void initialize(String appKey, InitializationCallback initializationCallback) {
        WorkHandler.getInstance().post(new InitializationTask(appKey, appContext, initializationCallback));
    }

    private static class InitializationTask implements Runnable {

        private String appKey;
        private Context context;
        private InitializationCallback callback;

        public InitializationTask(String appKey, Context appContext, InitializationCallback callback) {
            this.appKey = appKey;
            this.context = appContext;
            this.callback = callback;
        }

        private void drainPendingCallbacks() {
            // Runs a snapshot and then removes only what it ran, so callbacks added after the copy
            // stay queued.
            ArrayList<InitializationCallback> callbacksToExecute = new ArrayList(pendingCallbacks);
            for (InitializationCallback initializationCallback: callbacksToExecute) {
                notifyCallback(initializationCallback);
            }
            pendingCallbacks.removeAll(callbacksToExecute);
        }

        private void completeInitialization(SdkConfigController sdkConfigController, SdkConfig config) {
            sdkConfigController.setConfig(config);

            //go over the callbacks that initialization was scheduled with
            initState.set(INITIALIZED);
            // The state is set before any callback runs, so callbacks see isInitialized as true
            // and tasks run afterward notify at once instead of queuing.
            notifyCallback(callback);
            drainPendingCallbacks();
        }

        private void notifyCallback(InitializationCallback sdkInitializedCallback) {
            if (sdkInitializedCallback != null) {
                sdkInitializedCallback.onInitialized(SdkConfigController.getInstance());
            }
        }

        @Override
        public void run() {
            SdkConfigController sdkConfigController = SdkConfigController.getInstance();
            // A controller that already holds a config is not fetched again even while initState
            // is 0; the caller is just notified.
            if (initState.get() != INITIALIZED && !sdkConfigController.hasConfig()) {
                // A task that loses this compare-and-set either saw the state reach 2 between the
                // reads and notifies directly, or found it at 1 and queues its callback.
                if (initState.compareAndSet(NOT_INITIALIZED, IN_PROGRESS)) {
                    PlacerLogger.d("SdkConfigControllerInitializer: performInitialization: Acquired initialization");
                } else {
                    if (initState.get() == INITIALIZED) {
                        PlacerLogger.i("SdkConfigControllerInitializer: performInitialization: Failed to acquire initialization because someone else just finished initializing");
                        notifyCallback(callback);
                    } else {
                        PlacerLogger.i("SdkConfigControllerInitializer: performInitialization: Failed to acquire initialization because someone else is currently initializing");
                        if (null != callback) {
                            pendingCallbacks.add(callback);
                        }
                    }
                    return;
                }

                // With no preferences for the current process, initialization completes at once
                // with a null config.
                SdkPreferences sdkPreferences = SdkPreferences.getInstanceForCurrentProcess(context);
                if (sdkPreferences == null) {
                    completeInitialization(sdkConfigController, null);
                    return;
                }

                SdkConfigFetcher sdkConfigFetcher = new SdkConfigFetcher(context, sdkPreferences);
                // fetchConfig posts its work to the WorkHandler, so completeInitialization runs
                // after run has returned.
                sdkConfigFetcher.fetchConfig(appKey, config -> completeInitialization(sdkConfigController, config));
            } else {
                PlacerLogger.d("SdkConfigControllerInitializer: performInitialization: Already initialized");
                notifyCallback(callback);
            }
        }
    }
}
