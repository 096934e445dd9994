/*
 * Keeps the client's runtime settings in one lazily created shared instance: numeric limits and
 * intervals, a list of per-monitor on/off flags, the names of monitors lacking runtime
 * permissions, and the names of forbidden data items. Setters flip flags in that list by
 * MonitorType ordinal. getMonitorActions and getEnabledMonitorTypes read the flags back into sets
 * that other code can consume. GeoData and LocationProviderStatus change together through
 * setMonitorEnabled and setGeoDataEnabled. Only the permission-set methods are synchronized.
 */
package com.talsanix.client;

import android.os.Build;
import android.text.TextUtils;

import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlacerConfiguration {

	/**
	 * Guarded by the synchronized add, remove and get methods on this instance.
	 */
	private Set<String> monitorsWithoutRtPermissions;
	private int maxNumOfGeofencesToUse;
	private int maxVisits;
	private int retryLimit;
	private boolean interactiveMode;
	private int maxBeaconFilters;
	private long interval;
	private long secondaryInterval;
	private boolean kitKatBeaconsEnabled;
	private static volatile PlacerConfiguration instance;
	private int staticByBeaconsThreshold;
	private int staticByWifiThreshold;

	/**
	 * Holds one flag per MonitorType constant, indexed by ordinal; the constructor sizes it to
	 * match the enum so get and set by ordinal stay in range.
	 */
	private List<Boolean> monitorEnabled;
	private long thresholdMs;
	private List<String> forbiddenDataItemNames;

	private PlacerConfiguration() {
		monitorsWithoutRtPermissions = new HashSet<String>();
		kitKatBeaconsEnabled = false;
		interactiveMode = false;
		maxBeaconFilters = PlacerConstants.DEFAULT_LIMIT_FOR_BEACONS_COUNT_FETCHED_FROM_SERVER;
		maxNumOfGeofencesToUse = PlacerConstants.DEFAULT_LIMIT_FOR_GEOFENCES_COUNT;
		staticByBeaconsThreshold = 40;
		staticByWifiThreshold = 40;
		maxVisits = 50;
		retryLimit = 8;
		// 15 * 60,000 = 900,000 ms, which is 15 minutes.
		thresholdMs = (15 * 60_000);
		// 3 * 60,000 = 180,000 ms, which is 3 minutes; secondaryInterval uses the same default.
		interval = (3 * 60_000);
		secondaryInterval = (3 * 60_000);
		monitorEnabled = new ArrayList<>(MonitorType.values().length);
		forbiddenDataItemNames = new ArrayList<>();
		// The ArrayList capacity argument creates no elements, so the list is padded with false up
		// to the enum count; without this, the set calls below would throw
		// IndexOutOfBoundsException.
		while (monitorEnabled.size() < MonitorType.values().length) {
			monitorEnabled.add(false);
		}
		// monitors enabled by default:
		monitorEnabled.set(MonitorType.InfoUpdate.ordinal(), true);
		monitorEnabled.set(MonitorType.GeoData.ordinal(), true);
		monitorEnabled.set(MonitorType.LocationProviderStatus.ordinal(), true);
		monitorEnabled.set(MonitorType.WifiData.ordinal(), true);
		monitorEnabled.set(MonitorType.ActivityTransitionsData.ordinal(), true);
        // Beacons is on by default only on API 18 (JELLY_BEAN_MR2) and above; on older devices it
        // stays false unless setBeacons turns it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            monitorEnabled.set(MonitorType.Beacons.ordinal(), true);
        }

	}

	/**
	 * Double-checked locking: the volatile field makes a fully built instance visible to other
	 * threads, and the lock ensures only one is created. If the constructor throws, the exception
	 * is logged and null is returned, and a later call tries again.
	 */
	public static PlacerConfiguration getInstance() {
		if (instance == null) {
			synchronized (PlacerConfiguration.class) {
				if (instance == null) {
					try {
						instance = new PlacerConfiguration();
					} catch (Exception e) {
						PlacerLogger.e("PlacerConfiguration: getInstance: exception - " + e.getMessage());
					}
				}
			}
		}
		return instance;

	}

	public void setMaxBeaconFilters(int maxBeaconFilters) {
		this.maxBeaconFilters = maxBeaconFilters;
	}

	/**
	 * The check compares names, not identity. GeoData and LocationProviderStatus both go to
	 * setGeoDataEnabled, so setMonitorEnabled(LocationProviderStatus, false) also disables
	 * GeoData.
	 */
	public void setMonitorEnabled(MonitorType monitor, boolean value) {
		if (monitor.getName().equals(MonitorType.GeoData.getName())
				|| monitor.getName().equals(MonitorType.LocationProviderStatus.getName())) {
			setGeoDataEnabled(value);
		} else {
			monitorEnabled.set(monitor.ordinal(), value);
		}
	}

	public synchronized void addMonitorWithoutRtPermission(String mon) {
		monitorsWithoutRtPermissions.add(mon);
	}

	public void setKitKatBeaconsEnabled(boolean kitKatBeaconsEnabled) {
		this.kitKatBeaconsEnabled = kitKatBeaconsEnabled;
	}

	public boolean isKitKatBeaconsEnabled() {
		return kitKatBeaconsEnabled;
	}

	public long getSecondaryInterval() {
		return secondaryInterval;
	}

	public void setMaxGeofences(int maxNumOfGeofences) {
		this.maxNumOfGeofencesToUse = maxNumOfGeofences;
	}

	public synchronized void removeMonitorWithoutRtPermission(String mon) {
		monitorsWithoutRtPermissions.remove(mon);
	}

	public void setInteractiveMode(boolean interactiveMode) {
		this.interactiveMode = interactiveMode;
	};

	/**
	 * Builds the union of the action strings of every enabled monitor; monitors that share an
	 * action add it once. It returns null rather than an empty set when nothing is enabled or no
	 * enabled monitor has actions, so callers must check for null.
	 */
	public Set<String> getMonitorActions() {
		Set<String> actions = new HashSet<>();
		for (int i = 0; i < MonitorType.values().length; i++) {
			if (monitorEnabled.get(i)) {
				if (MonitorType.values()[i].getActions() != null) {
					for (String a : MonitorType.values()[i].getActions()) {
						if (!actions.contains(a)) {
							actions.add(a);
						}
					}
				}
			}
		}
		if (actions.size() > 0) {
			return actions;
		}
		return null;
	}

	/**
	 * will prevent saving data with certain names
	 * 
	 * @param forbiddenDataItemNames
	 *            - comma-separated list of forbidden names
	 */
	public void setForbiddenDataItemNames(String forbiddenDataItemNames) {
		// A null or empty argument keeps the previous list. Any other value replaces the list
		// wholesale; for example, " a, b ,c" becomes [a, b, c], and "a,,b" keeps an empty entry
		// between them.
		if (TextUtils.isEmpty(forbiddenDataItemNames)) {
			return;
		}
		this.forbiddenDataItemNames = new ArrayList<String>();
		String[] arrayKeyList = forbiddenDataItemNames.split(",");
		for (String forbiddenDataItemName : arrayKeyList) {
			this.forbiddenDataItemNames.add(forbiddenDataItemName.trim());
			PlacerLogger.d("PlacerConfiguration: setForbiddenDataItemNames: adding forbidden key name - "
					+ forbiddenDataItemName.trim());
		}
	}

	public void setActivityTransitionsData(boolean enabled) {
		monitorEnabled.set(MonitorType.ActivityTransitionsData.ordinal(), enabled);
	}

	public void setGeofenceData(boolean enabled) {
		monitorEnabled.set(MonitorType.GeofenceData.ordinal(), enabled);
	}

	/**
	 * Unlike getMonitorActions, this returns an empty set, not null, when no flag is set.
	 */
	public Set<MonitorType> getEnabledMonitorTypes() {
		Set<MonitorType> types = new HashSet<>();
		for (int i = 0; i < monitorEnabled.size(); i++) {
			if (monitorEnabled.get(i)) {
				types.add(MonitorType.values()[i]);
			}
		}
		return types;
	}

	public void setBeacons(boolean enabled) {
		monitorEnabled.set(MonitorType.Beacons.ordinal(), enabled);
	}

	public List<String> getForbiddenDataItemNames() {
		return forbiddenDataItemNames;
	}

	/**
	 * Both flags always take the same value here, so isGeoData also reflects
	 * LocationProviderStatus after this call.
	 */
	public void setGeoDataEnabled(boolean enabled) {
		monitorEnabled.set(MonitorType.GeoData.ordinal(), enabled);
		monitorEnabled.set(MonitorType.LocationProviderStatus.ordinal(), enabled);
	}

	public void setInstalledApps(boolean enabled) {
		monitorEnabled.set(MonitorType.InstalledApps.ordinal(), enabled);
	}

	public long getInterval() {
		return interval;
	}

	public void setPower(boolean enabled) {
		monitorEnabled.set(MonitorType.Power.ordinal(), enabled);
	}

	public int getMaxBeaconFilters() {
		return maxBeaconFilters;
	}

	public void setWifiData(boolean enabled) {
		monitorEnabled.set(MonitorType.WifiData.ordinal(), enabled);
	}

	public int getRetryLimit() {
		return retryLimit;
	}

	/**
	 * Only logs the argument; no field stores it, and the same holds for the other setOption
	 * methods below.
	 */
	public void setOptionAllowGpsForMiniVisits(boolean optionAllowGpsForMiniVisits) {
		PlacerLogger.d("PlacerConfiguration: setOptionAllowGpsForMiniVisits: " + optionAllowGpsForMiniVisits);

	}

	/**
	 * Logs the current value on every read, then returns it unchanged.
	 */
	public int getMaxGeofencesToUse() {
		PlacerLogger.d(
				"PlacerConfiguration: getMaxGeofencesToUse: mMaxNumOfGeofencesToUse - " + maxNumOfGeofencesToUse);
		return maxNumOfGeofencesToUse;
	}

	public void setOptionAllowImmediateMonitorReportForMiniVisits(boolean optionAllowImmediateMonitorReportForMiniVisits) {
		PlacerLogger
				.d("PlacerConfiguration: setOptionAllowImmediateMonitorReportForMiniVisits: "
						+ optionAllowImmediateMonitorReportForMiniVisits);

	}

	public int getMaxVisits() {
		return maxVisits;
	}

	public void setOptionDisplayNotifications(boolean optionDisplayNotifications) {
		PlacerLogger.d("PlacerConfiguration: setOptionDisplayNotifications: " + optionDisplayNotifications);

	}

	public int getStaticByBeaconsThreshold() {
		return staticByBeaconsThreshold;
	}

	public void setOptionEnterStaticByBeacons(boolean optionEnterStaticByBeacons) {
		PlacerLogger.d("PlacerConfiguration: setOptionEnterStaticByBeacons: " + optionEnterStaticByBeacons);
	}

	public int getStaticByWifiThreshold() {
		return staticByWifiThreshold;
	}

	public void setOptionEnterStaticByWifi(boolean optionEnterStaticByWifi) {
		PlacerLogger.d("PlacerConfiguration: setOptionEnterStaticByWifi: " + optionEnterStaticByWifi);
	}

	/**
	 * Returns the live set, not a copy, so later add and remove calls show through the returned
	 * reference.
	 */
	public synchronized Set<String> getMonitorsWithoutRtPermissions() {
		PlacerLogger.d("PlacerConfiguration: getMonitorsWithoutRTPermissions: " + monitorsWithoutRtPermissions.size());
		return monitorsWithoutRtPermissions;
	}

	/**
	 * The two push monitors share one switch and are always set to the same value.
	 */
	public void setPushEnabled(boolean enabled) {
		monitorEnabled.set(MonitorType.PushConsumed.ordinal(), enabled);
		monitorEnabled.set(MonitorType.PushRecived.ordinal(), enabled);

	}

	public long getThresholdMs() {
		return thresholdMs;
	}

	/**
	 * placeholder, has no effect
	 */
	public void setTriggerNotificationsEnabled(boolean optionEnabled) {
	}

	public boolean isInteractiveMode() {
		return interactiveMode;
	}

	/**
	 * Each is-method reads the flag for its monitor by ordinal, so it reflects the constructor
	 * defaults until a setter changes the flag.
	 */
	public boolean isActivityTransitionsData() {
		return monitorEnabled.get(MonitorType.ActivityTransitionsData.ordinal());
	}

	public boolean isBeacons() {
		return monitorEnabled.get(MonitorType.Beacons.ordinal());
	}

	public boolean isGeoData() {
		return monitorEnabled.get(MonitorType.GeoData.ordinal());
	}

	public boolean isGeofenceData() {
		return monitorEnabled.get(MonitorType.GeofenceData.ordinal());
	}

	public boolean isInfoUpdate() {
		return monitorEnabled.get(MonitorType.InfoUpdate.ordinal());
	}

	public boolean isInstalledApps() {
		return monitorEnabled.get(MonitorType.InstalledApps.ordinal());
	}

	public boolean isPower() {
		return monitorEnabled.get(MonitorType.Power.ordinal());
	}

	public boolean isWifiData() {
		return monitorEnabled.get(MonitorType.WifiData.ordinal());
	}
}
