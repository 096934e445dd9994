/*
 * Offers two string helpers: a lowercase hex SHA-1 digest of a string's ISO-8859-1 bytes, built by
 * hashing and then hex-encoding each byte nibble by nibble, and a blank check that also counts the
 * literal text null as blank.
 */
package com.talsanix.client;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    /**
     * Calculates a sha1 string
     *
     * @param string the string from which the calculation will be executed
     * @return the resulting sha1 string
     * @throws java.io.UnsupportedEncodingException
     * @throws java.security.NoSuchAlgorithmException
     */
    public static String sha1Hex(String string) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 encodes each char as one byte, so string.length() below equals the byte
        // count; chars it cannot map become '?'.
        byte[] stringBytes = string.getBytes("iso-8859-1");
        mDigest.update(stringBytes, 0, string.length());
        stringBytes = mDigest.digest();
        return toHexString(stringBytes);
    }

    private static String toHexString(byte[] buf) {
        StringBuilder strBuf = new StringBuilder();
        for (byte b : buf) {
            // Masking after the shift drops sign bits, so byte 0xA5 yields high nibble 10, written
            // as 'a', then low nibble 5.
            int half = (b >>> 4) & 0x0f;
            int two_halfs = 0;
            do {
                if (0 <= half && half <= 9)
                    strBuf.append((char) ('0' + half));
                else
                    strBuf.append((char) ('a' + (half - 10)));
                half = b & 0x0f;
            } while (two_halfs++ < 1);
        }
        return strBuf.toString();
    }

    public static boolean isBlank(String str) {
        // Trims and compares case-insensitively, so " NULL " is blank while "x" is not.
        return (str == null || str.isEmpty() || str.trim().isEmpty() || str.trim().toLowerCase().equals("null"));
    }
}
