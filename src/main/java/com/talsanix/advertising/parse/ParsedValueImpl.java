package com.talsanix.advertising.parse;

import java.util.UUID;

/**
 * A structure of no beacon format, kept with the service UUIDs it lists (null when its value was
 * null).
 */
class ParsedValueImpl extends BeaconRecord
{
    private final UUID[] uuids;

    ParsedValueImpl(int length, int type, byte[] value, UUID[] uuids)
    {
        super(length, type, value);
        this.uuids = uuids;
    }
}
