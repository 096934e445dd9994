/*
 * Represents an Eddystone UID beacon identified by its namespace and instance strings, along with
 * transmit power, signal strength and address. It supplies the PLBeaconAbstract operations for
 * this type. Masking compares only the concatenated namespace and instance, while equality also
 * requires the same transmit power.
 */
package com.talsanix.client.entities;

import android.bluetooth.le.ScanFilter;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class PLEddystoneUID extends PLBeaconAbstract {

    public static final String beaconType = "eddystoneuid";

    public String namespace;
    public String instanceid;
    public int txpower;
    public int rssi;

    protected PLEddystoneUID(Parcel in) {
        namespace = in.readString();
        instanceid = in.readString();
        txpower = in.readInt();
        rssi = in.readInt();
        macaddress = in.readString();
    }

    public PLEddystoneUID(String namespace, String instanceid, int txpower, int rssi, String macaddress) {
        this.namespace = namespace;
        this.instanceid = instanceid;
        this.txpower = txpower;
        this.rssi = rssi;
        this.macaddress = macaddress;
    }

    /**
     * namespace and instanceid come from the nested "beacon" object, which must be present.
     * txpower, rssi and macaddress are read from the top-level object, defaulting to 0, 0 and an
     * empty string.
     */
    public PLEddystoneUID(JSONObject jsonObject) {
        JSONObject innerObject = jsonObject.optJSONObject("beacon");
        this.namespace = innerObject.optString("namespace");
        this.instanceid = innerObject.optString("instanceid");
        this.txpower = jsonObject.optInt("txpower");
        this.rssi = jsonObject.optInt("rssi");
        this.macaddress =jsonObject.optString("macaddress");
    }

    /**
     * Returns false whenever this beacon's namespace or instanceid is null, so such a beacon never
     * equals anything, itself included.
     */
    public boolean equals(PLEddystoneUID other) {
        if (namespace == null || instanceid == null) {
            return false;
        }
        return (this.namespace.equals(other.namespace) && this.instanceid.equals(other.instanceid) && this.txpower == other.txpower);
        // does not compare rssi and/or MAC address
    }

    @Override
    public boolean equalsByType(PLBeaconAbstract other){
        // other must be a PLEddystoneUID, or the cast throws ClassCastException.
        return equals((PLEddystoneUID) other);
    }

    @Override
    public JSONObject getJSONObjCompact() throws JSONException {
        JSONObject res = new JSONObject();
        res.put("namespace", namespace);
        res.put("instanceid", instanceid);
        res.put("txpower", txpower);
        res.put("rssi", rssi);
        res.put("macaddress", macaddress);
        return res;
    }

    @Override
    public ScanFilter getScanFilter() {
        return null;
    }

    @Override
    public String getId() {
        // Joins the two strings with no separator; for example, namespace "ab" and instance "cd"
        // give "abcd".
        return namespace+instanceid;
    }

    @Override
    public String getBeaconType() {
        return beaconType;
    }

    @Override
    public boolean maskedByWithType(PLBeaconAbstract other) {
        // Matches when both ids are the same string, regardless of transmit power or signal
        // strength.
        return getId().equals(other.getId());
    }
}
