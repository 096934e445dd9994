package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconWatcherTest {

    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private static ScanResult result(String hex) {
        return new ScanResult(BeaconScannerTest.device(), ScanRecord.parseFromBytes(BeaconScannerTest.bytes(hex)), -60, 0L);
    }

    @Test
    public void savedServerBeaconsBecomeScanFiltersByPriority() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BeaconWatcher watcher = BeaconWatcher.getInstance(context);

        watcher.saveBeaconsToLocalStorage(new JSONObject("{\"radius\":-250.5,\"beacons\":["
                + "{\"type\":\"ibeacon\",\"priority\":2,\"beacon\":{\"uuid\":\"" + UUID + "\",\"major\":1000}},"
                + "{\"type\":\"eddystoneurl\",\"priority\":0,\"beacon\":{\"URL\":\"https://x.org\"}},"
                + "{\"type\":\"ibeacon\",\"priority\":1,\"beacon\":{\"uuid\":\"e7927db6-5fb2-5e88-9034-ac4b61f0992e\"}}]}"));
        assertEquals(250.5f, PersistentData.getPrefFloat(context, "pl_bw_refetch_radius", 0), 0f);
        assertEquals(3, watcher.getSavedServerBeacons().size());
        watcher.stopMonitoringForBeacons();
        watcher.startMonitoringForBeacons();

        List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
        assertEquals(1, scans.size());
        // the URL beacon has no filter; the rest in ascending priority
        List<ScanFilter> filters = scans.get(0).scanFilters();
        assertEquals(2, filters.size());
        assertTrue(filters.get(1).matches(result(BeaconScannerTest.IBEACON)));
        assertFalse(filters.get(1).matches(result(BeaconScannerTest.IBEACON.replace("03e8ff01", "03e9ff01"))));
        assertFalse(filters.get(0).matches(result(BeaconScannerTest.IBEACON)));
    }
}
