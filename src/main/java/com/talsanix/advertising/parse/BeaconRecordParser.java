package com.talsanix.advertising.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits a raw advertisement into its [length][type][value] structures and reads each one:
 * iBeacon manufacturer data and Eddystone service data as beacon records, the service UUID lists
 * through ValueParserImpl. Structures of no known kind are left out.
 */
public class BeaconRecordParser
{
    private static final int TYPE_SERVICE_DATA_16_BIT = 0x16;

    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    private static BeaconRecordParser instance = null;

    private final ValueParser valueParser = new ValueParserImpl();

    public static synchronized BeaconRecordParser getInstance()
    {
        if (instance == null)
        {
            instance = new BeaconRecordParser();
        }
        return instance;
    }

    /**
     * Never returns null. A null record gives an empty list; a zero length ends the walk, as it
     * marks the padding after the last structure; a structure running past the end is dropped
     * with what follows it.
     */
    public List<BeaconRecord> parse(byte[] scanRecord)
    {
        List<BeaconRecord> records = new ArrayList<>();
        if (scanRecord == null)
        {
            return records;
        }
        int offset = 0;
        while (offset < scanRecord.length)
        {
            int length = scanRecord[offset] & 0xff;
            if (length == 0 || offset + length >= scanRecord.length)
            {
                break;
            }
            int type = scanRecord[offset + 1] & 0xff;
            byte[] value = Arrays.copyOfRange(scanRecord, offset + 2, offset + 1 + length);
            BeaconRecord record = parseValue(length, type, value);
            if (record != null)
            {
                records.add(record);
            }
            offset += length + 1;
        }
        return records;
    }

    private BeaconRecord parseValue(int length, int type, byte[] value)
    {
        if (type == TYPE_MANUFACTURER_DATA)
        {
            return IBeaconRecord.isIBeacon(value) ? new IBeaconRecord(length, type, value) : null;
        }
        if (type == TYPE_SERVICE_DATA_16_BIT)
        {
            return parseServiceData(length, type, value);
        }
        return valueParser.parse(length, type, value);
    }

    /**
     * Reads Eddystone UID, URL and unencrypted TLM frames; other services, frames too short for
     * their layout and other frame types give null.
     */
    private BeaconRecord parseServiceData(int length, int type, byte[] value)
    {
        if (value.length < 3 || ((value[1] & 0xff) << 8 | (value[0] & 0xff)) != EddystoneRecord.SERVICE_UUID)
        {
            return null;
        }
        switch (value[2] & 0xff)
        {
            case EddystoneRecord.FRAME_TYPE_UID:
                return value.length >= EddystoneUidRecord.MIN_LENGTH ? new EddystoneUidRecord(length, type, value) : null;
            case EddystoneRecord.FRAME_TYPE_URL:
                return value.length >= EddystoneUrlRecord.MIN_LENGTH ? new EddystoneUrlRecord(length, type, value) : null;
            case EddystoneRecord.FRAME_TYPE_TLM:
                return value.length >= EddystoneTlmRecord.MIN_LENGTH && value[3] == 0 ? new EddystoneTlmRecord(length, type, value) : null;
            default:
                return null;
        }
    }
}
