/*
 * Scans for Bluetooth LE beacons using filters built from a beacon list that is fetched from a
 * server and kept in preferences, and hands each batch of matching scan results to a background
 * executor as an intent. Location drives the fetch: shouldFetchBeaconsFromServer compares the
 * current location with the one stored after the last successful fetch, using a stored radius and
 * a 24-hour window, and fetchBeaconsFromServer sends the request. A successful response is stored,
 * then scanning is stopped and started again so the new filters take effect. One shared instance
 * comes from getInstance, and the scan callback sits in a static field so stopScan receives the
 * same object that startScan was given.
 */
package com.talsanix.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.talsanix.client.comm.BackgroundCallbacks;
import com.talsanix.client.comm.BeaconsRequest;
import com.talsanix.client.comm.NetworkRequestQueueContainer;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.comm.ServerError;
import com.talsanix.client.entities.LocationJSONProvider;
import com.talsanix.client.entities.LocationJson;
import com.talsanix.client.entities.PLBeaconAbstract;
import com.talsanix.client.entities.SdkState;
import com.talsanix.core.SdkProcess;
import com.talsanix.core.dao.SdkStateDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that owns the LE scanner, the scan settings and the preference keys prefixed "pl_bw_"
 * that hold fetched beacons, the refetch radius, the last fetch location and recently seen
 * beacons.
 */
public class BeaconWatcher {

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Stays null when the system has no BluetoothManager or no adapter, and start and stop then
     * only log.
     */
    private BluetoothLeScanner leScanner;
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Created once and reused by every later instance, because Android matches stopScan to a
     * running scan by the callback object.
     */
    private static ScanCallback scanCallback;
    /**
     * Rebuilt on every startMonitoringForBeacons call before the scan starts.
     */
    private ScanSettings scanSettings;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile BeaconWatcher instance;

    /**
     * Returning early when there is no BluetoothManager leaves leScanner null, skips creating the
     * callback and skips the restart, so later scan calls do nothing but log.
     */
    private BeaconWatcher(Context context) {

        PlacerLogger.d("BeaconWatcher: ctor");
        this.context = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            PlacerLogger.e("BeaconWatcher: ctor: bluetoothManager is null");
            return;
        }
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        scanSettings = buildScanSettings(false);

        // Only the first construction in a process creates the callback, so a scan left running
        // under it can still be stopped by a new instance.
        if (scanCallback == null) {
            PlacerLogger.d("BeaconWatcher: ctor: creating ScanCallback");
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batches arrive only when a report delay is set, and an empty batch carries
                    // nothing to forward.
                    if (results.size() < 1) {
                        PlacerLogger.d("BeaconWatcher: onBatchScanResults: no results");
                        return;
                    }
                    validateAndOffload(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    PlacerLogger.e("BeaconWatcher: onScanFailed: errorCode - " + errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // A single result is wrapped in a list so that both delivery modes share the
                    // same validate-and-forward path.
                    List<ScanResult> results = new ArrayList<>();
                    results.add(result);
                    validateAndOffload(results);
                }
            };
        }

