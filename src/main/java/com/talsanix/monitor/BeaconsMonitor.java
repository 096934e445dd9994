package com.talsanix.monitor;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.talsanix.client.BeaconScanner;
import com.talsanix.client.BeaconWatcher;
import com.talsanix.client.LocationTracker;
import com.talsanix.client.PlacerConstants;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.entities.LocationJSONProvider;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.client.entities.PLBeaconAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The beacons of a BLE scan, one array per beacon type, with the location they were seen at.
 * BEACON_DETECTED (BeaconScanner) carries the arrays and the location; BEACON_PACKET (BeaconWatcher)
 * carries the scan results, parsed here, and the newest buffered location is used; the beacons it
 * saw are kept in BeaconWatcher's recently seen list for their first-seen time.
 */
public class BeaconsMonitor extends Monitor {

    private static final String[] ARRAY_KEYS = {"array_ibeacons", "array_eddystone_uid", "array_eddystone_url", "array_eddystone_tlm"};
    private static final String[] BEACON_TYPES = {"ibeacon", "eddystoneuid", "eddystoneurl", "eddystonetlm"};

    @Override
    public MonitorType getMonitorType() {
        return MonitorType.Beacons;
    }

    @Override
    public JSONObject getValue(Context context, Intent intent) {
        JSONObject value = new JSONObject();
        try {
            Location location;
            if ("com.talsanix.action.BEACON_PACKET".equals(intent.getAction())) {
                List<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
                // seen at the offload's time; a beacon seen again within the max absence keeps its first sighting
                long seenAt = intent.getLongExtra("original_beacon_ts", System.currentTimeMillis());
                BeaconWatcher beaconWatcher = BeaconWatcher.getInstance(context);
                List<PLBeaconAbstract> recentlySeen = new ArrayList<>();
                if (beaconWatcher != null) {
                    for (PLBeaconAbstract seen : beaconWatcher.getRecentlySeenBeacons()) {
                        if (seenAt - seen.lastSeen <= PlacerConstants.TIME_MILLIS_MONITORED_BEACON_MAX_ABSENCE) {
                            recentlySeen.add(seen);
                        }
                    }
                }
                if (results != null) {
                    for (ScanResult result : results) {
                        if (result.getScanRecord() == null) {
                            continue;
                        }
                        PLBeaconAbstract beacon = BeaconScanner.scanRecordToPlBeacon(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        if (beacon == null) {
                            continue;
                        }
                        beacon.setFirstSeen(seenAt);
                        beacon.setLastSeen(seenAt);
                        for (Iterator<PLBeaconAbstract> seen = recentlySeen.iterator(); seen.hasNext(); ) {
                            PLBeaconAbstract earlier = seen.next();
                            if (earlier.equalsTo(beacon)) {
                                beacon.setFirstSeen(earlier.firstSeen);
                                seen.remove();
                            }
                        }
                        recentlySeen.add(beacon);
                        for (int i = 0; i < BEACON_TYPES.length; i++) {
                            if (BEACON_TYPES[i].equals(beacon.getBeaconType())) {
                                JSONArray array = value.optJSONArray(ARRAY_KEYS[i]);
                                if (array == null) {
                                    array = new JSONArray();
                                    value.put(ARRAY_KEYS[i], array);
                                }
                                array.put(beacon.getJSONObj());
                            }
                        }
                    }
                }
                if (beaconWatcher != null) {
                    beaconWatcher.saveRecentlySeenBeacons(recentlySeen);
                }
                location = LocationTracker.getInstance(context).getMostRecentLocationFromBuffer();
            } else {
                for (String key : ARRAY_KEYS) {
                    String array = intent.getStringExtra(key);
                    if (array != null) {
                        value.put(key, new JSONArray(array));
                    }
                }
                location = intent.getParcelableExtra("beacons_location");
            }
            if (value.length() == 0) {
                return null;
            }
            if (location != null) {
                value.putOpt("location", LocationJSONProvider.serialize(location));
            }
        } catch (JSONException e) {
            PlacerLogger.e("BeaconsMonitor: getValue: exception - " + e.getMessage());
            return null;
        }
        return value;
    }
}
