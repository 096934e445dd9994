package com.talsanix.client.entities;

import android.bluetooth.le.ScanFilter;

import org.json.JSONException;
import org.json.JSONObject;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public abstract class PLBeaconAbstract {
    protected String macaddress;
    public String getMacaddress() { return macaddress; }
    public void setFirstSeen(long time) { }
    public void setLastSeen(long time) { }
    public boolean equalsTo(PLBeaconAbstract other) { return false; }
    public JSONObject getJSONObj() throws JSONException { return null; }
    public static PLBeaconAbstract fromJson(JSONObject json) { return null; }
    public int getPriority() { return 0; }
    public static byte[] StringUuidToByteArray(String uuid) { return null; }
    public static byte[] integerToByteArray(int value) { return null; }
    public abstract boolean equalsByType(PLBeaconAbstract other);
    public abstract JSONObject getJSONObjCompact() throws JSONException;
    public abstract ScanFilter getScanFilter();
    public abstract String getId();
    public abstract String getBeaconType();
    public abstract boolean maskedByWithType(PLBeaconAbstract other);
}