        // restart the monitoring no matter what
        stopMonitoringForBeacons();
        // Stopping first means a scan already running on the shared callback is ended before a new
        // one is started with the current filters and settings.
        startMonitoringForBeacons();
    }

    /**
     * Uses low-power mode. When the adapter supports offloaded batching, the report delay is 30000
     * ms, so results arrive in groups through onBatchScanResults. Otherwise no delay is set and
     * each result arrives through onScanResult.
     */
    private ScanSettings buildScanSettings(boolean isFrequentPlace) {
        ScanSettings.Builder builder = new ScanSettings.Builder();

        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

        if (bluetoothAdapter != null && bluetoothAdapter.isOffloadedScanBatchingSupported()) {
            PlacerLogger.d("BeaconWatcher: buildScanSettings: isOffloadedScanBatchingSupported() - true");
            builder.setReportDelay(30000L);
        }
        return builder.build();
    }

    /**
     * Returns null below Android 5, or when the constructor threw, in which case the next call
     * tries again. Only the context from the first successful call is kept, and later contexts are
     * ignored.
     */
    public static BeaconWatcher getInstance(Context context) {
        if (PlatformUtils.isPreLollipop()) {
            PlacerLogger.e("BeaconWatcher: getInstance: feature requires Android >= 5");
            return null;
        }

        if (instance == null) {
            synchronized (BeaconWatcher.class) {
                if (instance == null) {
                    try {
                        instance = new BeaconWatcher(context);
                    } catch (Exception e) {
                        PlacerLogger.e("BeaconWatcher: getInstance: exception - " + e.getMessage());
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Logs the status code and body, then tries to parse the body as a JSON server error. When the
     * error code is 1002 or 1004, a login renewal is scheduled with a delay of 0. A null error, a
     * missing network response or a body that does not parse leads only to logging.
     */
    private void onFetchBeaconsFromServerFailure(final VolleyError error) {
        PlacerLogger.e("BeaconWatcher: onFetchBeaconsFromServerFailure: error - " + error);
        if (error != null) {
            NetworkResponse response = error.networkResponse;
            PlacerLogger.e("BeaconWatcher: onFetchBeaconsFromServerFailure: networkResponse - " + response);
            if (response != null) {
                PlacerLogger.e("BeaconWatcher: onFetchBeaconsFromServerFailure: statusCode - " + response.statusCode);
                try {
                    String responseString = new String(response.data);
                    PlacerLogger.e("BeaconWatcher: onFetchBeaconsFromServerFailure: responseData - " + responseString);

                    ServerError serverError = null;
                    try {
                        JSONObject json = new JSONObject(responseString);
                        serverError = new ServerError(json);
                    } catch (Exception e) {
                        PlacerLogger.e(e);
                    }

                    if (serverError != null && (serverError.getErrorCode() == 1002 || serverError.getErrorCode() == 1004)) {
                        SmartTimer st = SmartTimer.getInstance(context);
                        if (st != null) {
                            PlacerLogger.d("BeaconWatcher: onFetchBeaconsFromServerFailure: createTokenRenewRequest(0L)");
                            st.scheduleLoginRenewal(0L);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Expects a top-level "data" object. When it is missing, nothing is stored and the scan is not
     * restarted. Otherwise the beacons are saved and the scan restarts so
     * startMonitoringForBeacons reads the new list.
     */
    private void onFetchBeaconsFromServerSuccess(final JSONObject dataResponse) {
        PlacerLogger.d("BeaconWatcher: onFetchBeaconsFromServerSuccess: response - " + dataResponse);

        if (dataResponse == null) {
            PlacerLogger.e("BeaconWatcher: onFetchBeaconsFromServerSuccess: null response");
            return;
        }
        JSONObject beaconsData = dataResponse.optJSONObject("data");
        if (beaconsData == null) {
            PlacerLogger.e("BeaconWatcher: onFetchBeaconsFromServerSuccess: no data value");
            return;
        }

        // Saving has to come before the restart, because startMonitoringForBeacons builds its
        // filters from what is stored.
        saveBeaconsToLocalStorage(beaconsData);
        stopMonitoringForBeacons();
        startMonitoringForBeacons();
    }

    /**
     * A result counts as valid only when BeaconScanner can turn its raw scan record into a beacon.
     * The parsed beacon is thrown away, and only whether parsing succeeded is used.
     */
    private boolean validateSingleScanResult(final ScanResult result) {
        if (result == null) {
            return false;
        }

        final BluetoothDevice device = result.getDevice();

        if (result.getScanRecord() == null) {
            return false;
        }

        final byte[] scanRecordBytes = result.getScanRecord().getBytes();
        PLBeaconAbstract beacon = BeaconScanner.scanRecordToPlBeacon(device, result.getRssi(), scanRecordBytes);
        boolean ret =  beacon != null;
        PlacerLogger.d("BeaconWatcher: validateSingleScanResult: ret - " + ret);

        return ret;
    }

    /**
     * Returns null when nothing is stored or the stored JSON cannot be parsed, and
     * shouldFetchBeaconsFromServer treats null as a reason to fetch.
     */
    private Location getLastLocationFetchedBeaconsFromServer() {
        if (context == null) {
            PlacerLogger.e("BeaconWatcher: getLastLocationFetchedBeaconsFromServer: mContext is null");
            return null;
        }

        String jsonStr = PersistentData.getPrefString(context, "pl_bw_last_loc_fetch_server", "");
        if (TextUtils.isEmpty(jsonStr)) {
            PlacerLogger.d("BeaconWatcher: getLastLocationFetchedBeaconsFromServer: no previous location stored");
            return null;
        }
        Location ret = null;
        try {
            JSONObject json = new JSONObject(jsonStr);
            ret = LocationJSONProvider.deserialize(json);
        } catch (JSONException e) {
            PlacerLogger.e("BeaconWatcher: getLastLocationFetchedBeaconsFromServer : exception - ", e);
        }
        return ret;
    }

    /**
     * Stores the location sent with the last successful request. This is the reference point for
     * the distance and time checks in shouldFetchBeaconsFromServer.
     */
    private void saveLocationForFetchedBeacons(final Location loc) {
        PlacerLogger.d("BeaconWatcher: saveLocationForFetchedBeacons: loc - " + loc);


        if (loc == null) {
            PlacerLogger.e("BeaconWatcher: saveLocationForFetchedBeacons: loc is null");
            return;
        }

        if (context == null) {
            PlacerLogger.e("BeaconWatcher: saveLocationForFetchedBeacons: mContext is null");
            return;
        }

        JSONObject jsonLoc = LocationJSONProvider.serialize(loc);
        if (jsonLoc == null) {
            PlacerLogger.e("BeaconWatcher: saveLocationForFetchedBeacons: could not transform location to json");
            return;
        }

        PersistentData.putPref(context, "pl_bw_last_loc_fetch_server", jsonLoc.toString());
    }

    /**
     * Synchronized so that writes from the calling thread and from the network callbacks are
     * applied one at a time. The flag is set true just before the request is queued and cleared in
     * the finally block of both callbacks.
     */
    private synchronized void setIsRequestInProgress(boolean val) {
        PlacerLogger.d("BeaconWatcher: setIsRequestInProgress: val - " + val);
        PersistentData.putPref(context, "pl_bw_server_request_in_progress", val);
    }

    /**
     * Without a network connection it schedules a one-hour wakeup for the same fetch action and
     * returns without marking a request as in progress. Otherwise it marks the request, cancels
     * any queued fetch job and sends a GET whose body is the location as JSON, capped at the
     * configured maximum number of beacon filters.
     */
    public void fetchBeaconsFromServer(final Location location) {
        if (location == null) {
            PlacerLogger.e("BeaconWatcher: fetchBeaconsFromServer: null location, aborting");
            return;
        }

        if (context == null) {
            PlacerLogger.e("BeaconWatcher: fetchBeaconsFromServer: mContext is null");
            return;
        }

        if (PlacerLogger.isOn()) {
            PlacerLogger.d("BeaconWatcher: fetchBeaconsFromServer: location - " + location);
        }

        // Fetched before the connectivity check, because both branches may use it and it can be
        // null.
        SmartTimer st = SmartTimer.getInstance(context);
        if (!PlatformUtils.isNetworkConnected(context)) {
            PlacerLogger.w("BeaconWatcher: fetchBeaconsFromServer: no internet");

            // schedule new job in 1 hour
            if (st != null) {
                st.requestSingleWakeup("com.talsanix.action.FETCH_BEACONS_FROM_SERVER", 0L, PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR);
            }
            return;
        }

        PlatformUtils.prepForNetworking(context);

        // Set before the request is queued so the flag is already true by the time either callback
        // clears it.
        setIsRequestInProgress(true);

        // cancel any pending fetch job
        if (st != null) {
            st.cancelJobByAction("com.talsanix.action.FETCH_BEACONS_FROM_SERVER");
        }
        int maxBeacons = PlacerConfiguration.getInstance().getMaxBeaconFilters();
        final BeaconsRequest request = new BeaconsRequest(location, maxBeacons);
        final LocationJson locationJson = new LocationJson(location);
        NetworkRequestQueueContainer.add(new PlacerObjectRequest(Request.Method.GET, request.getRequestUrl(), locationJson.toJson(), new BackgroundCallbacks() {
            @Override
            public void onError(VolleyError error) {
                try {
                    PlacerLogger.d("BeaconWatcher: fetchBeaconsFromServer$OnError: calling getState");
                    // SDK state is read when the response arrives, so if the SDK was turned off
                    // during the request, the error is ignored and scanning stops.
                    if(new SdkStateDao(context, SdkProcess.PLACER).getState() == SdkState.ACTIVE) {
                        onFetchBeaconsFromServerFailure(error);
                    } else {
                        PlacerLogger.e("GeofenceDetector: fetchBeaconsFromServer: onError: Placer is disabled");
                        stopMonitoringForBeacons();
                    }
                } catch (Exception e) {
                    PlacerLogger.e(e);
                } finally {
                    // The finally block clears the in-progress flag even when the handler throws.
                    setIsRequestInProgress(false);
                }
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    PlacerLogger.d("BeaconWatcher: fetchBeaconsFromServer$OnSuccess: calling getState");
                    // Same state check as onError. When the SDK is active, the response is applied
                    // first and only then is the request location stored.
                    if(new SdkStateDao(context, SdkProcess.PLACER).getState() == SdkState.ACTIVE) {
                        onFetchBeaconsFromServerSuccess(obj);
                        // This runs after the success handler returns, even if that handler found
                        // no "data" object, so the next distance and time check measures from this
                        // location.
                        saveLocationForFetchedBeacons(location);
                    } else {
                        PlacerLogger.e("GeofenceDetector: fetchBeaconsFromServer: onSuccess: Placer is disabled");
                        stopMonitoringForBeacons();
                    }
                } catch (Exception e) {
                    PlacerLogger.e(e);
                } finally {
                    setIsRequestInProgress(false);
                }
            }
        }));
    }

    /**
     * Replaces the whole stored array. A beacon whose JSON conversion throws is left out, and an
     * empty list stores "[]". Synchronized with getRecentlySeenBeacons so a read never sees a
     * half-written state. The list must not be null.
     */
    public synchronized void saveRecentlySeenBeacons(final List<PLBeaconAbstract> beacons) {
        JSONArray jsonArr = new JSONArray();
        for (PLBeaconAbstract b: beacons) {
            try {
                JSONObject jsonObj = b.getJSONObj();
                jsonArr.put(jsonObj);
            } catch (JSONException e) {
                PlacerLogger.e("BeaconWatcher: saveRecentlySeenBeacons: exception - " + e.getMessage());
            }
        }
        PersistentData.putPref(context, "pl_bw_recently_seen_beacons", jsonArr.toString());
    }


    /**
     * True only when an adapter exists, it is switched on and the device runs Android 5 or later.
     */
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Starts a scan only when both the scanner and the shared callback exist. Any exception from
     * startScan is logged and the method returns. startMonitoringForBeacons never passes an empty
     * filter list.
     */
    public void startScanWithFilters(final List<ScanFilter> filters) {
        String msg = null;
        if (leScanner == null) {
            msg = "BeaconWatcher: startScanWithFilters: mLEScanner is null";
        } else {
            if (scanCallback == null) {
                msg = "BeaconWatcher: startScanWithFilters: sScanCallback is null";
            } else {
                try {
                    leScanner.startScan(filters, scanSettings, scanCallback);
                } catch (Exception e) {
                    PlacerLogger.e("BeaconWatcher: startScanWithFilters: exception - " + e.getMessage());
                }
                return;
            }
        }
        PlacerLogger.e(msg);
    }

    /**
     * Expects a "beacons" array and an optional numeric "radius". The array replaces the stored
     * list as is, so an empty array stores no beacons and the next start finds 0 filters and does
     * not scan. When "beacons" is missing, the previously stored list and radius stay untouched.
     */
    public void saveBeaconsToLocalStorage(final JSONObject beaconsResponseData) {
        String msg = null;

        if (beaconsResponseData == null) {
            msg = "BeaconWatcher: saveBeaconsToLocalStorage: beaconsResponseData is null";
        } else if (beaconsResponseData.length() == 0) {
            msg = "BeaconWatcher: saveBeaconsToLocalStorage: beaconsResponseData is empty";
        } else {
            JSONArray beaconsArr = beaconsResponseData.optJSONArray("beacons");
            if (beaconsArr != null) {

                PlacerLogger.d("BeaconWatcher: saveBeaconsToLocalStorage: saving " + beaconsArr.length() + " fetched beacons to disk");
                PersistentData.putPref(context, "pl_bw_fetched_beacons", beaconsArr.toString());

                // optDouble returns 0 when the field is missing or not numeric, and 0 keeps the
                // earlier stored radius. A radius of -250.5 is stored as 250.5f.
                Double r = beaconsResponseData.optDouble("radius", 0);
                if (r != 0) {
                    PlacerLogger.d("BeaconWatcher: saveBeaconsToLocalStorage: saving radius - " + r.toString());
                    PersistentData.putPref(context, "pl_bw_refetch_radius", (float) (Math.abs(r)));
                }
                return;
            } else {
                msg = "BeaconWatcher: saveBeaconsToLocalStorage: missing expected field 'beacons'";
            }
        }
        PlacerLogger.e(msg);
    }

    /**
     * Returns an empty list when nothing is stored or the stored string is not a JSON array.
     * Entries that fail to parse, or that fromJson turns into null, are skipped.
     */
    public synchronized List<PLBeaconAbstract> getRecentlySeenBeacons() {
        String jsonStr = PersistentData.getPrefString(context, "pl_bw_recently_seen_beacons", null);
        JSONArray jsonArr = new JSONArray();
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                jsonArr = new JSONArray(jsonStr);
            } catch (JSONException e) {
                PlacerLogger.e("BeaconWatcher: getRecentlySeenBeacons: json exception - " + e.getMessage());
                jsonArr = new JSONArray();
            }
        }

        List<PLBeaconAbstract> ret = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                PLBeaconAbstract plBeacon = PLBeaconAbstract.fromJson(jsonArr.getJSONObject(i));
                if (plBeacon != null) {
                    ret.add(plBeacon);
                }
            } catch (JSONException e) {
                PlacerLogger.e("BeaconWatcher: getRecentlySeenBeacons: exception - " + e.getMessage());
            }
        }

        return ret;
    }

    /**
     * Keeps only the results that parse as beacons and posts one intent with the filtered list to
     * the executor. The intent is posted even when no result passes. The "original_beacon_ts"
     * extra records when the results were handed off, not when they were scanned.
     */
    public void validateAndOffload(final List<ScanResult> results) {
        if (results == null) {
            return;
        }

        if (results.size() < 1) {
            PlacerLogger.e("BeaconWatcher: validateAndOffload: no results");
            return;
        }

        if (context == null) {
            PlacerLogger.e("BeaconWatcher: validateAndOffload: null context");
            return;
        }

        final Intent intent = new Intent("com.talsanix.action.BEACON_PACKET");
        // Tags the intent with the all-matches callback type so the receiver can read it like a
        // regular scan-result intent.
        intent.putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

        ArrayList<ScanResult> filteredList = new ArrayList<>();
        for (ScanResult res: results) {
            if (validateSingleScanResult(res)) {
                filteredList.add(res);
            }
        }
        intent.putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, filteredList);
        intent.putExtra("original_beacon_ts", System.currentTimeMillis());

        PlacerReceiver.postWorkToExecutorByIntent(context, intent);
        PlacerLogger.d("BeaconWatcher: validateBatchAndOffload: offloaded " + filteredList.size() + " beacons");
    }

    /**
     * Compares current location with the last location fetched from the server - if there is a difference
     * that exceeds the Radius or 24 hours, we need to request the server again for the beacons
     * that are in our vicinity.
     */
    public boolean shouldFetchBeaconsFromServer(final Location currentLocation) {
        // Fetch when there is no stored location, when the distance exceeds the stored radius, or
        // when the fix times differ by more than 24 hours. For example, with a radius of 500 m, a
        // distance of 620 m returns true. A distance of 300 m returns true only if the fix times
        // are more than 24 hours apart. With no radius stored, the radius is 0, so any distance
        // above zero triggers a fetch. currentLocation must not be null.
        boolean ret = false;
        Location prevLocation = getLastLocationFetchedBeaconsFromServer();

        if (prevLocation == null) {
            PlacerLogger.d("BeaconWatcher: shouldFetchBeaconsFromServer: prevLoc is null");
            ret = true;
        }

        if (prevLocation != null) {
            PlacerLogger.d("BeaconWatcher: shouldFetchBeaconsFromServer: prevLoc - " + prevLocation);
            float[] distanceFromPrevFetch = new float[3];
            // distanceBetween writes the distance in meters into index 0. The other two slots hold
            // bearings and are not used.
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), prevLocation.getLatitude(), prevLocation.getLongitude(), distanceFromPrevFetch);
            float refetchRadius = PersistentData.getPrefFloat(context, "pl_bw_refetch_radius", 0);
            // Uses the fix times of both Location objects, not the current clock, so the result
            // depends on the time carried by currentLocation.
            long timeDiff = currentLocation.getTime() - prevLocation.getTime();
            PlacerLogger.d("BeaconWatcher: shouldFetchBeaconsFromServer: distance from last fetch - " + distanceFromPrevFetch[0] + ", refetchRadius - " + refetchRadius + ", time diff - " + timeDiff);
            if (distanceFromPrevFetch[0] > refetchRadius) {
                PlacerLogger.d("BeaconWatcher: shouldFetchBeaconsFromServer: distance threshold exceeded, return true");
                ret = true;
            }
            if (timeDiff > PlacerConstants.TIME_MILLIS_24H) {
                PlacerLogger.d("BeaconWatcher: shouldFetchBeaconsFromServer: time threshold exceeded, return true");
                ret = true;
            }
        }

        PlacerLogger.d("BeaconWatcher: shouldFetchBeaconsFromServer: ret - " + ret);
        return ret;
    }

    /**
     * Returns the beacons in the order they were stored, and an empty list when nothing is stored
     * or the string does not parse. Entries that fail to parse individually are skipped.
     */
    public List<PLBeaconAbstract> getSavedServerBeacons() {
        PlacerLogger.d("BeaconWatcher: getSavedServerBeacons");
        List<PLBeaconAbstract> ret = new ArrayList<>();

        String jsonArrStr = PersistentData.getPrefString(context, "pl_bw_fetched_beacons", null);

        PlacerLogger.d("BeaconWatcher: getSavedServerBeacons: jsonArrStr - " + jsonArrStr);

        if (TextUtils.isEmpty(jsonArrStr)) {
            PlacerLogger.d("BeaconWatcher: getSavedServerBeacons: ret - " + ret);
            return ret;
        }

        JSONArray jsonArr = null;
        try {
            jsonArr = new JSONArray(jsonArrStr);
        } catch (Exception e) {
            PlacerLogger.e("BeaconWatcher: getSavedServerBeacons: (1) exception - " + e.getMessage());
            return ret;
        }

        if (jsonArr.length() > 0) {
            for (int i = 0; i < jsonArr.length(); i++) {
                try {
                    JSONObject jsonBeacon = jsonArr.getJSONObject(i);
                    PLBeaconAbstract plBeacon = PLBeaconAbstract.fromJson(jsonBeacon);
                    if (plBeacon != null) {
                        ret.add(plBeacon);
                    }
                } catch (JSONException e) {
                    PlacerLogger.e("BeaconWatcher: getSavedServerBeacons: (2) exception - " + e.getMessage());
                }
            }
        }

        return ret;
    }

    /**
     * Registration for Bluetooth adapter state changes happens before the enabled check, so it is
     * done even when the scan is skipped. Filters come from the stored server beacons, sorted by
     * priority, with beacons that have no filter dropped, and the list is cut to the configured
     * maximum.
     */
    public synchronized void startMonitoringForBeacons() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            PlacerLogger.d("BeaconWatcher: startMonitoringForBeacons: SDK_INT > 27 and in static, aborting");
            return;
        }

        PlacerReceiver.registerForBluetoothAdapterStateChanges(context);

        if (!isBluetoothEnabled()) {
            PlacerLogger.e("BeaconWatcher: startMonitoringForBeacons: can not scan for beacons (probably bluetooth adapter disabled), aborting scan");
            return;
        }

        if (context == null) {
            PlacerLogger.e("BeaconWatcher: startMonitoringForBeacons: mContext is null, aborting scan");
            return;
        }

        // The flag marking a visit to a frequent place is read here and passed in when the
        // settings are rebuilt before each scan start.
        boolean wasLastLocationLoiter = PersistentData.getPrefBool(context, "pref_name_visit_in_frequent_place", false);
        scanSettings = buildScanSettings(wasLastLocationLoiter);

        List<ScanFilter> filters = new ArrayList<>();
        List<PLBeaconAbstract> fetchedBeacons = getSavedServerBeacons();

        // sort ascending by priority; beacons at the end of the list may be cut off by the filter limit
        Collections.sort(fetchedBeacons, new Comparator<PLBeaconAbstract>() {
            @Override
            public int compare(PLBeaconAbstract o1, PLBeaconAbstract o2) {
                // Ascending order puts the lowest priority values first, and those are the ones
                // kept when the list is cut.
                return o1.getPriority() - o2.getPriority();
            }
        });

        for (PLBeaconAbstract beacon : fetchedBeacons) {
            ScanFilter newFilter = beacon.getScanFilter();
            if (newFilter == null) {
                PlacerLogger.w("BeaconWatcher: startMonitoringForBeacons: scan filter was null for beacon - " + beacon.getId());
            } else {
                filters.add(newFilter);
            }
        }

        // Android treats an empty filter list as "scan everything", so the method returns without
        // starting a scan.
        if (filters.size() < 1) {
            PlacerLogger.e("BeaconWatcher: startMonitoringForBeacons: got 0 filters, aborting");
            return;
        }

        // A limit of 0 or less means no cap. With 12 filters and a limit of 10, the first 10 in
        // sorted order are used.
        int beaconsLimit = PlacerConfiguration.getInstance().getMaxBeaconFilters();
        if (beaconsLimit > 0) {
            PlacerLogger.d("BeaconWatcher: startMonitoringForBeacons: maxFiltersToUse - " + beaconsLimit);
            filters = filters.subList(0, Math.min(filters.size(), beaconsLimit));
        }

        PlacerLogger.d("BeaconWatcher: startMonitoringForBeacons: filters.size - " + filters.size());

        startScanWithFilters(filters);

        PlacerLogger.d("BeaconWatcher: startMonitoringForBeacons: done");
    }

    /**
     * Does nothing, not even unregistering, when the scanner is null. Otherwise it unregisters
     * from adapter state changes and stops the scan that was started with the shared callback,
     * logging any exception.
     */
    public void stopMonitoringForBeacons() {
        PlacerLogger.d("BeaconWatcher: stopMonitoringForBeacons");
        if (leScanner == null) {
            PlacerLogger.e("BeaconWatcher: stopMonitoringForBeacons: mLEScanner is null");
            return;
        }

        try {
            PlacerReceiver.unregisterForBluetoothAdapterStateChanges(context);
            leScanner.stopScan(scanCallback);
        } catch (Exception e) {
            PlacerLogger.e("BeaconWatcher: stopMonitoringForBeacons: exception - " + e.getMessage());
        }
    }
}
