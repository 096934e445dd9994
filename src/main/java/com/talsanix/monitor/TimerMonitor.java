package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;

import com.talsanix.client.PlatformUtils;
import com.talsanix.client.entities.MonitorType;

import org.json.JSONObject;

/**
 * Recorded on the timer wake-ups (and once after the first login): the device info, as an
 * InfoUpdate monitor.
 */
public class TimerMonitor extends Monitor {

    @Override
    public MonitorType getMonitorType() {
        return MonitorType.InfoUpdate;
    }

    @Override
    public JSONObject getValue(Context context, Intent intent) {
        return PlatformUtils.getDeviceInfo(context, false);
    }
}
