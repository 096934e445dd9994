package com.talsanix.client;

import android.content.Context;
import android.content.Intent;

import com.talsanix.client.entities.MonitorType;
import com.talsanix.monitor.Monitor;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class PlacerEngine {
    public static PlacerEngine getInstance(Context context) { return null; }
    public static PlacerEngine getInstance2(Context context) { return null; }
    public static PlacerEngine getExistingInstance(Context context) { return null; }
    public static void deactivateSDK(Context context) { }
    public static void deactivateActiveSDKComponents(Context context) { }
    public void handleIntent(Intent intent) { }
    public void handleMonitorEvent(Intent intent, Monitor monitor) { }
    public void handleMonitorTypeEvent(Intent intent, MonitorType type) { }
    public void addMonitorData(Intent intent, MonitorType type) { }
    public void pausePlacerEngine(long delay) { }
}
