package com.talsanix.advertising.parse;

/**
 * Turns the value of one advertisement structure into a BeaconRecord, or null when it reads
 * nothing from that type.
 */
interface ValueParser
{
    BeaconRecord parse(int length, int type, byte[] value);
}
