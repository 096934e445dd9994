package com.talsanix.advertising.parse;

import java.util.UUID;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class IBeaconRecord extends BeaconRecord {
    public UUID getUuid() { return null; }
    public int getMajor() { return 0; }
    public int getMinor() { return 0; }
    public int getTxPower() { return 0; }
}
