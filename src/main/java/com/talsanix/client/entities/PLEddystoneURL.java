/*
 * Represents an Eddystone URL beacon whose identity is the advertised URL string, along with
 * transmit power, signal strength and address. Equality needs the same URL and transmit power,
 * while masking compares the URL alone.
 */
package com.talsanix.client.entities;

import android.bluetooth.le.ScanFilter;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class PLEddystoneURL extends PLBeaconAbstract {

    public static final String beaconType = "eddystoneurl";

    public String URL;
    public int txpower;
    public int rssi;

    protected PLEddystoneURL(Parcel in) {
        URL = in.readString();
        txpower = in.readInt();
        rssi = in.readInt();
        macaddress = in.readString();
    }

    public PLEddystoneURL(String url, int txpower, int rssi, String macaddress) {
        this.URL = url;
        this.txpower = txpower;
        this.rssi = rssi;
        this.macaddress = macaddress;
    }

    /**
     * The URL comes from the nested "beacon" object, which must be present. txpower, rssi and
     * macaddress come from the top-level object.
     */
    public PLEddystoneURL(JSONObject jsonObject) {
        JSONObject innerObject = jsonObject.optJSONObject("beacon");
        this.URL = innerObject.optString("URL");
        this.txpower = jsonObject.optInt("txpower");
        this.rssi = jsonObject.optInt("rssi");
        this.macaddress =jsonObject.optString("macaddress");
    }

    /**
     * A beacon with a null URL never equals anything, itself included.
     */
    public boolean equals(PLEddystoneURL other) {
        if (URL == null) {
            return false;
        }
        return (URL.equals(other.URL) &&
                this.txpower == other.txpower);
        // does not compare rssi and/or MAC address
    }

    @Override
    public boolean equalsByType(PLBeaconAbstract other){
        return equals((PLEddystoneURL) other);
    }

    @Override
    public JSONObject getJSONObjCompact() throws JSONException {
        // The compact form holds URL, txpower and rssi; macaddress is not written.
        JSONObject res = new JSONObject();
        res.put("URL", URL);
        res.put("txpower", txpower);
        res.put("rssi", rssi);
        return res;
    }

    @Override
    public ScanFilter getScanFilter() {
        return null;
    }

    @Override
    public String getId() {
        return URL;
    }

    @Override
    public String getBeaconType() {
        return beaconType;
    }

    @Override
    public boolean maskedByWithType(PLBeaconAbstract other) {
        // getId returns the URL, so this beacon's URL must be non-null here or the call throws
        // NullPointerException.
        return getId().equals(other.getId());
    }
}
