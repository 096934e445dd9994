package com.talsanix.client.entities;

import android.bluetooth.le.ScanFilter;

import com.talsanix.client.PlacerLogger;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beacon of one of four types, seen in a scan or fetched from the server. The type string picks
 * the subclass when reading one back from JSON.
 */
public abstract class PLBeaconAbstract {

    public String macaddress;
    public long firstSeen;
    public long lastSeen;
    public int priority;

    public abstract boolean equalsByType(PLBeaconAbstract other);

    public abstract JSONObject getJSONObjCompact() throws JSONException;

    public abstract ScanFilter getScanFilter();

    public abstract String getId();

    public abstract String getBeaconType();

    public abstract boolean maskedByWithType(PLBeaconAbstract other);

    public String getMacaddress() {
        return macaddress;
    }

    public void setFirstSeen(long firstSeen) {
        this.firstSeen = firstSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * Server beacons carry it; filters are built in ascending order of it.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Beacons of different types are never equal; within a type the subclass decides.
     */
    public boolean equalsTo(PLBeaconAbstract other) {
        if (other == null || !getBeaconType().equals(other.getBeaconType())) {
            return false;
        }
        return equalsByType(other);
    }

    /**
     * The compact fields go both at the top level and under "beacon": the Eddystone UID and URL
     * readers take txpower, rssi and macaddress from the top level, the others from "beacon".
     */
    public JSONObject getJSONObj() throws JSONException {
        JSONObject res = getJSONObjCompact();
        res.put("type", getBeaconType());
        res.put("macaddress", macaddress);
        res.put("first_seen", firstSeen);
        res.put("last_seen", lastSeen);
        res.put("priority", priority);
        res.put("beacon", getJSONObjCompact());
        return res;
    }

    /**
     * Reads what getJSONObj writes, and the server's beacons. Returns null for a null object, one
     * without a "beacon" object, or an unknown type.
     */
    public static PLBeaconAbstract fromJson(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.optJSONObject("beacon") == null) {
            PlacerLogger.e("PLBeaconAbstract: fromJson: missing beacon object");
            return null;
        }
        PLBeaconAbstract ret;
        String type = jsonObject.optString("type");
        switch (type) {
            case PLiBeacon.beaconType:
                ret = new PLiBeacon(jsonObject);
                break;
            case PLEddystoneUID.beaconType:
                ret = new PLEddystoneUID(jsonObject);
                break;
            case PLEddystoneURL.beaconType:
                ret = new PLEddystoneURL(jsonObject);
                break;
            case PLEddystoneTLM.beaconType:
                ret = new PLEddystoneTLM(jsonObject);
                break;
            default:
                PlacerLogger.e("PLBeaconAbstract: fromJson: unknown beacon type - " + type);
                return null;
        }
        ret.firstSeen = jsonObject.optLong("first_seen");
        ret.lastSeen = jsonObject.optLong("last_seen");
        ret.priority = jsonObject.optInt("priority");
        return ret;
    }

    /**
     * The 16 bytes of a hyphenated UUID string, most significant first, as an iBeacon sends them.
     */
    public static byte[] stringUuidToByteArray(String uuid) {
        UUID parsed = UUID.fromString(uuid.trim());
        return ByteBuffer.allocate(16)
                .putLong(parsed.getMostSignificantBits())
                .putLong(parsed.getLeastSignificantBits())
                .array();
    }

    /**
     * The low 16 bits of value, big-endian, as an iBeacon sends major and minor.
     */
    public static byte[] integerToByteArray(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }
}
