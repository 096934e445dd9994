package com.talsanix.client;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.talsanix.core.SdkConfigController;
import com.talsanix.core.SdkConfigControllerInitializer;
import com.talsanix.core.SdkProcess;
import com.talsanix.core.dao.AppKeyDao;

/**
 * Job Scheduler for Placer
 *
 */
public class PlacerScheduler extends JobService {

    /**
     * Builds an explicit intent for PlacerReceiver that carries the job's action. It is also
     * pinned to this app's package.
     */
    private Intent buildReceiverIntent(String action) {
        Intent resultIntent =  new Intent(getApplicationContext(), PlacerReceiver.class);
        resultIntent.setPackage(getApplication().getPackageName());
        resultIntent.setAction(action);
        return resultIntent;
    }

    /**
     * Stop ble scanning.
     */
    private void stopBleScanning() {
        PlacerLogger.d("PlacerScheduler: stopBleScanning");
        // Failures are only logged, so the stop-scanning case still reaches its jobFinished call.
        try {
            BeaconScanner beaconScanner = BeaconScanner.getInstance(this.getApplicationContext());
            if (beaconScanner != null) {
                beaconScanner.stopScanningForBeacons(null);
            }
        } catch (Exception e) {
            PlacerLogger.e("PlacerScheduler: stopBleScanning: exception - " + e.getMessage());
        }
    }

    /**
     * Runs one job off the main thread. The constructor flag is the negation of
     * SmartTimer.doesActionRequireNetwork as computed in runJob, so noNetworkRequired here is true
     * for actions where that call returned false.
     */
    public class JobRunnable implements Runnable {

        private String jobAction = null;
        private JobParameters jobParameters = null;
        private boolean noNetworkRequired = false;

       public JobRunnable(String action, JobParameters params, boolean noNetworkRequired){
            jobAction = action;
            jobParameters = params;
            this.noNetworkRequired = noNetworkRequired;
        }

        private void processJob() {
            PlacerLogger.d("PlacerMainLoopForScheduler: handleDefaultCase: begin");
            PlacerReceiver.preProcessIntent(getApplicationContext(), buildReceiverIntent(jobAction));
            // When the flag is set, runJob has not finished the job, so it is finished here after
            // the intent has been preprocessed.
            if (noNetworkRequired) {
                jobFinished(jobParameters,false);
                PlacerLogger.d("PlacerMainLoopForScheduler: handleDefaultCase: jobFinished called");
            }
            // Enumerating all threads is costly, so it happens only when logging is on.
            if (PlacerLogger.isOn()) {
                PlacerLogger.d("PlacerMainLoopForScheduler: handleDefaultCase: total threads count - " + Thread.getAllStackTraces().keySet().size());
                StringBuilder sb = new StringBuilder();
                for (Thread th : Thread.getAllStackTraces().keySet()) {
                    sb.append(th.getName());
                    sb.append(", ");
                }
                PlacerLogger.d("PlacerMainLoopForScheduler: handleDefaultCase: threads - " + sb.toString());
            }
        }

