/*
 * Reads big-endian unsigned integers and signed 8.8 fixed-point numbers from byte arrays, and
 * formats bytes as hex. Offsets are not checked, so reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.talsanix.util.bytes;

public class ByteUtils
{
    private static final char[] UPPER_HEX = "0123456789ABCDEF".toCharArray();

    private static final char[] LOWER_HEX = "0123456789abcdef".toCharArray();

    public static float readFixedPoint88(byte[] bytes, int offset)
    {
        // The first byte is the signed whole part and the second is an unsigned fraction of 256.
        // Bytes 0xFF and 0x80 give -1 + 128/256 = -0.5.
        return bytes[offset] + (bytes[offset + 1] & 0xFF) / 256.0f;
    }

    public static String toHexString(byte[] value, boolean upper)
    {
        if (value == null)
        {
            return null;
        }
        char[] hexDigits = (upper) ? UPPER_HEX : LOWER_HEX;
        char[] hexChars = new char[value.length * 2];
        for (int j = 0; j < value.length; j++)
        {
            final int octet = j * 2;
            // Each byte becomes its high nibble then its low nibble, so 0x3C gives "3C", or "3c"
            // when upper is false.
            hexChars[octet] = hexDigits[(value[j] & 0xF0) >> 4];
            hexChars[octet + 1] = hexDigits[(value[j] & 0xF)];
        }
        return new String(hexChars);
    }

    public static int readUint16BE(byte[] bytes, int offset)
    {
        // Bytes 0x12 and 0x34 give 0x1234 = 4660. Masking with 0xff stops sign extension of bytes
        // above 0x7F.
        return ((bytes[offset + 0] & 0xff) << 8) |
               ((bytes[offset + 1] & 0xff) << 0);
    }

    public static long readUint32BE(byte[] bytes, int offset)
    {
        // A long is returned so that values up to 0xFFFFFFFF stay positive: four 0xFF bytes give
        // 4294967295.
        return (((long) (bytes[offset + 0] & 0xff)) << 24) |
               (((long) (bytes[offset + 1] & 0xff)) << 16) |
               (((long) (bytes[offset + 2] & 0xff)) << 8) |
               (((long) (bytes[offset + 3] & 0xff)) << 0);
    }
}
