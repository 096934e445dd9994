package com.talsanix.advertising.parse;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class EddystoneTlmRecord extends EddystoneRecord {
    public int getVersion() { return 0; }
    public int getBatteryVoltage() { return 0; }
    public float getTemperature() { return 0; }
    public long getAdvertisementCount() { return 0; }
    public long getUptime() { return 0; }
}
