/*
 * Builds java.util.UUID values from 16-bit, 32-bit or 128-bit fields in a byte array. The shorter
 * overloads default the offset to 0 and the byte order to little-endian. Each path formats
 * lowercase hex into UUID text and passes it to UUID.fromString. The 16-bit and 32-bit forms fill
 * only the first group, and buildBaseUuid supplies the fixed rest. Null input, a negative offset,
 * too few bytes or an offset near Integer.MAX_VALUE returns null instead of throwing.
 */
package com.talsanix.util.bytes;

import java.util.UUID;

public class UuidBytes
{
    /**
     * Each argument becomes two lowercase hex digits of the first eight-digit group, in argument
     * order. The other groups are constant.
     */
    private static UUID buildBaseUuid(int b0, int b1, int b2, int b3)
    {
        return UUID.fromString(String.format("%02x%02x%02x%02x-0000-1000-8000-00805f9b34fb", b0, b1, b2, b3));
    }

    public static UUID parseUuid128(byte[] value)
    {
        return parseUuid128(value, 0);
    }

    public static UUID parseUuid128(byte[] value, int offset)
    {
        return parseUuid128(value, offset, true);
    }

    public static UUID parseUuid128(byte[] value, int offset, boolean littleEndian)
    {
        // The array must hold offset + 16 bytes. The final test rejects offsets where offset + 15
        // would overflow int.
        if ((value == null) || (offset < 0) || (value.length <= (offset + 15)) || Integer.MAX_VALUE - 15 < offset)
        {
            return null;
        }
        String uuid;
        if (littleEndian)
        {
            // Little-endian reverses all 16 bytes, so bytes 00 through 0F at offset 0 give
            // "0f0e0d0c-0b0a-0908-0706-050403020100".
            uuid = String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                value[offset + 15] & 0xff,
                value[offset + 14] & 0xff,
                value[offset + 13] & 0xff,
                value[offset + 12] & 0xff,
                value[offset + 11] & 0xff,
                value[offset + 10] & 0xff,
                value[offset + 9] & 0xff,
                value[offset + 8] & 0xff,
                value[offset + 7] & 0xff,
                value[offset + 6] & 0xff,
                value[offset + 5] & 0xff,
                value[offset + 4] & 0xff,
                value[offset + 3] & 0xff,
                value[offset + 2] & 0xff,
                value[offset + 1] & 0xff,
                value[offset + 0] & 0xff
            );
        }
        else
        {
            uuid = String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                value[offset + 0] & 0xff,
                value[offset + 1] & 0xff,
                value[offset + 2] & 0xff,
                value[offset + 3] & 0xff,
                value[offset + 4] & 0xff,
                value[offset + 5] & 0xff,
                value[offset + 6] & 0xff,
                value[offset + 7] & 0xff,
                value[offset + 8] & 0xff,
                value[offset + 9] & 0xff,
                value[offset + 10] & 0xff,
                value[offset + 11] & 0xff,
                value[offset + 12] & 0xff,
                value[offset + 13] & 0xff,
                value[offset + 14] & 0xff,
                value[offset + 15] & 0xff
            );
        }
        return UUID.fromString(uuid);
    }

    public static UUID parseUuid16(byte[] value)
    {
        return parseUuid16(value, 0);
    }

    public static UUID parseUuid16(byte[] value, int offset)
    {
        return parseUuid16(value, offset, true);
    }

    public static UUID parseUuid16(byte[] value, int offset, boolean littleEndian)
    {
        // The array needs offset + 2 bytes, and offset + 1 must not overflow.
        if ((value == null) || (offset < 0) || (value.length <= (offset + 1)) || Integer.MAX_VALUE == offset)
        {
            return null;
        }
        if (littleEndian)
        {
            // The two bytes fill hex positions 5 to 8 after four zeros, so bytes 0x0D, 0x18 give
            // "0000180d-…".
            return buildBaseUuid(0, 0, value[offset + 1] & 0xff, value[offset + 0] & 0xff);
        }
        else
        {
            return buildBaseUuid(0, 0, value[offset + 0] & 0xff, value[offset + 1] & 0xff);
        }
    }

    public static UUID parseUuid32(byte[] value)
    {
        return parseUuid32(value, 0);
    }

    public static UUID parseUuid32(byte[] value, int offset)
    {
        return parseUuid32(value, offset, true);
    }

    public static UUID parseUuid32(byte[] value, int offset, boolean littleEndian)
    {
        // The array needs offset + 4 bytes, and offset + 3 must not overflow.
        if ((value == null) || (offset < 0) || (value.length <= (offset + 3)) || Integer.MAX_VALUE - 3 < offset)
        {
            return null;
        }
        if (littleEndian)
        {
            // Little-endian puts the last byte first, so bytes 0x78, 0x56, 0x34, 0x12 give
            // "12345678-…".
            return buildBaseUuid(
                value[offset + 3] & 0xff,
                value[offset + 2] & 0xff,
                value[offset + 1] & 0xff,
                value[offset + 0] & 0xff
            );
        }
        else
        {
            return buildBaseUuid(
                value[offset + 0] & 0xff,
                value[offset + 1] & 0xff,
                value[offset + 2] & 0xff,
                value[offset + 3] & 0xff
            );
        }
    }
}
