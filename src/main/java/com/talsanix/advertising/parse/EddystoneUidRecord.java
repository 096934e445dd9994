package com.talsanix.advertising.parse;

import java.util.Arrays;

import com.talsanix.util.bytes.ByteUtils;

/**
 * UID frame: txPower at 0 m, a 10-byte namespace and a 6-byte instance, both given as lowercase
 * hex. The two reserved bytes after them may be left off.
 */
public class EddystoneUidRecord extends EddystoneRecord
{
    static final int MIN_LENGTH = 20;

    private final int txPower;

    private final String namespace;

    private final String instanceId;

    EddystoneUidRecord(int length, int type, byte[] value)
    {
        super(length, type, value);
        txPower = value[3];
        namespace = ByteUtils.toHexString(Arrays.copyOfRange(value, 4, 14), false);
        instanceId = ByteUtils.toHexString(Arrays.copyOfRange(value, 14, 20), false);
    }

    public int getTxPower()
    {
        return txPower;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    /**
     * The namespace and instance together, the beacon's 16-byte id.
     */
    public String getBeaconId()
    {
        return namespace + instanceId;
    }
}
