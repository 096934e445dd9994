package com.talsanix.advertising.parse;

/**
 * URL frame: txPower at 0 m, a scheme prefix code, then the URL with its expansion codes.
 */
public class EddystoneUrlRecord extends EddystoneRecord
{
    static final int MIN_LENGTH = 5;

    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};

    private static final String[] EXPANSIONS = {
        ".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
        ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private final int txPower;

    private final String url;

    EddystoneUrlRecord(int length, int type, byte[] value)
    {
        super(length, type, value);
        txPower = value[3];
        url = decodeUrl(value);
    }

    /**
     * Returns null for an unknown scheme code. Bytes 0x00 to 0x0D expand to their domain endings,
     * other bytes are taken as characters.
     */
    private static String decodeUrl(byte[] value)
    {
        int scheme = value[4] & 0xff;
        if (scheme >= SCHEMES.length)
        {
            return null;
        }
        StringBuilder url = new StringBuilder(SCHEMES[scheme]);
        for (int i = 5; i < value.length; i++)
        {
            int b = value[i] & 0xff;
            if (b < EXPANSIONS.length)
            {
                url.append(EXPANSIONS[b]);
            }
            else
            {
                url.append((char) b);
            }
        }
        return url.toString();
    }

    public int getTxPower()
    {
        return txPower;
    }

    public String getUrl()
    {
        return url;
    }
}
