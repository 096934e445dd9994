package com.talsanix.advertising.parse;

import java.util.UUID;

import com.talsanix.util.bytes.ByteUtils;
import com.talsanix.util.bytes.UuidBytes;

/**
 * iBeacon manufacturer data: company 0x004C (little-endian), 0x02 0x15, a 16-byte UUID, then
 * major, minor (big-endian) and the signed txPower at 1 m.
 */
public class IBeaconRecord extends BeaconRecord
{
    static final int MIN_LENGTH = 25;

    private final UUID uuid;

    private final int major;

    private final int minor;

    private final int txPower;

    IBeaconRecord(int length, int type, byte[] value)
    {
        super(length, type, value);
        uuid = UuidBytes.parseUuid128(value, 4, false);
        major = ByteUtils.readUint16BE(value, 20);
        minor = ByteUtils.readUint16BE(value, 22);
        txPower = value[24];
    }

    /**
     * True for manufacturer data long enough to hold an iBeacon and starting with its prefix.
     */
    static boolean isIBeacon(byte[] value)
    {
        return value.length >= MIN_LENGTH
            && (value[0] & 0xff) == 0x4C && value[1] == 0x00
            && value[2] == 0x02 && value[3] == 0x15;
    }

    public UUID getUuid()
    {
        return uuid;
    }

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    public int getTxPower()
    {
        return txPower;
    }
}
