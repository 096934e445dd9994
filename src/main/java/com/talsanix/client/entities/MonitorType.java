package com.talsanix.client.entities;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;

import com.talsanix.client.PlacerConstants;
import com.talsanix.monitor.ActivityTransitionsMonitor;
import com.talsanix.monitor.BeaconsMonitor;
import com.talsanix.monitor.GeoDataMonitor;
import com.talsanix.monitor.GeofenceDataMonitor;
import com.talsanix.monitor.InfoUpdateMonitor;
import com.talsanix.monitor.LocationStatusMonitor;
import com.talsanix.monitor.Monitor;
import com.talsanix.monitor.PowerMonitor;

/**
 * The monitors the SDK records. The order is the index of each monitor's flag in
 * PlacerConfiguration.
 */
public enum MonitorType {
    InfoUpdate(PlacerConstants.MONITOR_NAME_INFO_UPDATE, null, null, InfoUpdateMonitor.class),
    GeoData(PlacerConstants.MONITOR_NAME_LOCATION,
            new String[]{PlacerConstants.INTENT_ACTION_LOCATION_CHANGE_PASSIVE, PlacerConstants.INTENT_ACTION_BATCHED_LOCATION_CHANGE},
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, PlacerConstants.PERMISSION_BACKGROUND_LOCATION},
            GeoDataMonitor.class),
    LocationProviderStatus(PlacerConstants.MONITOR_NAME_LOCATION_PROVIDER_STATUS,
            new String[]{LocationManager.PROVIDERS_CHANGED_ACTION}, null, LocationStatusMonitor.class),
    WifiData(PlacerConstants.MONITOR_NAME_WIFI, null, new String[]{Manifest.permission.ACCESS_WIFI_STATE}, null),
    ActivityTransitionsData(PlacerConstants.MONITOR_NAME_ACTIVITY_TRANSITIONS,
            new String[]{PlacerConstants.INTENT_ACTION_ACTIVITY_RECOGNITION_API, PlacerConstants.INTENT_ACTION_ACTIVITY_RECOGNITION_CLIENT},
            new String[]{PlacerConstants.PERMISSION_ACTIVITY_RECOGNITION, PlacerConstants.ACTIVITY_RECOGNITION_PERMISSION},
            ActivityTransitionsMonitor.class),
    Beacons(PlacerConstants.MONITOR_NAME_BEACONS,
            new String[]{PlacerConstants.INTENT_ACTION_BEACON_PACKET},
            new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN},
            BeaconsMonitor.class),
    GeofenceData(PlacerConstants.MONITOR_NAME_GEOFENCE_GMS,
            new String[]{PlacerConstants.INTENT_ACTION_GEOFENCE_UPDATE},
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, PlacerConstants.PERMISSION_BACKGROUND_LOCATION},
            GeofenceDataMonitor.class),
    InstalledApps(PlacerConstants.MONITOR_NAME_INSTALLED_APPS, null, null, null),
    Power(PlacerConstants.MONITOR_NAME_POWER, new String[]{Intent.ACTION_POWER_CONNECTED}, null, PowerMonitor.class),
    PushRecived(PlacerConstants.MONITOR_NAME_PUSH_RECIVED, null, null, null),
    PushConsumed(PlacerConstants.MONITOR_NAME_PUSH_CONSUMED, null, null, null);

    private final String name;
    private final String[] actions;
    private final String[] permissions;
    private final Class<? extends Monitor> handler;

    MonitorType(String name, String[] actions, String[] permissions, Class<? extends Monitor> handler) {
        this.name = name;
        this.actions = actions;
        this.permissions = permissions;
        this.handler = handler;
    }

    /** The monitor's name, as stored and reported. */
    public String getName() {
        return name;
    }

    /** The intent actions that feed this monitor, or null. */
    public String[] getActions() {
        return actions;
    }

    /** The permissions this monitor needs, or null. */
    public String[] getPermissions() {
        return permissions;
    }

    /** The handler that turns an intent into this monitor's value, or null for none. */
    public Class<? extends Monitor> getHandler() {
        return handler;
    }

    /** The type of the given name, or null for an unknown name. */
    public static MonitorType parseName(String name) {
        for (MonitorType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
