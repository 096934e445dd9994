package com.talsanix.advertising.parse;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class EddystoneUidRecord extends EddystoneRecord {
    public String getNamespace() { return null; }
    public String getInstanceId() { return null; }
    public String getBeaconId() { return null; }
    public int getTxPower() { return 0; }
}
