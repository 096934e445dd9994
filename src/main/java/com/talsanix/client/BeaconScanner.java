/*
 * Runs short Bluetooth LE scans that collect iBeacon and Eddystone UID, URL and TLM
 * advertisements, then broadcasts them as JSON with an optional location. startScanningForBeacons
 * passes several gates (Bluetooth, a persisted in-progress flag, a minimum interval), records the
 * start time and location, starts the legacy LE scan and posts a stop five seconds later. Each
 * advertisement reaches the scan callback, is parsed by scanRecordToPlBeacon and added without
 * duplicates to one of four per-type lists. stopScanningForBeacons ends the scan, sends all lists
 * in one broadcast, replaces them with empty ones, and writes timestamps and the previous location
 * to shared preferences.
 */
package com.talsanix.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talsanix.advertising.parse.BeaconRecord;
import com.talsanix.advertising.parse.BeaconRecordParser;
import com.talsanix.advertising.parse.EddystoneRecord;
import com.talsanix.advertising.parse.EddystoneTlmRecord;
import com.talsanix.advertising.parse.EddystoneUidRecord;
import com.talsanix.advertising.parse.EddystoneUrlRecord;
import com.talsanix.advertising.parse.IBeaconRecord;
import com.talsanix.client.entities.LocationJSONProvider;
import com.talsanix.client.entities.PLBeaconAbstract;
import com.talsanix.client.entities.PLEddystoneTLM;
import com.talsanix.client.entities.PLEddystoneUID;
import com.talsanix.client.entities.PLEddystoneURL;
import com.talsanix.client.entities.PLiBeacon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton whose synchronized methods guard the lists and location, which are shared
 * between the scan callback and the delayed stop on a background handler thread.
 */
public class BeaconScanner {
    /**
     * Created lazily by getInstance; the context from the first call is the one kept.
     */
    private static BeaconScanner instance = null;
    private Context context;

    // Bluetooth based variables
    private BluetoothAdapter.LeScanCallback leScanCallback = null;

    /**
     * Stays null when no BluetoothManager is available; isBluetoothAvailable and
     * stopScanningForBeacons check it before use.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Cached copy only; isScanInProgress overwrites it from the persisted preference on every
     * read.
     */
    private boolean scanInProgress = false;

