package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;

import com.talsanix.client.entities.MonitorType;

import org.json.JSONObject;

/**
 * The activity transition that ActivityTransitionTracker puts in the activity_transition_json extra.
 */
public class ActivityTransitionsMonitor extends Monitor {

    @Override
    public MonitorType getMonitorType() {
        return MonitorType.ActivityTransitionsData;
    }

    @Override
    public JSONObject getValue(Context context, Intent intent) {
        return GeofenceDataMonitor.parseExtra(intent, "activity_transition_json");
    }
}
