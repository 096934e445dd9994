package com.talsanix.advertising.parse;

import java.util.UUID;

import com.talsanix.util.bytes.UuidBytes;

/**
 * Service data of the Eddystone service 0xFEAA. The value starts with the 16-bit service UUID
 * (little-endian) followed by the frame type.
 */
public abstract class EddystoneRecord extends BeaconRecord
{
    static final int SERVICE_UUID = 0xFEAA;

    static final int FRAME_TYPE_UID = 0x00;

    static final int FRAME_TYPE_URL = 0x10;

    static final int FRAME_TYPE_TLM = 0x20;

    EddystoneRecord(int length, int type, byte[] value)
    {
        super(length, type, value);
    }

    public UUID getServiceUuid()
    {
        return UuidBytes.parseUuid16(value, 0);
    }
}