    /**
     * One list per beacon type, filled by the callback through addCollectedBeacon and replaced
     * with new empty lists after each send. They stay null if the constructor returns early, which
     * sendBeaconsToEngine checks.
     */
    private ArrayList<PLBeaconAbstract> iBeaconsList,
            eddystoneUidList, eddystoneUrlList, eddystoneTlmList;
    /**
     * Location handed to the current scan; the callback uses its fix time to reject beacons seen
     * with a stale location.
     */
    private Location currentLocation = null;
    /**
     * Copied from currentLocation after every send and persisted, so it survives process restarts
     * through restoreFromDisk.
     */
    private Location prevLocation = null;
    /**
     * Time of the last send, persisted as bs_last_scan_ts; the start gate uses the separate
     * monitor_aux timestamps instead.
     */
    private long lastScanTimestamp = 0;

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * An early return here leaves the adapter, the lists and the callback null, so later start and
     * stop calls log and return.
     */
    private BeaconScanner(Context _context){
        context = _context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager==null){
            PlacerLogger.e("BeaconScanner: ctor: bluetoothManager is null");
            return;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Restores prevLocation and lastScanTimestamp before any scan can overwrite them.
        restoreFromDisk(_context);
        iBeaconsList = new ArrayList<>();
        eddystoneUidList = new ArrayList<>();
        eddystoneUrlList = new ArrayList<>();
        eddystoneTlmList = new ArrayList<>();
        // The callback may run on a thread other than the one that started the scan, so it reaches
        // shared state only through synchronized methods.
        leScanCallback =  new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                boolean allow = true;
                final Location location = BeaconScanner.this.getCurrentLocation();
                // With no location set, the age check is skipped and beacons are accepted without
                // a location.
                if ( location != null ) {
                    long timeDiff = (System.currentTimeMillis() - location.getTime());
                    // A fix whose time lies at least the one-minute constant behind the current
                    // clock drops this advertisement, so beacons are never paired with an old
                    // position.
                    if ( (timeDiff >= PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE) ) {
                        PlacerLogger.e( "BeaconScanner: onLeScan: timeDiff too big: " + timeDiff + " (millis). aborting" );
                        allow = false;
                    }
                }
                if ( allow ) {
                    PLBeaconAbstract beaconRanged = BeaconScanner.scanRecordToPlBeacon(device, rssi, scanRecord);
                    if (beaconRanged == null) {
                        PlacerLogger.d("BeaconScanner: onLeScan: failed to parse ranged beacon. MAC address - " + device.getAddress());
                        return;
                    }
                    // First and last seen get the same time because a repeat sighting is discarded
                    // by addCollectedBeacon rather than updating the stored beacon.
                    final long cTime = System.currentTimeMillis();
                    beaconRanged.setFirstSeen(cTime);
                    beaconRanged.setLastSeen(cTime);
                    List<PLBeaconAbstract> listToUse = null;
                    String bt = beaconRanged.getBeaconType();
                    // These strings must match what getBeaconType returns; any other value leaves
                    // listToUse null and the beacon is dropped below.
                    switch (bt) {
                        case "ibeacon":
                            listToUse = iBeaconsList;
                            break;
                        case "eddystoneuid":
                            listToUse = eddystoneUidList;
                            break;
                        case "eddystoneurl":
                            listToUse = eddystoneUrlList;
                            break;
                        case "eddystonetlm":
                            listToUse = eddystoneTlmList;
                            break;
                        default:
                            PlacerLogger.e("BeaconScanner: onLeScan: matching beacon type failed - " + bt);
                            break;
                    }
                    if (listToUse == null) {
                        PlacerLogger.w("BeaconScanner: onLeScan: listToUse null");
                        return;
                    }
                    // addCollectedBeacon is synchronized, so an add cannot interleave with the
                    // send-and-reset in sendBeaconsToEngine.
                    addCollectedBeacon(beaconRanged, listToUse);
                }
            }
        };
    }

    public static BeaconScanner getInstance(Context context){
        if(instance == null)
            instance = new BeaconScanner(context);
        return instance;
    }

    /**
     * Parses the raw advertisement and returns a beacon for the first record that matches a known
     * type, or null when no record matches. Static, so it is usable without an instance.
     */
    public static PLBeaconAbstract scanRecordToPlBeacon(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        final List<BeaconRecord> beaconRecords = BeaconRecordParser.getInstance().parse(scanRecord);
        final String mac = device.getAddress();
        PLBeaconAbstract beaconRanged = null;
        for (final BeaconRecord beaconRecord : beaconRecords) {
            if (beaconRecord instanceof IBeaconRecord) {
                final IBeaconRecord iBeaconRecord = (IBeaconRecord) beaconRecord;
                // look for the iBeacon prefix bytes (0x02, 0x15) near the start of the record
                int _startbyte = 2;
                boolean patternFound = false;
                // Tries start offsets 2 through 5, so the 0x02 0x15 pair is looked for at indexes
                // 4 and 5, then 5 and 6, up to 7 and 8. Example: with start 2 the bytes at
                // scanRecord[4] and scanRecord[5] are compared.
                while (_startbyte <= 5) {
                    // Stops before reading past the end; a record of 6 bytes allows only start 2,
                    // since index 5 is the last valid one.
                    if ( _startbyte + 3 >= scanRecord.length )
                        break;
                    if ((scanRecord[_startbyte + 2] & 0xff) == 0x02 && (scanRecord[_startbyte + 3] & 0xff) == 0x15) {
                        patternFound = true;
                        break;
                    }
                    _startbyte++;
                }
                // Without the prefix the parsed iBeacon record is ignored and the loop moves on to
                // the next record.
                if ( !patternFound ) continue;
                // Concatenating with an empty string turns a null UUID into the text "null"
                // instead of passing null on.
                final String uuidString = ""+iBeaconRecord.getUuid();
                final int minor = iBeaconRecord.getMinor();
                final int major = iBeaconRecord.getMajor();
                final int txpower = iBeaconRecord.getTxPower();
                PlacerLogger.d("BeaconScanner: scanRecordToPlBeacon: [+] IBeacon : uuid=" + uuidString + ", major=" + major + ", minor=" + minor + ", txpower=" + txpower + ", mac=" + mac);
                beaconRanged = new PLiBeacon( uuidString, major, minor, txpower, rssi, mac );
                break;
            }
            // Records that are neither iBeacon nor Eddystone are skipped.
            if (!(beaconRecord instanceof EddystoneRecord)) {
                continue;
            }
            if (beaconRecord instanceof EddystoneUidRecord) {
                final EddystoneUidRecord eddystoneUID = (EddystoneUidRecord) beaconRecord;
                PlacerLogger.d("BeaconScanner: scanRecordToPlBeacon: [+] EddystoneUID : namespace=" + eddystoneUID.getNamespace() + ", id=" + eddystoneUID.getBeaconId() + ", instanceid=" + eddystoneUID.getInstanceId() + ", txpower=" + eddystoneUID.getTxPower() + ", ServiceUUID=" + eddystoneUID.getServiceUuid() + ", mac=" + mac);
                beaconRanged = new PLEddystoneUID(eddystoneUID.getNamespace(), eddystoneUID.getInstanceId(), eddystoneUID.getTxPower(), rssi, mac);
                break;
            }
            if (beaconRecord instanceof EddystoneUrlRecord) {
                final EddystoneUrlRecord eddystoneURL = (EddystoneUrlRecord) beaconRecord;
                // As with the UUID above, a null URL becomes the text "null".
                final String urlString = "" + eddystoneURL.getUrl();
                PlacerLogger.d("BeaconScanner: scanRecordToPlBeacon: [+] EddystoneURL : URL=" + urlString + ", txpower=" + eddystoneURL.getTxPower() + ", ServiceUUID=" + eddystoneURL.getServiceUuid() + ", mac=" + mac);
                beaconRanged = new PLEddystoneURL(urlString, eddystoneURL.getTxPower(), rssi, mac);
                break;
            }
            if (beaconRecord instanceof EddystoneTlmRecord) {
                final EddystoneTlmRecord eddystoneTLM = (EddystoneTlmRecord) beaconRecord;
                PlacerLogger.d("BeaconScanner: scanRecordToPlBeacon: [+] EddystoneTLM : adcount=" + eddystoneTLM.getAdvertisementCount() + ", voltage=" + eddystoneTLM.getBatteryVoltage() + ", temperature=" + eddystoneTLM.getTemperature() + ", uptime=" + eddystoneTLM.getUptime() + ", ServiceUUID=" + eddystoneTLM.getServiceUuid() + ", mac=" + mac);
                // TLM carries telemetry and a version but no tx power, unlike the other three
                // types.
                beaconRanged = new PLEddystoneTLM(eddystoneTLM.getAdvertisementCount(), eddystoneTLM.getBatteryVoltage(), eddystoneTLM.getTemperature(), eddystoneTLM.getUptime(), eddystoneTLM.getVersion(), rssi, mac);
                break;
            }
        }
        // Null when the parser returned no records or none of them matched.
        return beaconRanged;
    }

    /**
     * Returns null for null input. An element whose getJSONObj throws is left out silently, so the
     * array can be shorter than the list.
     */
    private JSONArray toJsonArray(ArrayList<? extends PLBeaconAbstract> input) {
        JSONArray allBeaconsJs = null;
        if (input!=null) {
            allBeaconsJs = new JSONArray();
            for (PLBeaconAbstract plb : input) {
                try {
                    allBeaconsJs.put(plb.getJSONObj());
                } catch (Exception eb) {
                }
            }
        }
        return allBeaconsJs;
    }

    /**
     * The early returns come before the try, so when every list is empty the finally block does
     * not run and neither the timestamps nor the lists are reset.
     */
    synchronized private void sendBeaconsToEngine(Location location){
        if(context == null){
            PlacerLogger.e("BeaconScanner: sendBeaconsListToEngine: mContext is NULL, aborting");
            return;
        }
        if(iBeaconsList == null ||
                eddystoneTlmList == null ||
                eddystoneUrlList == null ||
                eddystoneUidList == null){
            PlacerLogger.e("BeaconScanner: sendBeaconsListToEngine: one of the Beacon lists is NULL, aborting");
            return;
        }
        if(iBeaconsList.size()<1 && eddystoneTlmList.size()<1 &&
                eddystoneUidList.size()<1 && eddystoneUrlList.size()<1){
            PlacerLogger.d("BeaconScanner: sendBeaconsListToEngine: All Beacon lists empty, aborting");
            return;
        }
        Intent intent = new Intent("com.talsanix.action.BEACON_DETECTED");
        Bundle extras = new Bundle();

        // The location key is omitted entirely when no location is given.
        if (location != null) {
            extras.putParcelable("beacons_location", location);
        }
        // Each array key is present only when its list has entries, so a receiver must treat every
        // key as optional.
        if(iBeaconsList.size()>0){
            JSONArray allIBeaconsJs = toJsonArray(iBeaconsList);
            extras.putString("array_ibeacons", allIBeaconsJs.toString());
        }
        if(eddystoneUidList.size()>0){
            JSONArray allEddystoneUIDBeaconsJs = toJsonArray(eddystoneUidList);
            extras.putString("array_eddystone_uid", allEddystoneUIDBeaconsJs.toString());
        }
        if(eddystoneUrlList.size()>0){
            JSONArray allEddystoneURLJs = toJsonArray(eddystoneUrlList);
            extras.putString("array_eddystone_url", allEddystoneURLJs.toString());
        }
        if(eddystoneTlmList.size()>0){
            JSONArray allEddystoneTlmJs = toJsonArray(eddystoneTlmList);
            extras.putString("array_eddystone_tlm", allEddystoneTlmJs.toString());
        }
        intent.putExtras(extras);
        try {
            // Counts list sizes, not JSON entries, so beacons skipped by toJsonArray are still
            // counted here.
            int bCount = iBeaconsList.size()+eddystoneUidList.size()+eddystoneUrlList.size()+eddystoneTlmList.size();
            String locationAppend = "";
            if ( location == null )
                locationAppend = "null";
            else
                locationAppend = " lat=" + location.getLatitude() + ", lon=" + location.getLongitude();
            PlacerLogger.d("BeaconScanner: sendBeaconsListToEngine: ranged " + bCount + " beacons in total, with location:" + locationAppend);
            if ( bCount > 0 ) {
                // setClass makes the broadcast explicit, aimed at that receiver class in this app.
                intent = intent.setClass(context, PlacerReceiver.class);
                context.sendBroadcast(intent);
            }
            else{
                PlacerLogger.d("BeaconScanner: sendBeaconsListToEngine: NOT sending to service, bCount - " + bCount);
            }
        }
        catch(Exception ex){
            PlacerLogger.e("BeaconScanner: sendBeaconsListToEngine: (1) exception - " + ex.getMessage());
            PlacerLogger.e(ex);
        }
        catch(Throwable ex){
            PlacerLogger.e("BeaconScanner: sendBeaconsListToEngine: (2) exception - " + ex.getMessage());
            PlacerLogger.e(ex);
        }
        finally{
            // The finally block runs even when sending fails, so the collected beacons are
            // discarded and the timestamp still advances.
            lastScanTimestamp = System.currentTimeMillis();
            // Stores the location set at scan start, not the location argument, which can be null
            // when a stale scan is force-stopped.
            prevLocation = currentLocation;
            storeToDisk(context);
            // Lists are replaced rather than cleared, so the send above works on lists that no
            // later callback will touch.
            iBeaconsList = new ArrayList<>();
            eddystoneUrlList = new ArrayList<>();
            eddystoneUidList = new ArrayList<>();
            eddystoneTlmList = new ArrayList<>();
        }
    }

    /**
     * Duplicates are defined by equalsTo, so only the first sighting of a beacon per scan is kept.
     * The duplicate check runs before the data-collection check, and both leave the list
     * unchanged.
     */
    synchronized private void addCollectedBeacon(PLBeaconAbstract beaconToAdd,
                                                 List<PLBeaconAbstract> listOfCurrentBeacons){
        if(beaconToAdd == null){
            PlacerLogger.d("BeaconScanner: addCollectedBeacon: beaconToAdd null");
            return;
        }
        if(listOfCurrentBeacons == null){
            PlacerLogger.d("BeaconScanner: addCollectedBeacon: listOfCurrentBeacons null");
            return;
        }
        boolean alreadyContains = false;
        // check if this Beacon is already in the list
        for(PLBeaconAbstract tempBeacon : listOfCurrentBeacons){
            if(tempBeacon != null &&
                    tempBeacon.equalsTo(beaconToAdd)){
                alreadyContains = true;
                break;
            }
        }
        if(alreadyContains){
            PlacerLogger.d("BeaconScanner: addCollectedBeacon: beaconToAdd was already in the list");
            return;
        }
        // When collection is disabled, beacons are still parsed and checked but never stored, so
        // nothing is sent.
        if(PlatformUtils.isDataCollectionDisabled(context)) {
            PlacerLogger.d("BeaconScanner: addCollectedBeacon: SDK stopped collecting " +
                    "sensitive data due to restrictions");
            // do not add this beacon, continue...
        }
        else
            listOfCurrentBeacons.add(beaconToAdd);
    }

    /**
     * Default 0 when the key is missing makes a stale in-progress flag look older than any limit,
     * which allows it to be reset.
     */
    synchronized private long getLastBeaconScanBeginTs(Context context){
        SharedPreferences preferences = context.getSharedPreferences("monitor_aux", Context.MODE_MULTI_PROCESS);
        return preferences.getLong("last_beacon_scan_begin_ts", 0L);
    }
    synchronized private Location getCurrentLocation(){
        return currentLocation;
    }
    synchronized private void setCurrentLocation(Location loc){
        currentLocation = loc;
    }
    /**
     * Written when a scan stops; a default of 0 makes the first interval check pass.
     */
    synchronized private long getLastBeaconScanTs(Context context){
        SharedPreferences preferences = context.getSharedPreferences("monitor_aux", Context.MODE_MULTI_PROCESS);
        return preferences.getLong("last_beacon_scan_ts", 0L);
    }

    /**
     * Uses the application context's preferences. A missing or unparseable location leaves
     * prevLocation null, and a missing timestamp becomes 0.
     */
    synchronized private void restoreFromDisk( Context context ) {
        SharedPreferences prefDataTemp = context.getApplicationContext().getSharedPreferences( "bs_file_beacon_scanner", Context.MODE_MULTI_PROCESS );
        String mLocJs = prefDataTemp.getString( "bs_prev_location", null );
        PlacerLogger.d("BeaconScanner: restoreFromDisk: mPrevLocationStrJs - " + mLocJs);
        if( mLocJs != null ) {
            try {
                prevLocation = LocationJSONProvider.deserialize( new JSONObject( mLocJs ) );
            } catch ( Exception e ) {
                PlacerLogger.e("BeaconScanner: restoreFromDisk: mPrevLocation, exception - " + e.getMessage());
            }
        }
        else{
            PlacerLogger.i("BeaconScanner: restoreFromDisk: mPrevLocationStrJs is null");
        }
        lastScanTimestamp = prefDataTemp.getLong( "bs_last_scan_ts", 0 );
        PlacerLogger.d("BeaconScanner: restoreFromDisk: mLastScanTimestamp - " + lastScanTimestamp);
    }

    /**
     * Called when a scan starts; the stale-flag check in startScanningForBeacons measures from
     * this value.
     */
    synchronized private void setLastBeaconScanBeginTs(Context context){
        SharedPreferences preferences = context.getSharedPreferences("monitor_aux", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_beacon_scan_begin_ts", System.currentTimeMillis());
        editor.apply();
    }
    /**
     * Called after each send, so the minimum interval counts from the end of a scan, not its
     * start.
     */
    synchronized private void setLastBeaconScanTs(Context context){
        SharedPreferences preferences = context.getSharedPreferences("monitor_aux", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_beacon_scan_ts", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * A null prevLocation removes the stored key, while a null from serialize leaves any earlier
     * stored value in place.
     */
    synchronized private void storeToDisk( Context context ) {
        PlacerLogger.d("BeaconScanner: storeToDisk");
        SharedPreferences prefData = context.getApplicationContext().getSharedPreferences( "bs_file_beacon_scanner", Context.MODE_MULTI_PROCESS );
        SharedPreferences.Editor editor = prefData.edit();

        if( prevLocation != null ) {
            JSONObject locJs = LocationJSONProvider.serialize(prevLocation);
            if ( locJs != null ) {
                PlacerLogger.i("BeaconScanner: storeToDisk: Shared Preferences store key: bs_prev_location, value: "+locJs.toString());
                editor.putString( "bs_prev_location", locJs.toString() );
            }
        }
        else {
            PlacerLogger.d("BeaconScanner: storeToDisk: mPrevLocation was null, clearing stored value");
            editor.remove( "bs_prev_location" );
        }
        editor.putLong( "bs_last_scan_ts", lastScanTimestamp );
        editor.apply();
    }

    /**
     * Writes both the field and the persisted preference, so a scanner in another process or a new
     * instance sees the same flag.
     */
    synchronized public void setScanInProgress(boolean val){
        PlacerLogger.d("BeaconScanner: setScanInProgress: val - " + val);
        scanInProgress = val;
        PersistentData.putPref(context, "bs_scan_in_progress", val);
    }

    /**
     * API 18 (JELLY_BEAN_MR2) is where startLeScan first exists; the adapter null check comes
     * first so the later calls cannot fail on null.
     */
    public boolean isBluetoothAvailable(){
        return ( bluetoothAdapter != null
                && bluetoothAdapter.isEnabled()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 );
    }

    /**
     * Gates run in order (context, platform state, Bluetooth, callback, in-progress flag,
     * interval), and any one that fails returns without scanning.
     */
    synchronized public void startScanningForBeacons(final Location location) {
        if(context == null){
            PlacerLogger.e("BeaconScanner: startScanningForBeacons: mContext is null, aborting scan");
            return;
        }
        // On API 26 and above, when that tracker check returns true, no scan is started.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ActivityTransitionTracker.isStillGmsSafe(context) ) {
            PlacerLogger.d("BeaconScanner: startScanningForBeacons: SDK_INT >= 26 and in static, aborting");
            return;
        }
        if(!isBluetoothAvailable()){
            PlacerLogger.e("BeaconScanner: startScanningForBeacons: can not scan for beacons (probably bluetooth adapter disabled), aborting scan");
            return;
        }
        if(leScanCallback == null) {
            PlacerLogger.e("BeaconScanner: startScanningForBeacons: mLeScanCallback is NULL, aborting scan");
            return;
        }
        // A flag set more than a minute ago is treated as stuck. The scan is force-stopped, which
        // also sends whatever was collected with no location, and this call still returns; the
        // next call may start fresh.
        if(isScanInProgress()){
            long lastRunTs = getLastBeaconScanBeginTs(context); // milliseconds
            PlacerLogger.w("BeaconScanner: startScanningForBeacons: scan already in progress. lastRunTs - " + PlatformUtils.formatTimestamp(lastRunTs));
            if(System.currentTimeMillis() - lastRunTs > PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE) {
                PlacerLogger.w("BeaconScanner: startScanningForBeacons: warning scan time > MILLIS_MAX_THRESHOLD_TO_RESET_SCANNER_STATE, stopping scan");
                stopScanningForBeacons(null);
            }

            return;
        }
        // Interval gate in the same milliseconds as the delta. Example: last stop at 1,000,000 and
        // now 1,020,000 give 20,000, so an interval of 30,000 skips this scan.
        long timeSinceLastScan = System.currentTimeMillis() - getLastBeaconScanTs(context);
        if(timeSinceLastScan < PlacerConfiguration.getInstance().getSecondaryInterval()) {
            PlacerLogger.w("BeaconScanner: startScanningForBeacons: not enough time passed since last scan. delta - " + timeSinceLastScan/1000 + " seconds, aborting scan");
            return;
        }
        try {
            // Flag, start time and location are set before startLeScan so that early callbacks
            // already see the new location.
            setScanInProgress(true);
            setLastBeaconScanBeginTs(context);
            setCurrentLocation(location);
            bluetoothAdapter.startLeScan(leScanCallback);

            // The stop runs on its own background handler 5000 ms after the start, passing the
            // same location given to this call.
            Handler handler = PlatformUtils.createBgHandler("placer-bg-sb");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlacerLogger.d("BeaconScanner: startScanningForBeacons: $Handler2$run");
                    stopScanningForBeacons(location);
                    try {
                        SmartTimer smartTimer = SmartTimer.getInstance(context);
                        // Cancels the scheduler job with this id once the handler path has done
                        // the stop.
                        smartTimer.cancelJobById(91453713);
                    } catch (Exception ex) {
                        PlacerLogger.e("BeaconScanner: startScanningForBeacons: (Handler2) run: exception - " + ex.getMessage());
                    }
                    PlacerLogger.d("BeaconScanner: startScanningForBeacons: $Handler2$run");
                    // Quits this background looper after the work is done, but never the main
                    // looper.
                    if ( Looper.myLooper() != null && Looper.getMainLooper() != Looper.myLooper() ) Looper.myLooper().quit();
                }
            }, 5000L);

            // Optionally schedules a second wakeup for the stop action through the scheduler;
            // otherwise, once its failure count reaches the maximum, that count is reset.
            SmartTimer smartTimer = SmartTimer.getInstance(context);
            if (smartTimer.shouldUseJobScheduler("com.talsanix.action.STOP_BLE_SCAN")) {
                smartTimer.requestSingleWakeup("com.talsanix.action.STOP_BLE_SCAN", 5000L, 1000L);
            } else if (smartTimer.didReachMaxFailCountForAction("com.talsanix.action.STOP_BLE_SCAN")) {
                smartTimer.resetJobFailCountForAction("com.talsanix.action.STOP_BLE_SCAN");
            }
        }
        catch(Throwable ex){
            // Any throwable in this block clears the persisted flag, so the next start is not
            // blocked by the stale-flag check.
            setScanInProgress(false);
            PlacerLogger.e("BeaconScanner: startScanningForBeacons: exception - " + ex.getMessage());
        }
    }

    /**
     * Reads the persisted value on every call, so a change made by another process is picked up.
     */
    synchronized public boolean isScanInProgress(){
        scanInProgress = PersistentData.getPrefBool(context, "bs_scan_in_progress", false);
        return scanInProgress;
    }

    /**
     * Stops the scan before sending, then records the stop time, and clears the in-progress flag
     * last.
     */
    synchronized public void stopScanningForBeacons(Location location){
        if(bluetoothAdapter == null){
            PlacerLogger.e("BeaconScanner: stopScanningForBeacons: mBluetoothAdapter is NULL");
            return;
        }
        if(leScanCallback == null) {
            PlacerLogger.e("BeaconScanner: stopScanningForBeacons: mLeScanCallback is NULL");
            return;
        }
        bluetoothAdapter.stopLeScan(leScanCallback);
        sendBeaconsToEngine(location);
        setLastBeaconScanTs(context);
        setScanInProgress(false);
        // Logs the field, which setScanInProgress has just set to false.
        PlacerLogger.d("BeaconScanner: stopScanningForBeacons: isScanInProgress - " + scanInProgress);
        PlacerLogger.i("BeaconScanner: stopScanningForBeacons: done");
    }
}
