package com.talsanix.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.Process;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.talsanix.client.comm.CreateUserRequest;
import com.talsanix.client.comm.CreateUserResponse;
import com.talsanix.client.comm.NetworkRequestQueueContainer;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.entities.PLBeaconAbstract;
import com.talsanix.client.entities.PLiBeacon;
import com.talsanix.client.entities.SdkState;
import com.talsanix.core.SdkProcess;
import com.talsanix.core.dao.SdkStateDao;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

import server.PlacerServer;
import server.ServerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class BeaconWatcherTest {

    private static ScanResult result(String hex) {
        return new ScanResult(BeaconScannerTest.device(), ScanRecord.parseFromBytes(BeaconScannerTest.bytes(hex)), -60, 0L);
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The server's iBeacon: major 100, any minor. */
    private static final String SERVER_IBEACON = BeaconScannerTest.IBEACON.replace("03e8ff01", "0064ff01");

    @Test
    public void beaconsFetchedFromTheServerBecomeTheScanFilters() throws Exception {
        PlacerServer server = PlacerServer.start(0, "stubs/server/data.json");
        try {
            Context context = ServerTestSupport.withPlacerProperties(RuntimeEnvironment.getApplication(),
                    "server_base_url=http://127.0.0.1:" + server.getPort() + "\nlogging_level=debug\n");
            PlacerLogger.init(context);
            // the watcher runs in the background process, whose preferences hold the SDK state
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    "com.talsanix.lifestats:background", Process.myPid(), null);
            shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
            PersistentData.clearAllTrayData(context);
            PlatformUtils.readPlacerConfigFromFile(context);
            NetworkRequestQueueContainer.startNetworkRequestQueue(context);
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            NetworkRequestQueueContainer.add(new PlacerObjectRequest(Request.Method.POST,
                    PersistentData.getApiServerBaseUrl(context) + "/2/users/create",
                    new CreateUserRequest("test-device", "lifestats-app-key", new JSONObject()).toJSON(), future, future));
            PersistentData.setAccessToken(context, new CreateUserResponse(future.get(30, SECONDS)).getAccessToken());
            new SdkStateDao(context, SdkProcess.PLACER).setState(SdkState.ACTIVE);
            BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            shadowOf(adapter).setEnabled(true);
            BeaconWatcher watcher = BeaconWatcher.getInstance(context);
            Location location = new Location("test");
            location.setLatitude(40.7411);
            location.setLongitude(-73.9897);
            location.setTime(System.currentTimeMillis());

            assertTrue(watcher.shouldFetchBeaconsFromServer(location));
            watcher.fetchBeaconsFromServer(location);
            for (int i = 0; i < 300 && PersistentData.getPrefBool(context, "pl_bw_server_request_in_progress", false); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }

            List<PLBeaconAbstract> saved = watcher.getSavedServerBeacons();
            assertEquals(3, saved.size());
            assertEquals(100, ((PLiBeacon) saved.get(0)).getMajor());
            // within the server's radius and a day, no refetch
            assertFalse(watcher.shouldFetchBeaconsFromServer(location));
            // stored beacons survive getJSONObj and fromJson
            watcher.saveRecentlySeenBeacons(saved);
            List<PLBeaconAbstract> back = watcher.getRecentlySeenBeacons();
            for (int i = 0; i < saved.size(); i++) {
                assertTrue(back.get(i).equalsTo(saved.get(i)));
            }

            // only the iBeacon makes a filter, matching its UUID and major only
            List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
            assertEquals(1, scans.size());
            assertEquals(1, scans.get(0).scanFilters().size());
            ScanFilter filter = scans.get(0).scanFilters().get(0);
            assertTrue(filter.matches(result(SERVER_IBEACON)));
            assertFalse(filter.matches(result(BeaconScannerTest.IBEACON)));
            // a result the filter let through goes on to the receiver as BEACON_PACKET
            scans.get(0).scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(SERVER_IBEACON));
            assertTrue(logged("offloaded 1 beacons"));
            assertTrue(logged("received action - com.talsanix.action.BEACON_PACKET"));

            // filters go in ascending priority
            watcher.saveBeaconsToLocalStorage(new JSONObject("{\"radius\":-250.5,\"beacons\":["
                    + "{\"type\":\"ibeacon\",\"priority\":2,\"beacon\":{\"uuid\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\",\"major\":1000}},"
                    + "{\"type\":\"ibeacon\",\"priority\":1,\"beacon\":{\"uuid\":\"e7927db6-5fb2-5e88-9034-ac4b61f0992e\"}}]}"));
            assertEquals(250.5f, PersistentData.getPrefFloat(context, "pl_bw_refetch_radius", 0), 0f);
            watcher.stopMonitoringForBeacons();
            watcher.startMonitoringForBeacons();
            scans = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
            assertEquals(1, scans.size());
            assertTrue(scans.get(0).scanFilters().get(1).matches(result(BeaconScannerTest.IBEACON)));
            assertFalse(scans.get(0).scanFilters().get(0).matches(result(BeaconScannerTest.IBEACON)));
        } finally {
            server.stop();
        }
    }
}
