/*
 * Represents an iBeacon by UUID, major and minor, along with transmit power, signal strength and
 * address, and builds an Android BLE scan filter that matches its advertisements. A major or minor
 * of -1 acts as a wildcard. getScanFilter leaves those bytes unmasked, and maskedByWithType
 * ignores the field when either side holds -1.
 */
package com.talsanix.client.entities;

import android.bluetooth.le.ScanFilter;
import android.text.TextUtils;

import com.talsanix.client.PlacerLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class PLiBeacon extends PLBeaconAbstract {

    public static final String FIELD_NAME_RSSI = "rssi";
    public static final String FIELD_NAME_TXPOWER = "txpower";
    public static final String FIELD_NAME_MINOR = "minor";
    public static final String FIELD_NAME_MAJOR = "major";
    public static final String FIELD_NAME_UUID = "uuid";

    /**
     * Company identifier passed to setManufacturerData; the filter tests only manufacturer data
     * listed under this id.
     */
    private final static int MANUFACTURER_ID = 76;

    public static final String beaconType = "ibeacon";

    public String uuid;
    public int major;
    public int minor;
    public int rssi;
    public int txpower;

    public PLiBeacon(String uuid, int major, int minor, int txpower, int rssi, String macaddress) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.txpower = txpower;
        this.macaddress = macaddress;
    }

    public PLiBeacon(JSONObject jsonObject) {
        JSONObject innerObject = jsonObject.optJSONObject("beacon");
        this.uuid = innerObject.optString(FIELD_NAME_UUID);
        // A missing major or minor defaults to -1, the wildcard value, whereas txpower and rssi
        // default to 0.
        this.major = innerObject.optInt(FIELD_NAME_MAJOR, -1);
        this.minor = innerObject.optInt(FIELD_NAME_MINOR, -1);
        this.txpower = innerObject.optInt(FIELD_NAME_TXPOWER);
        this.rssi =  innerObject.optInt(FIELD_NAME_RSSI);
        this.macaddress =innerObject.optString("macaddress");
    }

    /**
     * Returns false whenever uuid is null. Transmit power is not compared, unlike in
     * PLEddystoneUID and PLEddystoneURL.
     */
    public boolean equals(PLiBeacon other) {
        if (uuid != null) {
            return (uuid.equals(other.uuid) &&
                    major == other.major &&
                    minor == other.minor);
            // does not compare rssi and/or MAC address
        }
        return false;
    }

    @Override
    public boolean equalsByType(PLBeaconAbstract other) {
        // other must be a PLiBeacon, or the cast throws ClassCastException.
        return equals((PLiBeacon) other);
    }

    @Override
    public JSONObject getJSONObjCompact() throws JSONException {
        JSONObject res = new JSONObject();
        res.put(FIELD_NAME_UUID, uuid);
        res.put(FIELD_NAME_MAJOR, major);
        res.put(FIELD_NAME_MINOR, minor);
        res.put(FIELD_NAME_TXPOWER, txpower);
        res.put(FIELD_NAME_RSSI, rssi);
        res.put("macaddress", macaddress);
        return res;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public ScanFilter getScanFilter() {
        // Logs and returns null when uuid is null or empty, or when its trimmed length is not 36,
        // the length of a hyphenated text UUID.
        if (TextUtils.isEmpty(uuid)) {
            PlacerLogger.e("PLiBeacon: getScanFilter: uuid is null or empty, aborting");
        } else {
            String uuidTrimmed = uuid.trim();
            if (uuidTrimmed.length() != 36) {
                PlacerLogger.e("PLiBeacon: getScanFilter:  uuid length is not 36, uuid - " + uuidTrimmed);
            } else {
                PlacerLogger.d("PLiBeacon: getScanFilter: uuid - " + uuid);
                ScanFilter.Builder builder = new ScanFilter.Builder();
                // 23-byte template for the manufacturer payload: offsets 2 to 17 hold the UUID, 18
                // to 19 the major and 20 to 21 the minor. The other bytes stay zero.
                byte[] scanFilterManufacturerData = {
                        (byte) 0, (byte) 0,
                        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                        (byte) 0, (byte) 0,
                        (byte) 0, (byte) 0,
                        (byte) 0};
                // The mask marks which bytes must match. At first only the 16 UUID bytes are set,
                // so bytes 0 to 1, byte 22 and any wildcard major or minor match anything.
                byte[] scanFilterManufacturerDataMask = {
                        (byte) 0, (byte) 0,
                        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                        (byte) 0, (byte) 0,
                        (byte) 0, (byte) 0,
                        (byte) 0};
                byte[] uuidBytes = PLBeaconAbstract.stringUuidToByteArray(uuid);
                System.arraycopy(uuidBytes, 0, scanFilterManufacturerData, 2, 16);
                // Only a concrete major narrows the filter. For example, major 5 fills offsets 18
                // to 19 from the first two bytes of integerToByteArray(5) and sets their mask to
                // 0xff, while -1 leaves them unmasked.
                if (major > -1) {
                    PlacerLogger.d("PLiBeacon: getScanFilter: including Major value - " + major + ",  for uuid - " + uuid);
                    byte[] majorBytes = PLBeaconAbstract.integerToByteArray(major);
                    System.arraycopy(majorBytes, 0, scanFilterManufacturerData, 18, 2);
                    byte[] majorBytesMask = {(byte) 0xff, (byte) 0xff};
                    System.arraycopy(majorBytesMask, 0, scanFilterManufacturerDataMask, 18, 2);
                }
                if (minor > -1) {
                    PlacerLogger.d("PLiBeacon: getScanFilter: including Minor value - " + minor + ", for uuid - " + uuid);
                    byte[] minorBytes = PLBeaconAbstract.integerToByteArray(minor);
                    System.arraycopy(minorBytes, 0, scanFilterManufacturerData, 20, 2);
                    byte[] minorBytesMask = {(byte) 0xff, (byte) 0xff};
                    System.arraycopy(minorBytesMask, 0, scanFilterManufacturerDataMask, 20, 2);
                }
                // A new filter is built on every call; nothing is cached.
                builder.setManufacturerData(MANUFACTURER_ID, scanFilterManufacturerData, scanFilterManufacturerDataMask);
                return builder.build();
            }
        }
        return null;
    }

    @Override
    public String getId() {
        // Joins the three parts with "#" and keeps -1 for wildcards; for example, uuid U, major 5
        // and minor -1 give "U#5#-1".
        return uuid + "#" + major + "#" + minor;
    }

    @Override
    public String getBeaconType() {
        return beaconType;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean maskedByWithType(PLBeaconAbstract other) {
        // other must be a PLiBeacon and this uuid must be non-null, or the cast or equals call
        // throws. When the uuids are equal, a -1 on either side skips that field. For example,
        // this major 5 minor -1 against other major 5 minor 7 returns true, but against major 6 it
        // returns false.
        if (uuid.equals(((PLiBeacon) other).uuid)) {
            if (minor > -1 && ((PLiBeacon) other).minor > -1 && ((PLiBeacon) other).minor != minor) {
                return false;
            }
            if (major > -1 && ((PLiBeacon) other).major > -1 && ((PLiBeacon) other).major != major) {
                return false;
            }
            return true;
        }
        return false;
    }
}
