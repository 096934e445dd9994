package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;

import com.talsanix.client.entities.MonitorType;

import org.json.JSONObject;

/**
 * A monitor handler: turns the intent that woke the engine into the JSON value of one monitor,
 * which PlacerEngine stores under the handler's type.
 */
public abstract class Monitor {

    /**
     * @return the type the value is stored and reported under
     */
    public abstract MonitorType getMonitorType();

    /**
     * @param context the application context
     * @param intent the intent that carries the monitor's data
     * @return the monitor's value, or null when the intent holds nothing to record
     */
    public abstract JSONObject getValue(Context context, Intent intent);
}
