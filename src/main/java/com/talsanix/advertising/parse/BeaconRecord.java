package com.talsanix.advertising.parse;

/**
 * One [length][type][value] structure of an advertisement. The length counts the type byte and
 * the value, as it does on the air.
 */
public abstract class BeaconRecord
{
    protected final int length;

    protected final int type;

    protected final byte[] value;

    BeaconRecord(int length, int type, byte[] value)
    {
        this.length = length;
        this.type = type;
        this.value = value;
    }
}
