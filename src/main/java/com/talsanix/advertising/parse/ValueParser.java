package com.talsanix.advertising.parse;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
interface ValueParser {
    BeaconRecord parse(int length, int type, byte[] value);
}
