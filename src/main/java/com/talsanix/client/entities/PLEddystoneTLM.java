/*
 * Holds one Eddystone telemetry reading (advertisement count, battery voltage, temperature,
 * elapsed time, frame version) together with the signal strength and address it was seen with. An
 * instance is built from explicit values, a JSON object or a Parcel. It fills the PLBeaconAbstract
 * contract as follows: equalsByType compares the telemetry values, getId and maskedByWithType
 * match by device address, and getJSONObjCompact writes the flat JSON form.
 */
package com.talsanix.client.entities;

import android.bluetooth.le.ScanFilter;
import android.os.Parcel;

import com.talsanix.support.JsonValues;

import org.json.JSONException;
import org.json.JSONObject;

public class PLEddystoneTLM extends PLBeaconAbstract {

    public static final String beaconType = "eddystonetlm";

    public long advertisement_count;
    public int battery_voltage;
    public float temperature;
    public long elapsed_time;
    public int tlm_version;
    public int rssi;

    public PLEddystoneTLM(long advertisement_count, int battery_voltage, float temperature, long elapsed_time, int tlm_version, int rssi, String macaddress) {
        this.advertisement_count = advertisement_count;
        this.battery_voltage = battery_voltage;
        this.temperature = temperature;
        this.elapsed_time = elapsed_time;
        this.tlm_version = tlm_version;
        this.rssi = rssi;
        this.macaddress = macaddress;
    }

    /**
     * The input must carry a nested "beacon" object, because optJSONObject yields null without it
     * and the next opt call then throws NullPointerException. Missing numbers default to 0,
     * temperature to 0.0f, and macaddress to an empty string.
     */
    public PLEddystoneTLM(JSONObject jsonObject) {
        JSONObject innerObject = jsonObject.optJSONObject("beacon");
        this.advertisement_count = innerObject.optLong("advertisement_count");
        this.battery_voltage = innerObject.optInt("battery_voltage");
        this.temperature = JsonValues.optFloat(innerObject, "temperature", Float.valueOf(0.0f));
        this.elapsed_time = innerObject.optLong("elapsed_time");
        this.tlm_version = innerObject.optInt("tlm_version");
        this.rssi = innerObject.optInt("rssi");
        this.macaddress = innerObject.optString("macaddress");
    }

    /**
     * Reads the fields in a fixed order that must stay identical to the order they were written
     * into the Parcel, or every later value shifts.
     */
    protected PLEddystoneTLM(Parcel in) {
        advertisement_count = in.readLong();
        battery_voltage = in.readInt();
        temperature = in.readFloat();
        elapsed_time = in.readLong();
        tlm_version = in.readInt();
        rssi = in.readInt();
        macaddress = in.readString();
    }

    /**
     * Two readings match only when all five telemetry values are equal. Temperature is compared
     * with float ==, so a NaN reading never matches. This overload is reached through equalsByType
     * or direct calls with a PLEddystoneTLM argument, not through equals(Object).
     */
    public boolean equals(PLEddystoneTLM other) {
       return (this.advertisement_count == other.advertisement_count
               && this.battery_voltage == other.battery_voltage
               && this.temperature == other.temperature
               && this.elapsed_time == other.elapsed_time
               && this.tlm_version == other.tlm_version);
        // does not compare rssi and/or MAC address
    }

    @Override
    public boolean equalsByType(PLBeaconAbstract other){
        // other must be a PLEddystoneTLM, or the cast throws ClassCastException.
        return equals((PLEddystoneTLM) other);
    }

    @Override
    public JSONObject getJSONObjCompact() throws JSONException {
        JSONObject res = new JSONObject();
        res.put("advertisement_count", advertisement_count);
        res.put("battery_voltage", battery_voltage);
        res.put("temperature", temperature);
        res.put("elapsed_time", elapsed_time);
        res.put("tlm_version", tlm_version);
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
        return getMacaddress();
    }

    @Override
    public String getBeaconType() {
        return beaconType;
    }

    @Override
    public boolean maskedByWithType(PLBeaconAbstract other) {
        return getId().equals(other.getId());
    }
}
