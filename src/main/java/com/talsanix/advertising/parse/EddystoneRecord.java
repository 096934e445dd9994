package com.talsanix.advertising.parse;

import java.util.UUID;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class EddystoneRecord extends BeaconRecord {
    public UUID getServiceUuid() { return null; }
}