        @Override
        public void run() {
            try {
                // With the flag clear, this schedules jobFinished 10 seconds (10 * 1000 ms) later
                // on a background handler created for this post.
                if ((noNetworkRequired == false)) {
                    long timeoutTimestamp = (System.currentTimeMillis() + PlacerConstants.TIME_MILLIS_WAKELOCK_TIMEOUT_FOR_NETWORK);
                    PlacerLogger.d("PlacerMainLoopForScheduler: run: action - " + jobAction + ", requires network. wakelock timeout at - " + PlatformUtils.formatTimestamp(timeoutTimestamp));
                    final Handler bgHandler = PlatformUtils.createBgHandler(PlacerConstants.THREAD_NAME_BG_THREAD_JOBSCHEDULER_JOBFINISHED);
                    bgHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlacerScheduler.this.jobFinished(jobParameters, false);
                            PlacerLogger.d("PlacerScheduler: run: handler-post-networking: action - " + jobAction + ", called jobFinished");
                            // The looper running this post is quit once the post has run. The main
                            // looper is never quit.
                            Looper myLooper = Looper.myLooper();
                            if (null != myLooper) {
                                if (Looper.getMainLooper() != myLooper) {
                                    Looper.myLooper().quit();
                                }
                            }
                        }
                    }, PlacerConstants.TIME_MILLIS_WAKELOCK_TIMEOUT_FOR_NETWORK);
                }
                // Two fixed job IDs skip the receiver path. One stops BLE scanning and the other
                // deactivates the SDK, and each finishes its job here. Every other ID goes through
                // processJob.
                switch (jobParameters.getJobId()) {
                    case 91453713:
                        stopBleScanning();
                        jobFinished(jobParameters, false);
                        break;
                    case 91453709:
                        PlacerEngine.deactivateSDK(getApplicationContext());
                        jobFinished(jobParameters, false);
                        break;
                    default:
                        processJob();
                        break;
                }
            } catch (Exception e) {
                PlacerLogger.e("PlacerMainLoopForScheduler: run: exception - " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Handle the job start event
     * @param params job parameters
     * @return boolean: true if pending, false if done
     */
    @Override
    public boolean onStartJob(final JobParameters params) {

        // Returning true tells JobScheduler the work continues asynchronously, so jobFinished has
        // to be called later. The job runs at once if the config controller is ready; otherwise it
        // runs after the controller is initialised with the stored app key. A blank key finishes
        // the job with nothing done.
        PlacerLogger.d("PlacerScheduler: onStartJob: got job " + params.getJobId());

        SdkConfigControllerInitializer.InitializationCallback cb = sdkConfigController -> {
            PlacerScheduler.this.runJob(params, sdkConfigController);
        };

        // Already initialised, so the callback runs synchronously on this thread.
        if(SdkConfigControllerInitializer.isInitialized()) {
            cb.onInitialized(SdkConfigController.getInstance());
        } else {
        String appKey = new AppKeyDao(getApplicationContext(), SdkProcess.PLACER).getAppKey();
        if (StringUtils.isBlank(appKey)){
            PlacerLogger.e("PlacerScheduler: onStartJob: appKey is null");
            return false;
        } else {
            new SdkConfigControllerInitializer(getApplicationContext()).initialize(appKey, cb);
        }
        }
        return true;
    }

    /**
     * Handle job end event
     * @param params job parameters
     * @return boolean: true if still retry is needed, false if done
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        PlacerLogger.d("PlacerScheduler: onStopJob: jobId - " + params.getJobId());
        // Returning false means the job is not rescheduled when the system stops it.
        return false;
    }

    private void runJob(final JobParameters params, final SdkConfigController sdkConfigController){
        // Defaults to true so that if the action lookup throws, the finally block still finishes
        // the job.
        boolean requiresNetworkConnection = true;

        // A disabled SDK finishes the job without doing any work.
        if (sdkConfigController.isSdkDisabled("4.0.1.0")) {
            PlacerLogger.i("PlacerScheduler: onStartJob: Placer SDK is disabled, skipping job " + params.getJobId());
            PlacerScheduler.this.jobFinished(params, false); // release the wake lock
            return;
        }
        PlacerLogger.d("PlacerScheduler: onStartJob: jobId - " + params.getJobId());
        // Start a background thread to process this Job. to avoid blocking the ui thread
        try {
            String action = SmartTimer.getActionByJobId(params.getJobId());
            requiresNetworkConnection = SmartTimer.doesActionRequireNetwork(action);
            // A network action gets false and is finished by the finally block below. Any other
            // action gets true and is finished inside processJob.
            PlacerReceiver.postWorkToExecutorByRunnable(new JobRunnable(action, params, !requiresNetworkConnection));
        } catch (Exception e) {
            PlacerLogger.e("PlacerScheduler: onStartJob: exception - " + e.getMessage());
        } finally {
            if (requiresNetworkConnection) {
                PlacerScheduler.this.jobFinished(params, false); // release the wake lock
            }
        }
    }

}
