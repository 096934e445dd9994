package com.talsanix.lifestats.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.talsanix.client.PlacerScheduler;
import com.talsanix.client.SmartTimer;
import com.talsanix.core.SdkProcess;
import com.talsanix.core.dao.SdkStateDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The start command's :background process (run by the start script after StartMainProcess): the
 * broadcasts that alarms and the device send reach PlacerReceiver, and the jobs the SDK schedules
 * run in PlacerScheduler, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.talsanix", "io.placer"})
public class StartBackgroundProcess {
    /** A walk from home, by City Hall Park, to the office by Madison Square: latitude, longitude. */
    private static final double[][] WALK = {{40.7128, -74.0060}, {40.7306, -73.9966}, {40.7411, -73.9897}};
    /** An iBeacon at the office: its flags and Apple manufacturer data (uuid, major 100, minor 1, -59 dBm). */
    private static final String IBEACON = "0201061aff4c000215f7826da64fa24e988024bc5b71e0893e00640001c5";

    private Application app;
    /** When each pending job was first seen, since the device runs a job once its latency has passed. */
    private final Map<JobInfo, Long> jobsSeen = new HashMap<>();

    @Test
    public void run() throws Exception {
        app = StartHost.startProcess(StartHost.PACKAGE + ":background");
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        passTime(0);
        for (String alarm : Files.readAllLines(new File(StartHost.OUT, "alarms.txt").toPath())) {
            send("alarm set by the main process fires", Intent.parseUri(alarm, Intent.URI_INTENT_SCHEME));
        }

        for (double[] fix : WALK) {
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(fix[0]);
            location.setLongitude(fix[1]);
            location.setAccuracy(20);
            location.setTime(ShadowSystem.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            System.out.println("device: location fix " + fix[0] + "," + fix[1]);
            shadowOf(locationManager).simulateLocation(location);
            passTime(Duration.ofMinutes(10).toMillis());
        }

        byte[] advertisement = new byte[IBEACON.length() / 2];
        for (int i = 0; i < advertisement.length; i++) {
            advertisement[i] = (byte) Integer.parseInt(IBEACON.substring(2 * i, 2 * i + 2), 16);
        }
        BluetoothDevice beacon = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        System.out.println("device: BLE advertisement " + IBEACON);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(bluetooth).getLeScanCallbacks()) {
            callback.onLeScan(beacon, -60, advertisement);
        }
        for (ScanCallback callback : shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(beacon,
                    ScanRecord.parseFromBytes(advertisement), -60, SystemClock.elapsedRealtimeNanos()));
        }
        passTime(0);

        send("device: connectivity", new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        send("device: boot", new Intent(Intent.ACTION_BOOT_COMPLETED));
        System.out.println("device: 12 hours pass");
        passTime(Duration.ofHours(12).toMillis());
        System.out.println("== SDK: PLACER state " + new SdkStateDao(app, SdkProcess.PLACER).getState());
    }

    private void send(String what, Intent intent) throws Exception {
        System.out.println(what + ": " + intent.getAction() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        app.sendBroadcast(intent);
        passTime(0);
    }

    /**
     * Time passes on the device: the app's threads run, the clock moves on, and the alarms and jobs
     * that come due are fired and run until none is left.
     */
    private void passTime(long millis) throws Exception {
        StartHost.settle();
        runDue();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        while (runDue()) {
            // the alarms and jobs that ran may have set others that are due already
        }
    }

    private boolean runDue() throws Exception {
        boolean ran = false;
        long now = SystemClock.elapsedRealtime();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime <= now) {
                System.out.println("alarm fires: " + shadowOf(alarm.operation).getSavedIntent().getAction());
                alarms.fireAlarm(alarm);
                StartHost.settle();
                ran = true;
            }
        }
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        for (JobInfo job : jobs.getAllPendingJobs()) {
            if (jobsSeen.computeIfAbsent(job, seen -> now) + job.getMinLatencyMillis() <= now) {
                // the system takes the job off its pending list as it starts it
                jobs.cancel(job.getId());
                jobsSeen.remove(job);
                System.out.println("job runs: " + SmartTimer.getActionByJobId(job.getId()));
                Robolectric.buildService(PlacerScheduler.class).create().get().onStartJob(new JobParameters(
                        null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
                StartHost.settle();
                ran = true;
            }
        }
        return ran;
    }
}
