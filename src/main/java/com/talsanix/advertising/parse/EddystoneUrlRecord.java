package com.talsanix.advertising.parse;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class EddystoneUrlRecord extends EddystoneRecord {
    public String getUrl() { return null; }
    public int getTxPower() { return 0; }
}
