/*
 * Geometry and bookkeeping helpers for geofence monitoring. They measure distances from a location
 * to circle centers and edges, build derived exit geofences (enclosing and auxiliary), pick the
 * nearest geofences to monitor, and parse the server's geofence JSON. All distances come from
 * Location.distanceBetween in meters, and "edge" distances subtract the radius, so they are
 * negative inside a circle. Transitions are reported two ways: a trigger-event broadcast confined
 * to the app's own package, and a JSON record handed to PlacerEngine. clearPersistentData removes
 * the preference keys that isCurrentlyMonitoringGeofences reads, so the two lists must stay in
 * step.
 */
package com.talsanix.client;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.client.entities.PLGeofence;
import com.talsanix.client.entities.PLGeofenceCircle;
import com.talsanix.client.entities.PLGeofenceState;
import com.talsanix.client.entities.PLTriggerEvent;
import com.talsanix.client.entities.PlacerGeofence;
import com.talsanix.client.entities.PlacerLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofencesUtils {

    //returns value in meters
    static float distanceBetweenLocations(Location previousLocation, Location currentLocation)
    {
        float[] dist = new float[1];
        Location.distanceBetween(previousLocation.getLatitude(), previousLocation.getLongitude() , currentLocation.getLatitude(),currentLocation.getLongitude(), dist);
        // Location.distanceBetween writes a non-negative distance into dist[0], so the ternary
        // returns the same magnitude in meters.
        return dist[0]>0?dist[0]:-dist[0];
    }

    public static float distanceToGeofenceEdge(Location loc, PlacerGeofence geofence)
    {
        // A three-element array makes distanceBetween also fill the initial and final bearings
        // into dist[1] and dist[2]; only dist[0] is read.
        float[] dist = new float[3];
        Location.distanceBetween(loc.getLatitude(), loc.getLongitude() , geofence.getLoc().lat,geofence.getLoc().lon, dist);
        // Subtracting the radius turns center distance into edge distance: a center 300 m away
        // with radius 100 gives 200, and a center 50 m away with radius 100 gives -50, meaning the
        // location is inside.
        return (dist[0]>0?dist[0]:-dist[0]) - (float) geofence.getRadius();
    }

    /**
     * Measures only between the two centers; the radii are ignored, so overlapping circles still
     * give a positive value.
     */
    static float distanceBetweenCircles(PLGeofenceCircle plGeofenceCircle1, PLGeofenceCircle plGeofenceCircle2)
    {
        float[] dist = new float[1];
        Location.distanceBetween(plGeofenceCircle1.getLoc().lat, plGeofenceCircle1.getLoc().lon , plGeofenceCircle2.getLoc().lat,plGeofenceCircle2.getLoc().lon, dist);
        return dist[0]>0?dist[0]:-dist[0];
    }

    /**
     * Returns null when the input is null, has no enclosing circle, or construction throws, so
     * callers must check for null.
     */
    static PlacerGeofence createEnclosingGeofence(PlacerGeofence placerGeofence)
    {
        if(placerGeofence == null)
        {
            PlacerLogger.d("GeofencesUtils: createEnclosingGeofence: error - geofence is null, aborting.");
            return null;
        }
        if(placerGeofence.getEnclosingGeofence() == null)
        {
            PlacerLogger.d("GeofencesUtils: createEnclosingGeofence: error - geofence don't have an enclosing geofence, aborting.");
            return null;
        }

        PlacerGeofence ret = null;

        try {
            PlacerLogger.d("GeofencesUtils: createEnclosingGeofence:");
            // The new geofence takes the enclosing circle's center and radius, has id -1 and no
            // enclosing circle of its own, carries the enclosed-geofence count, and is set to fire
            // only on exit.
            ret = new PlacerGeofence(-1, placerGeofence.getName(), placerGeofence.getCustomer_id(), placerGeofence.getPlacer_id() , placerGeofence.getEnclosingGeofence().getLoc(),
                    placerGeofence.getEnclosingGeofence().getRadius(), null, placerGeofence.getNumOfEnclosedGFs(), placerGeofence.shouldNotifyClient(),
                    Geofence.GEOFENCE_TRANSITION_EXIT);
            PlacerLogger.d("GeofencesUtils: createEnclosingGeofence: enclosingGeofence - " + ret.getJSONObj().toString());
        }
        catch(Exception e)
        {
            PlacerLogger.e("GeofencesUtils: createEnclosingGeofence: exception ", e);
            return null;
        }
        return ret;
    }

    /**
     * Builds an exit-only geofence centered on auxGeofenceLoc, whose radius depends on whether
     * that location is inside the original geofence; returns null on null input or on any
     * exception.
     */
    static PlacerGeofence createAuxGeofence(PlacerGeofence placerGeofence, Location auxGeofenceLoc, boolean locIsInside) {

        if(placerGeofence == null)
        {
            PlacerLogger.e("GeofencesUtils: createAuxGeofence : error - placerGeofence is null, aborting.");
            return null;
        }

        if(auxGeofenceLoc == null)
        {
            PlacerLogger.e("GeofencesUtils: createAuxGeofence : error -  location is null, aborting.");
            return null;
        }

        PlacerLogger.d("GeofencesUtils: createAuxGeofence: ");
        PlacerGeofence ret = null;

        try {
            // All setters below act on the object from the copy constructor, so it starts with the
            // original geofence's center and radius.
            ret = new PlacerGeofence(placerGeofence);
            ret.setName("AUX-GEOFENCE");
            ret.setMajorId("PLACER_AUX_ID");
            ret.setMinorId(-1);
            ret.setTransitionType(Geofence.GEOFENCE_TRANSITION_EXIT);

            double radius = 0;

            // Both distance calls run before setLoc and setRadius, so they measure against the
            // original center and radius; moving setLoc above them would measure from the aux
            // location to itself.
            if(!locIsInside)
            {
                // Outside case: the radius reaches exactly to the original geofence's edge, e.g.
                // 500 m from a center with radius 200 gives 300.
                radius = distanceToGeofenceEdge(auxGeofenceLoc, ret);
            }
            else
            {
                // encloses the whole geofence with a 25 km margin
                radius = distanceToCircle(auxGeofenceLoc, ret) + ret.getRadius() + 25000.0;
            }

            // The cast truncates toward zero, so 299.8 m becomes 299.
            ret.setRadius((int)radius);

            ret.setLoc(new PlacerLocation(auxGeofenceLoc.getLatitude(), auxGeofenceLoc.getLongitude()));

            PlacerLogger.d("GeofencesUtils: createAuxGeofence: " +
                    "lat - " + auxGeofenceLoc.getLatitude()  +
                    " lon - " + auxGeofenceLoc.getLongitude() +
                    " radius - " + ret.getRadius());
        }
        catch(Exception e)
        {
            PlacerLogger.e(e);
            return null;
        }
        return ret;
    }

    /**
     * Only enter and exit have names; any other value maps to an empty string, which saveMonitor
     * never sends because it rejects other transitions first.
     */
    private static String transitionName(int transition) {
        switch (transition) {
        case Geofence.GEOFENCE_TRANSITION_ENTER:
            return "Enter";
        case Geofence.GEOFENCE_TRANSITION_EXIT:
            return "Exit";
        default:
            return "";
        }
    }

    /**
     * Keeps up to M minus the excluded count of the geofences whose edges are nearest to
     * currentLocation, then merges in every excluded geofence and sorts all of them by edge
     * distance, nearest first.
     */
    static ArrayList<PlacerGeofence> getNearestGeofences(int M, Location currentLocation, ArrayList<PlacerGeofence> geofences, ArrayList<PlacerGeofence>excludedGeofences) {

        PlacerLogger.d("GeofencesUtils: getNearestGeofences");

        ArrayList<PlacerGeofence> ret = new ArrayList<PlacerGeofence>();
        if (currentLocation == null) {
            PlacerLogger.e("GeofencesUtils: getNearestGeofences: currentLocation is null, aborting.");
            return ret;
        }

        if (geofences == null || geofences.isEmpty()) {
            PlacerLogger.e("GeofencesUtils: getNearestGeofences: geofences list is empty, aborting.");
            return ret;
        }

        // M of 0 or 1 is rejected here, before the excluded geofences are subtracted.
        if (M <= 1) {
            PlacerLogger.e("GeofencesUtils: getNearestGeofences: count of geofences is invalid, aborting.");
            return ret;
        }

        // excludedGeofences is read here with no null check, so callers must pass a list, possibly
        // empty.
        PlacerLogger.d("GeofencesUtils: getNearestGeofences: excludedGFs are not null, size - " + excludedGeofences.size());
        // Excluded geofences use up slots in the budget: M = 10 with 3 excluded leaves 7 to
        // choose.
        M = M - excludedGeofences.size();

        PlacerLogger.d("GeofencesUtils: getNearestGeofences: count of geofences (M) is" + M);

        // Caps the count at the number of candidates so the list cannot be expected to grow past
        // the input size.
        if (M >= geofences.size())
        {
            M = geofences.size();

            PlacerLogger.d("GeofencesUtils: getNearestGeofences: count  count = geofences.size: " + M);
        }

        PlacerLogger.d("GeofencesUtils: getNearestGeofences: saved server geofences size - " + geofences.size());

        LinkedList<PlacerGeofence> nearestGeofences = new LinkedList<PlacerGeofence>();

        int i = 0;

        // If the excluded geofences take up all of M or more, nothing is chosen and the result is
        // only the sorted excluded list.
        if (M > 0) {
            for (i = 0; i < geofences.size(); i++) {
                if (geofences.get(i) == null) {
                    PlacerLogger.d("GeofencesUtils: getNearestGeofences: error - geofences.get(" + i + ") is null, continue.");
                    continue;
                }

                // contains compares with equals, so excluded entries are matched by PlacerGeofence
                // equality and are never added twice.
                if(excludedGeofences.contains(geofences.get(i)))
                {
                    PlacerLogger.d("GeofencesUtils: getNearestGeofences: the geofence " + geofences.get(i).getPlacer_id() + " is excluded, continue.");
                    continue;
                }

                // The first usable candidate goes in without a distance check, which gives the
                // comparisons below a last element to test against.
                if (nearestGeofences.isEmpty())
                {
                    nearestGeofences.add(geofences.get(i));
                    continue;
                }

                float distance = distanceToGeofenceEdge(currentLocation, geofences.get(i));

                // nearestGeofences stays sorted ascending by edge distance, so comparing with its
                // last element decides whether the candidate belongs only at the tail.
                if (distance >= distanceToGeofenceEdge(currentLocation,nearestGeofences.get(nearestGeofences.size() - 1)))
                {
                    if (nearestGeofences.size() >= M) continue;
                    else
                    {
                        nearestGeofences.add(geofences.get(i));
                        continue;
                    }

                }
                else if (distance < distanceToGeofenceEdge(currentLocation, nearestGeofences.get(nearestGeofences.size() - 1)))
                {
                    // A full list drops its farthest member before inserting, so its size never
                    // exceeds M.
                    if (nearestGeofences.size() >= M)
                    {
                        nearestGeofences.remove(nearestGeofences.size()-1);
                    }
                    // Inserts before the first member that is not nearer, or appends at the end;
                    // with M = 2 and distances 30, 10, 20 the list goes [30], [10, 30], then 30 is
                    // evicted and 20 appended, giving [10, 20].
                    for (int j=0; j < nearestGeofences.size() + 1; j++)
                    {
                        if (j == nearestGeofences.size())
                        {
                            nearestGeofences.add(geofences.get(i));
                            break;
                        }
                        else if (distance > distanceToGeofenceEdge(currentLocation,nearestGeofences.get(j)))
                        {
                            continue;
                        }
                        else
                        {
                            nearestGeofences.add(j, geofences.get(i));
                            break;
                        }
                    }
                    continue;
                }
            }
        }

        PlacerLogger.d("GeofencesUtils: getNearestGeofences: Merge the K enclosing open geofences with M-K and to a list and sort them");
        // Excluded geofences are added here without regard to their distance or to M.
        nearestGeofences.addAll(excludedGeofences);
        Collections.sort(nearestGeofences, new Comparator<PlacerGeofence>() {
            @Override
            public int compare(PlacerGeofence g1, PlacerGeofence g2) {
                // Each distance is truncated to whole meters before subtracting, so geofences
                // within the same meter compare equal and keep their merged order, because
                // Collections.sort is stable.
                return  (int)distanceToGeofenceEdge(currentLocation, g1) - (int)distanceToGeofenceEdge(currentLocation, g2);
            }
        });

        ret.addAll(nearestGeofences);

        PlacerLogger.d("GeofencesUtils: getNearestGeofences: returning geofences, the size - " + ret.size());

        return ret;
    }

    //convert response to list of geofences
    static ArrayList<PlacerGeofence> parseGeofencesFromServerResponse(JSONArray geofencesjsonArr)
    {
        // Each server geofence yields one PlacerGeofence per circle; invalid geofences or circles
        // are skipped, while a JSONException aborts the whole parse and returns null, not an empty
        // list.
        PlacerLogger.d("GeofencesUtils: parseGeofencesFromServerResponse");

        ArrayList<PlacerGeofence> ret = new ArrayList<PlacerGeofence>();

        if(geofencesjsonArr == null)
        {
            PlacerLogger.e("GeofencesUtils: parseGeofencesFromServerResponse: error - geofencesjsonArr are null");
            return ret;
        }

        try {
            for (int i = 0; i < geofencesjsonArr.length(); i++)  {
                JSONObject geoObj = geofencesjsonArr.getJSONObject(i);

                // A geofence with a missing or empty circles array is skipped, not treated as an
                // error for the whole response.
                JSONArray circles = geoObj.optJSONArray("circles");
                if (circles == null || circles.length() < 1) {
                    PlacerLogger.e("GeofencesUtils: parseGeofencesFromServerResponse: error - invalid geofence - no circles " + geoObj);
                    continue;
                }
                
                // A missing "enclosing" object is allowed for a single circle; with two or more
                // circles the enclosing circle is required, or the geofence is dropped.
                PLGeofenceCircle encloseGeofence = PLGeofenceCircle.fromJson(geoObj.optJSONObject("enclosing"));
                if (circles.length() > 1 && encloseGeofence == null) {
                    PlacerLogger.e("GeofencesUtils: parseGeofencesFromServerResponse: error - invalid geofence - more than one circles, no enclosing " + geoObj);
                    continue;
                }
                
                // Each circle's index k becomes its id, and every circle shares the parent's name,
                // ids, enclosing circle, circle count and notify flag.
                for (int k=0; k < circles.length(); k++) {
                    JSONObject circleJson = circles.optJSONObject(k);
                    if (circleJson == null) continue;
                    try {
                        // A missing radius gives optDouble's NaN. The last argument takes the slot
                        // that receives Geofence.GEOFENCE_TRANSITION_EXIT elsewhere; in Play
                        // Services constants 3 is ENTER (1) combined with EXIT (2).
                        PlacerGeofence pGeo = new PlacerGeofence(k,
                                geoObj.optString("name"),
                                geoObj.optString("customer_id"),
                                geoObj.optString("placer_id"),
                                new PlacerLocation(circleJson.optJSONObject("loc")),
                                circleJson.optDouble("radius"),
                                encloseGeofence, circles.length(),
                                geoObj.optBoolean("notify_client"),
                                3);
                        ret.add(pGeo);
                    } catch (Exception e) {
                        PlacerLogger.e("GeofencesUtils: parseGeofencesFromServerResponse: (1) exception", e);
                    }
                }
            }
        }
        catch(JSONException e)
        {
            PlacerLogger.e("GeofencesUtils: parseGeofencesFromServerResponse: (2) exception", e);
            // A JSONException, e.g. an element that is not a JSON object, makes the method return
            // null, so callers must handle null as well as an empty list.
            return null;
        }

        PlacerLogger.d("GeofencesUtils: parseGeofencesFromServerResponse: ret.size() - " + ret.size());

        return ret;
    }

    /**
     * With a null context it does nothing; otherwise it removes fetched and monitored geofences,
     * state history, the aux geofence, last fetch location and time, the refetch distance and the
     * fetch-in-progress flag.
     */
    static void clearPersistentData(Context context)
    {

        if(context == null)
        {
            PlacerLogger.d("GeofencesUtils: clearPersistentData: error - context is null, aborting");
            return;
        }

        PersistentData.removePref(context, "pl_fetched_geofences");
        PersistentData.removePref(context, "pl_monitored_geofences");

        PersistentData.removePref(context, "pl_geofences_states_history");
        PersistentData.removePref(context, "pl_monitored_aux_geofence");

        PersistentData.removePref(context, "pl_last_geofences_server_fetch_location");

        PersistentData.removePref(context, "pl_last_geofences_server_fetch_ts");
        PersistentData.removePref(context, "pl_server_geofences_refetch_distance");

        // After these removals isCurrentlyMonitoringGeofences returns false unless a fetch job is
        // still pending in SmartTimer.
        PersistentData.removePref(context, "pl_server_request_geofences_is_in_progress_now_01");

    }

    /**
     * Broadcasts a trigger event for an enter or exit transition unless the geofence says not to
     * notify; any exception while building or sending is logged and swallowed.
     */
    static void sendGFNotificationToUserIfNeeded(Context context, int transition, PlacerGeofence geofence, long currentTime, String pl_id) {

        if(context == null)
        {
            PlacerLogger.d("GeofencesUtils: sendGFNotificationToUserIfNeeded: error - context is null");
            return;
        }

        // The notify check is skipped for a null geofence so that case falls through to the
        // explicit null rejection below.
        if(geofence != null && !(geofence.shouldNotifyClient()))
        {
            PlacerLogger.d("GeofencesUtils: sendGFNotificationToUserIfNeeded: should not notify client, aborting");
            return;
        }

        if(!(transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT))
        {
            PlacerLogger.e("GeofencesUtils: sendGFNotificationToUserIfNeeded: error - invalid transition type, aborting");
            return;
        }

        if(geofence == null)
        {
            PlacerLogger.e("GeofencesUtils: sendGFNotificationToUserIfNeeded: error - geofence is null, aborting");
            return;
        }
        PlacerLogger.d("GeofencesUtils: sendGFNotificationToUserIfNeeded: true");

        Bundle extras = new Bundle();
        try {

            // The PLGeofence is keyed by major id; customer id and name are set only when
            // non-empty, so empty values leave whatever the constructor set.
            PLGeofence plGeofence = new PLGeofence(geofence.getMajorId());
            if(!TextUtils.isEmpty(geofence.getCustomer_id()))
            {
                plGeofence.setGeofenceId(geofence.getCustomer_id());
            }
            if(!TextUtils.isEmpty(geofence.getName()))
            {
                plGeofence.setName(geofence.getName());
            }

            // trigger event type: 0 for enter, 1 for exit
            int triggerType;
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER)
                triggerType = PLTriggerEvent.TYPE_ENTER;
            else
                triggerType = PLTriggerEvent.TYPE_EXIT;

            extras.putParcelable("com.talsanix.extra.EXTRA_TRIGGER_EVENT", new PLTriggerEvent(triggerType, currentTime, plGeofence));
            Intent intent = new Intent("com.talsanix.action.TRIGGER_FIRED");
            intent.putExtras(extras);

            // A configured receiver class makes the intent explicit; with none, the broadcast
            // still goes out, limited only by the package.
            String receiverApp = PlatformUtils.getNotificationsReceiverClassName(context);
            if(!TextUtils.isEmpty(receiverApp))
            {
                intent.setClassName(context, receiverApp);
            }

            // Restricting the package keeps the broadcast inside this app, so other apps'
            // receivers do not get the trigger event.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
        catch (Exception ex)
        {
            PlacerLogger.e(ex);
        }
    }

    /**
     * Records a transition for PlacerEngine as JSON; it returns silently on a null context,
     * geofence or engine, an empty major id, or a transition other than enter or exit.
     */
    static void saveMonitor(Context context, PlacerGeofence geofence, int transition, long currentTime, PLGeofenceState enterState) {

        if(context == null)
        {
            PlacerLogger.d("GeofencesUtils: saveMonitor: error - context is null");
            return;
        }

        PlacerLogger.d("GeofencesUtils: saveMonitor");

        if(geofence == null)
        {
            PlacerLogger.e("GeofencesUtils: saveMonitor: error - geofence is null, aborting");
            return;
        }

        // The major id becomes the record's "id", so a geofence without one cannot be recorded.
        if(geofence.getMajorId() == null || geofence.getMajorId().isEmpty())
        {
            PlacerLogger.e("GeofencesUtils: saveMonitor: error - geofence.getMajorId() is null, aborting");
            return;
        }

        if(!(transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT))
        {
            PlacerLogger.e("GeofencesUtils: saveMonitor: error - invalid transition type");
            return;
        }

        PlacerEngine pe = PlacerEngine.getInstance(context);

        if(pe == null)
        {
            PlacerLogger.e("GeofencesUtils: saveMonitor: error - PlacerEngine is null, aborting");
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("id", geofence.getMajorId());
            json.put("event", transitionName(transition));
            // Enter records hold only enterTime; exit records hold exitTime plus enterTime when
            // enterState is given, e.g. exit at 5000 with enterState timestamp 1000 gives
            // {"id":..., "event":"Exit", "exitTime":5000, "enterTime":1000}.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                json.put("enterTime", currentTime);
            }
            if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                json.put("exitTime", currentTime);
                if(enterState != null)
                {
                    json.put("enterTime", enterState.getTimestamp());
                }
            }
            Intent intent = new Intent();
            intent.putExtra("fired_geofence", json.toString());
            // The JSON is passed as a string extra named "fired_geofence" on an otherwise empty
            // intent, tagged as MonitorType.GeofenceData.
            pe.handleMonitorTypeEvent(intent, MonitorType.GeofenceData);

        }
        catch(Exception ex)
        {
            PlacerLogger.e("GeofencesUtils: saveMonitor: exception");
            PlacerLogger.e(ex);
        }
    }

    /**
     * Decides whether the device has moved far enough from the last fetch location to need a new
     * geofence fetch.
     */
    static boolean exceedRefetchDistance(Location currentLocation, Location lastGeofencesFetchLocation, float serverMaxDistance) {

        PlacerLogger.d("GeofencesUtils: exceedRefetchDistance: ");


        // With no previous fetch location, a fetch is always wanted.
        if(lastGeofencesFetchLocation == null)
        {
            PlacerLogger.d("GeofencesUtils: exceedRefetchDistance: true, lastGeofensesFetchLocation is null. ");
            return true;
        }

        // Without a current location, movement cannot be measured, so no refetch is requested.
        if(currentLocation == null)
        {
            PlacerLogger.d("GeofencesUtils: exceedRefetchDistance: false, currentLocation is null. ");
            return false;
        }

        PlacerLogger.d("GeofencesUtils: exceedRefetchDistance: maxDistance - " + serverMaxDistance);

        try {

            // A non-positive server distance falls back to 25000 m.
            if(serverMaxDistance <= 0)
            {
                PlacerLogger.e("GeofencesUtils: exceedRefetchDistance: maxDistance <= 0, setting to 25KM");
                serverMaxDistance = 25000.0F;
            }


            float distanceBetweenLocations = distanceBetweenLocations(lastGeofencesFetchLocation, currentLocation);
            PlacerLogger.d("GeofencesUtils: exceedRefetchDistance: max distance - " + serverMaxDistance + " ,  distance between the locations - " + distanceBetweenLocations );

            // The comparison is strict: with a 5000 m limit, moving exactly 5000 m returns false
            // and 5001 m returns true.
            if (distanceBetweenLocations > serverMaxDistance)
            {
                PlacerLogger.d("GeofencesUtils: exceedRefetchDistance: true - distanceBetweenLocations(lastGeofensesFetchPlLocation,currentLocation)(" + distanceBetweenLocations + ")  > serverMaxDistance(" + serverMaxDistance + ")");
                return true;
            }

        }
        catch(Exception e)
        {
            PlacerLogger.e("GeofencesUtils: exceedRefetchDistance: false - Exception while parsing locations ");
            PlacerLogger.e(e);
            return false;
        }
        PlacerLogger.d("GeofencesUtils: exceedRefetchDistance: false - didn't exceed maxDistance ");

        return false;
    }

    /**
     * Null inputs return false, meaning "not known to be outside", so callers cannot tell that
     * case from a location really inside.
     */
    static boolean isLocationOutsideAGeofence(Location location, PLGeofenceCircle plGeofenceCircle) {

        if(location == null)
        {
            PlacerLogger.e("GeofencesUtils: isLocationOutsideAGeofence : error - location is null.");
            return false;
        }
        if(plGeofenceCircle == null)
        {
            PlacerLogger.e("GeofencesUtils: isLocationOutsideAGeofence : error - plGeofence is null.");
            return false;
        }

        PlacerLogger.d("GeofencesUtils: isLocationOutsideAGeofence : " +

        "plGeofence.getRadius() - " + plGeofenceCircle.getRadius() +
        "location.getAccuracy() - " + location.getAccuracy());

        // The accuracy is added to the radius, so a fix counts as outside only beyond that margin:
        // radius 100 and accuracy 30 need more than 130 m from the center.
        boolean ret = distanceToCircle(location, plGeofenceCircle) > plGeofenceCircle.getRadius() + location.getAccuracy();

        PlacerLogger.d("GeofencesUtils: isLocationOutsideAGeofence : " + ret);
        return ret;
    }

    /**
     * Measures to the circle's center, not its edge; locationIsInsideGeofence and
     * createAuxGeofence subtract or add the radius themselves.
     */
    public static float distanceToCircle(Location loc, PLGeofenceCircle geofence)
    {
        float[] dist = new float[1];
        Location.distanceBetween(loc.getLatitude(), loc.getLongitude() , geofence.getLoc().lat,geofence.getLoc().lon, dist);
        return dist[0]>0?dist[0]:-dist[0];

    }

    /**
     * Returns true at the first sign of geofence activity, checked in order: a pending fetch job,
     * monitored geofences, fetched geofences, a stored refetch distance, then a stored fetch
     * timestamp.
     */
    public static boolean isCurrentlyMonitoringGeofences(Context context) {
        PlacerLogger.d("GeofencesUtils: isCurrentlyMonitoringGeofences");

        if (context == null)
        {
            PlacerLogger.d("GeofencesUtils: isCurrentlyMonitoringGeofences: error - context is null, aborting.");
            return false;
        }

        if(SmartTimer.getInstance(context).checkIfJobIsPending("com.talsanix.action.FETCH_GEOFENCES_FROM_SERVER"))
        {
            PlacerLogger.d("GeofencesUtils: isCurrentlyMonitoringGeofences: true - pending job.");

            return true;
        }

        // The two string lookups use different defaults, "" and null, but TextUtils.isEmpty treats
        // both as absent.
        String monitoredGeofencesStrings = PersistentData.getPrefString(context, "pl_monitored_geofences", "");
        if (!TextUtils.isEmpty(monitoredGeofencesStrings)) {
            PlacerLogger.d("GeofencesUtils: isCurrentlyMonitoringGeofences: true - has monitored geofences.");
            return true;
        }

        String fetchedGeofencesStrings = PersistentData.getPrefString(context, "pl_fetched_geofences", null);
        if (!TextUtils.isEmpty(fetchedGeofencesStrings)) {
            PlacerLogger.d("GeofencesUtils: isCurrentlyMonitoringGeofences: true - has saved server geofences.");
            return true;
        }

        // -1 serves as the "not stored" sentinel for both the float and long preferences; any
        // stored value, even zero, counts as monitoring.
        float serverGeofencesMaxDistance = PersistentData.getPrefFloat(context, "pl_server_geofences_refetch_distance", -1.0F);
        if (-1.0F != serverGeofencesMaxDistance) {
            PlacerLogger.d("GeofencesUtils: isCurrentlyMonitoringGeofences: true -  has refetch distance.");
            return true;
        }

        long lastGeofencesServerFetchTs = PersistentData.getPrefLong(context,"pl_last_geofences_server_fetch_ts",-1L);
        if (-1L != lastGeofencesServerFetchTs) {
            PlacerLogger.d("GeofencesUtils: isCurrentlyMonitoringGeofences: true -  has pl_last_geofences_server_fetch_ts");
            return true;
        }

        PlacerLogger.d("GeofencesUtils: isCurrentlyMonitoringGeofences: false");
        return false;
    }

    /**
     * Returns false on null input; otherwise, with radius 100 and accuracy 50 the center must be
     * at most 70 m away, since 100 - 70 >= 30.
     */
    static boolean locationIsInsideGeofence(Location location, PlacerGeofence placerGeofence)
    {

        if(location == null)
        {
            PlacerLogger.e("GeofencesUtils: locationIsInsideGeofence : error - location is null.");
            return false;
        }
        if(placerGeofence == null)
        {
            PlacerLogger.e("GeofencesUtils: locationIsInsideGeofence : error - placerGeofence is null.");
            return false;
        }

        //true if the location lies inside the geofence by at least 60% of its accuracy
        return placerGeofence.getRadius() - distanceToCircle(location, placerGeofence) >= location.getAccuracy() * 0.6;
    }
}
