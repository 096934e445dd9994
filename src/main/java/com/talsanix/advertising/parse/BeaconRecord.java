package com.talsanix.advertising.parse;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class BeaconRecord {
}
