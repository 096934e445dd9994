/*
 * Splits a raw value into a list of UUIDs and picks the UUID width from a numeric type code. parse
 * sends each accepted code to one of three chunking helpers. Each helper decodes fixed-size
 * little-endian pieces through UuidBytes. The resulting array is wrapped, together with the
 * original length, type and bytes, in a ParsedValueImpl. Codes that are not recognised produce
 * null instead of a record.
 */
package com.talsanix.advertising.parse;

import java.util.UUID;

import com.talsanix.util.bytes.UuidBytes;

class ValueParserImpl implements ValueParser
{

    /**
     * Reads value as back-to-back 16-byte chunks, each decoded little-endian at offset i * 16.
     * Leftover bytes that do not fill a whole chunk are dropped, so 20 bytes give one UUID. Null
     * input returns null, and an empty array returns an empty array.
     */
    private UUID[] parse128BitUuids(byte[] value)
    {
        if (value == null)
        {
            return null;
        }
        UUID[] uuids = new UUID[value.length / 16];
        for (int i = 0; i < uuids.length; i++)
        {
            uuids[i] = UuidBytes.parseUuid128(value, i * 16);
        }
        return uuids;
    }

    /**
     * Uses the same chunking in 2-byte steps, so 5 bytes yield two UUIDs read from offsets 0 and
     * 2, and the last byte is ignored.
     */
    private UUID[] parse16BitUuids(byte[] value)
    {
        if (value == null)
        {
            return null;
        }
        UUID[] uuids = new UUID[value.length / 2];
        for (int i = 0; i < uuids.length; i++)
        {
            uuids[i] = UuidBytes.parseUuid16(value, i * 2);
        }
        return uuids;
    }

    /**
     * The array size is value.length / 4, so every offset + 3 stays inside value and no entry
     * comes back null from UuidBytes.
     */
    private UUID[] parse32BitUuids(byte[] value)
    {
        if (value == null)
        {
            return null;
        }
        UUID[] uuids = new UUID[value.length / 4];
        for (int i = 0; i < uuids.length; i++)
        {
            uuids[i] = UuidBytes.parseUuid32(value, i * 4);
        }
        return uuids;
    }

    @Override
    public BeaconRecord parse(int length, int type, byte[] value)
    {
        UUID[] uuids;
        // Codes 2, 3 and 20 use 16-bit chunks, 4, 5 and 31 use 32-bit chunks, and 6, 7 and 21 use
        // 128-bit chunks. Callers must handle the null returned for any other code.
        switch (type)
        {
            case 6:
            case 7:
                uuids = parse128BitUuids(value);
                break;
            case 4:
            case 5:
                uuids = parse32BitUuids(value);
                break;
            case 2:
            case 3:
                uuids = parse16BitUuids(value);
                break;
            case 31:
                uuids = parse32BitUuids(value);
                break;
            case 21:
                uuids = parse128BitUuids(value);
                break;
            case 20:
                uuids = parse16BitUuids(value);
                break;
            default:
                return null;
        }
        return new ParsedValueImpl(length, type, value, uuids);
    }
}
