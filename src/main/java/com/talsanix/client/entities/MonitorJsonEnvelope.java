package com.talsanix.client.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded monitor: its type, time, serial numbers and JSON value, as stored until reported.
 * The internal id is the store's row id, null before the monitor is stored.
 */
public class MonitorJsonEnvelope {

    private final long time;
    private final MonitorType monitorType;
    private final JSONObject value;
    private final int sessionSerialNumber;
    private final int serialNumber;
    private final String internalId;

    public MonitorJsonEnvelope(long time, MonitorType monitorType, JSONObject value, int sessionSerialNumber,
                               int serialNumber, String internalId) {
        this.time = time;
        this.monitorType = monitorType;
        this.value = value;
        this.sessionSerialNumber = sessionSerialNumber;
        this.serialNumber = serialNumber;
        this.internalId = internalId;
    }

    public long getTime() {
        return time;
    }

    public MonitorType getMonitorType() {
        return monitorType;
    }

    public JSONObject getValue() {
        return value;
    }

    public int getSessionSerialNumber() {
        return sessionSerialNumber;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public String getInternalId() {
        return internalId;
    }

    /** The monitor as it is reported to the server. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", monitorType.getName());
            json.put("time", time);
            json.put("serial", serialNumber);
            json.put("session_serial", sessionSerialNumber);
            json.put("value", value);
        } catch (JSONException e) {
            // the keys are never null, so put does not throw
        }
        return json;
    }
}
