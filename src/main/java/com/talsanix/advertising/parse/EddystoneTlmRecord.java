package com.talsanix.advertising.parse;

import com.talsanix.util.bytes.ByteUtils;

/**
 * Unencrypted TLM frame (version 0): battery voltage in mV, temperature in signed 8.8 degrees
 * Celsius, advertisements sent and time since power-on in 0.1 s units, all big-endian.
 */
public class EddystoneTlmRecord extends EddystoneRecord
{
    static final int MIN_LENGTH = 16;

    private final int version;

    private final int batteryVoltage;

    private final float temperature;

    private final long advertisementCount;

    private final long uptime;

    EddystoneTlmRecord(int length, int type, byte[] value)
    {
        super(length, type, value);
        version = value[3] & 0xff;
        batteryVoltage = ByteUtils.readUint16BE(value, 4);
        temperature = ByteUtils.readFixedPoint88(value, 6);
        advertisementCount = ByteUtils.readUint32BE(value, 8);
        uptime = ByteUtils.readUint32BE(value, 12);
    }

    public int getVersion()
    {
        return version;
    }

    public int getBatteryVoltage()
    {
        return batteryVoltage;
    }

    public float getTemperature()
    {
        return temperature;
    }

    public long getAdvertisementCount()
    {
        return advertisementCount;
    }

    /**
     * Time since power-on, in 0.1 s units as the frame carries it.
     */
    public long getUptime()
    {
        return uptime;
    }
}
