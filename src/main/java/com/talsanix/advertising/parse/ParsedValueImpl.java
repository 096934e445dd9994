package com.talsanix.advertising.parse;

import java.util.UUID;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
class ParsedValueImpl extends BeaconRecord {
    ParsedValueImpl(int length, int type, byte[] value, UUID[] uuids) { }
}
