/*
 * Tests beacon entities: each concrete beacon type must survive a JSON round trip through
 * PLBeaconAbstract.fromJson with identical JSON and equalsTo. Server-style JSON must yield its
 * priority and id, or null when the type is unknown or the beacon object is missing. An iBeacon
 * ScanFilter must match only its exact UUID and major, checked against advertising records built
 * byte by byte and wrapped in ScanResult so matching runs on parsed data.
 */
package com.talsanix.client.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PLBeaconAbstractTest {

    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    /**
     * The seen times are set before serializing so they are part of the compared JSON. Equal JSON
     * strings check every field, equalsTo checks identity, and the cast at each call site fails if
     * fromJson built the wrong subclass.
     */
    private static PLBeaconAbstract roundTrip(PLBeaconAbstract beacon) throws Exception {
        beacon.setFirstSeen(1000L);
        beacon.setLastSeen(2000L);
        PLBeaconAbstract back = PLBeaconAbstract.fromJson(new JSONObject(beacon.getJSONObj().toString()));
        assertEquals(beacon.getJSONObj().toString(), back.getJSONObj().toString());
        assertTrue(back.equalsTo(beacon));
        return back;
    }

    @Test
    public void jsonRoundTripKeepsEveryTypeAndField() throws Exception {
        PLiBeacon iBeacon = (PLiBeacon) roundTrip(new PLiBeacon(UUID, 7, -1, -59, -70, "AA:BB"));
        assertEquals(-1, iBeacon.getMinor());
        assertEquals("AA:BB", iBeacon.getMacaddress());
        PLEddystoneUID uid = (PLEddystoneUID) roundTrip(new PLEddystoneUID("0102", "a1b2", -20, -80, "CC:DD"));
        assertEquals(-80, uid.rssi);
        assertEquals("CC:DD", uid.getMacaddress());
        PLEddystoneURL url = (PLEddystoneURL) roundTrip(new PLEddystoneURL("https://x.org", -21, -81, "EE:FF"));
        assertEquals("EE:FF", url.getMacaddress());
        PLEddystoneTLM tlm = (PLEddystoneTLM) roundTrip(new PLEddystoneTLM(4278190081L, 3000, 24.5f, 12345L, 0, -82, "11:22"));
        assertEquals(1000L, tlm.firstSeen);
        assertEquals(2000L, tlm.lastSeen);

        // server beacons: priority read, unknown type or no beacon object rejected
        PLBeaconAbstract server = PLBeaconAbstract.fromJson(new JSONObject(
                "{\"type\":\"ibeacon\",\"priority\":3,\"beacon\":{\"uuid\":\"" + UUID + "\",\"major\":7}}"));
        assertEquals(3, server.getPriority());
        // The id joins uuid, major and minor with #. Minor was absent from the JSON and comes back
        // as -1.
        assertEquals(UUID + "#7#-1", server.getId());
        assertNull(PLBeaconAbstract.fromJson(new JSONObject("{\"type\":\"other\",\"beacon\":{}}")));
        assertNull(PLBeaconAbstract.fromJson(new JSONObject("{\"type\":\"ibeacon\"}")));
        // same id, other type
        assertFalse(new PLEddystoneURL("a", 0, 0, "m").equalsTo(new PLEddystoneUID("a", "", 0, 0, "m")));
    }

    /**
     * Builds a 30-byte record: 9 fixed header bytes, then 21 bytes parsed two hex characters at a
     * time from 32 UUID digits, 8 major and minor digits and the trailing c5, filling offsets 9
     * through 29 exactly. Input of another length makes substring throw or leaves bytes zero.
     */
    private static ScanResult iBeaconResult(String uuidHex, String majorMinor) {
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String body = uuidHex + majorMinor + "c5";
        for (int i = 0; i < 21; i++) {
            record[9 + i] = (byte) Integer.parseInt(body.substring(2 * i, 2 * i + 2), 16);
        }
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), -60, 0L);
    }

    @Test
    public void iBeaconScanFilterMatchesWholeUuidAndSetMajor() {
        // With minor -1 both minor 0001 and ffff match below, so minor is not constrained. Major
        // 1000 appears as hex 03e8 in the record.
        ScanFilter filter = new PLiBeacon(UUID, 1000, -1, 0, 0, null).getScanFilter();
        String uuidHex = UUID.replace("-", "");
        assertTrue(filter.matches(iBeaconResult(uuidHex, "03e80001")));
        assertTrue(filter.matches(iBeaconResult(uuidHex, "03e8ffff")));
        // differs from the UUID in one high bit of each byte
        assertFalse(filter.matches(iBeaconResult("e7927db65fb25e889034ac4b61f0992e", "03e80001")));
        // major 1000 vs 1002: differs in one bit above the lowest
        assertFalse(filter.matches(iBeaconResult(uuidHex, "03ea0001")));
        // A string that is not a full UUID yields no filter at all.
        assertNull(new PLiBeacon("short", 1, 1, 0, 0, null).getScanFilter());
    }
}
