package io.placer.timeline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.talsanix.client.PersistentData;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlacerReceiver;
import com.talsanix.client.comm.BlockingRequest;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.EventsResponse;
import com.talsanix.client.comm.NetworkRequestQueueContainer;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.comm.PlacesResponse;
import com.talsanix.client.comm.VenuesResponse;
import com.talsanix.client.entities.Event;
import com.talsanix.client.entities.Place;
import com.talsanix.client.entities.VenueInfo;
import com.talsanix.core.Placer;
import com.talsanix.library.tray.core.ItemNotFoundException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Placer Timeline API class
 */
public final class Timeline {

    /**
     * Sent as the "limit" parameter by getPlaces and getEventsForPlace. Nothing here asks for
     * results past this count.
     */
    public static final int DEFAULT_LIMIT_COUNT_FOR_REMOTE_API = 999;

    /**
     * An action intent to end Placer SDK interactive mode
     */
    public static final String INTENT_ACTION_STOP_INTERACTIVE_MODE = "com.talsanix.action.STOP_INTERACTIVE";

    /**
     * An action intent to invoke Placer SDK interactive mode
     */
    public static final String INTENT_ACTION_START_INTERACTIVE_MODE = "com.talsanix.action.START_INTERACTIVE";

    /**
     * updates the Place JSON data to match the incoming Place{@link Place} argument
     *
     * @param appContext a non-null application context
     * @param place      the edited place Json Mutable (can be {@code null})
     * @return true if the value was set
     */
    public static boolean sendPlaceUpdate(Context appContext, Place place) {

        // Stays false on every early return. It becomes true only after the request has been built
        // and queued without an exception.
        boolean isSuccess = false;

        if (appContext == null) {
            PlacerLogger.errorWithLogcat("ERROR - Placer.sendPlaceUpdate(Place) - must be called after activation");
            return isSuccess;
        }

        if (place == null) {
            PlacerLogger.errorWithLogcat("Placer: sendPlaceUpdate: argument is null");
            return isSuccess; // false,  argument can't be empty
        }

        try {
            // Besides checking, this installs the stored token on PlacerObjectRequest, so it must
            // run before any request object is created.
            boolean isActive = verifyAccessToken(appContext);

            if (!isActive) {
                PlacerLogger.errorWithLogcat("Placer: sendPlaceUpdate: remote user is still pending. please try again later");
                return isSuccess;
            }

            String request = Endpoints.PLACES_UPDATE(place.getId());
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            PlacerObjectRequest placerRequest = new PlacerObjectRequest(
                    Request.Method.POST,
                    request,
                    place.toJSON(),
                    future, future);
            NetworkRequestQueueContainer.add(placerRequest);

            isSuccess = true;

        } catch (Exception mustNotHappen) {
            PlacerLogger.e((VolleyError) mustNotHappen.getCause());
            PlacerLogger.e(mustNotHappen);
        }

        return isSuccess;
    }

    /**
     * a method returning places in the timerange, as defined by given from and to parameters.
     *
     * @param appContext the app context
     * @param startDate  the timerange start
     * @param endDate    the timerange end
     * @return a list of {@link Place} or {@code null} on error and logs the reason on logcat on errors.
     */
    public static List<Place> getPlaces(Context appContext,
                                        Date startDate,
                                        Date endDate) {

        // Null, not an empty list, is returned for a missing context, a missing token, an empty
        // response and any exception.
        List<Place> response = null;
        if (appContext == null) {
            PlacerLogger.errorWithLogcat("ERROR - Placer.getPlaces(Date, Date) - must be called after activation");
            return response;
        }

        try {
            boolean isActive = verifyAccessToken(appContext);

            if (!isActive) {
                PlacerLogger.errorWithLogcat("Placer: getPlaces: remote user is still pending. please try again later");
                return response;
            }

            Map<String, String> params = new HashMap<>();
            // from and to are added only for non-null dates. A null date leaves that side of the
            // range out of the query. Dates are sent at day precision, so the time of day is
            // dropped.
            createDateRangeParams(params, startDate, endDate);
            params.put("is_active", "true"); // only active places matter
            params.put("limit", Integer.toString(DEFAULT_LIMIT_COUNT_FOR_REMOTE_API)); // everything in the requested time-frame
            params.put("matcher", "true"); // Placer DB alignment
            BlockingRequest<PlacesResponse> request = new BlockingRequest<>();
            PlacesResponse placesResponse = request.performRequest(appContext,
                    Endpoints.PLACES_GET,
                    PlacesResponse.class,
                    params);

            if (placesResponse != null) {
                response = placesResponse.getData();
            } else {
                PlacerLogger.errorWithLogcat("Placer: getPlaces: response is empty");
            }

        } catch (Exception e) {
            // The exception is swallowed after its message is logged, so the caller only sees
            // null.
            PlacerLogger.errorWithLogcat("Placer: getPlaces: exception - " + e.getMessage());
        }

        return response;
    }

    /**
     * a method returning events in the timerange, as defined by given from and to parameters.
     *
     * @param appContext the app context
     * @param startDate  the timerange start
     * @param endDate    the timerange end
     * @return a list of {@link Event} or {@code null} on error and logs the reason on logcat on errors.
     */
    public static List<Event> getEvents(Context appContext, Date startDate, Date endDate) {
        if (appContext == null) {
            PlacerLogger.errorWithLogcat("ERROR - Placer.getEvents(Date, Date) - must be called after activation");
            return null;
        }
        // A null placeId adds no place_id filter, so events for all places are returned.
        return getEventsForPlace(appContext, null, startDate, endDate);
    }

    /**
     * a method returning events in the timerange, as defined by given from and to parameters.
     *
     * @param appContext the app context
     * @param placeId ID of a Place model, or {@code null} / empty for all places
     * @param startDate  the timerange start
     * @param endDate    the timerange end
     * @return a list of {@link Event} or {@code null} on error and logs the reason on logcat on errors.
     */
    public static List<Event> getEventsForPlace(Context appContext, String placeId,
                                                Date startDate, Date endDate) {

        List<Event> response = null;
        if (appContext == null) {
            PlacerLogger.errorWithLogcat("ERROR - Placer.getEventsForPlace(String, Date, Date) - must be called after activation");
            return response;
        }

        try {
            boolean isActive = verifyAccessToken(appContext);

            if (!isActive) {
                PlacerLogger.errorWithLogcat("Placer: getEventsForPlace: remote user is still pending. please try again later");
                return response;
            }

            Map<String, String> params = new HashMap<>();
            createDateRangeParams(params, startDate, endDate);
            params.put("matcher", "true"); // Placer DB alignment
            // Null and empty IDs are treated alike, and the filter is omitted for both.
            if (!TextUtils.isEmpty(placeId)) {
                params.put("place_id", placeId);
            }
            params.put("limit", Integer.toString(DEFAULT_LIMIT_COUNT_FOR_REMOTE_API)); // everything in the requested time-frame

            BlockingRequest<EventsResponse> request = new BlockingRequest<>();
            EventsResponse eventsResponse = request.performRequest(appContext,
                    Endpoints.EVENTS_GET,
                    EventsResponse.class,
                    params);

            if (eventsResponse != null) {
                response = eventsResponse.getData();
            } else {
                PlacerLogger.errorWithLogcat("Placer: getEventsForPlace: response is empty");
            }

        } catch (Exception e) {
            PlacerLogger.errorWithLogcat("Placer: getEventsForPlace: exception - " + e.getMessage());
        }

        return response;
    }

    /**
     * Returns a list of alternative venues for the given Place{@link Place} ID.
     *
     * @param appContext the app context
     * @param placeId    the Place{@link Place} ID
     * @return a list of venue items or {@code null} on error and logs the reason on logcat on errors.
     */
    public static List<VenueInfo> getAlternativeVenues(Context appContext, String placeId) {

        List<VenueInfo> resp = null;

        if (appContext == null) {
            PlacerLogger.errorWithLogcat("ERROR - Placer.getAlternativeVenues(String) - must be called after activation");
            return resp;
        }

        // Only null is rejected here. An empty ID passes and is formatted into the URL as is.
        if (placeId == null) {
            PlacerLogger.errorWithLogcat("Placer: getAlternativeVenues: Place ID is null");
            return resp;
        }

        try {
            boolean isActive = verifyAccessToken(appContext);

            if (!isActive) {
                PlacerLogger.errorWithLogcat("Placer: getAlternativeVenues: remote user is still pending. please try again later");
                return resp;
            }

            BlockingRequest<VenuesResponse> request = new BlockingRequest<>();
            Map<String, String> params = new HashMap<>();
            params.put("matcher", "true"); // Placer DB alignment
            // GET_ALT_VENUES is a format string, and placeId fills its placeholder.
            String requestUrl = String.format(Endpoints.GET_ALT_VENUES, placeId);

            VenuesResponse venuesResponse = request.performRequest(appContext,
                    requestUrl,
                    VenuesResponse.class,
                    params);

            if (venuesResponse != null) {
                resp = venuesResponse.getData();
            }
            else {
                PlacerLogger.errorWithLogcat("Placer: getAlternativeVenues: response is empty");
            }
        } catch (Exception e) {
            PlacerLogger.errorWithLogcat("Placer: getAlternativeVenues: exception - " + e.getMessage());
        }

        return resp;
    }

    /**
     * Change SDK to obtain realtime location monitors.
     *
     * @param appContext application context
     */
    public static void startInteractiveMode(Context appContext) {
        // make sure that SDK is fully activated, if not, condition will fail and Activation error will be printed
        boolean isActivated = Placer.isActive(appContext);
        // Starting requires an active SDK. Stopping has no such check, so a stop can always be
        // sent.
        if (!isActivated) {
            PlacerLogger.errorWithLogcat("Placer SDK must be activated before using startInteractiveMode.\n Please follow the instructions here https://sdk-docs.example/docs/android#step-2-add-app-key");
            return;
        }

        PlacerLogger.d("Placer: startInteractiveMode");

        if (appContext != null) {
            sendActionToReceiver(appContext, INTENT_ACTION_START_INTERACTIVE_MODE);
        } else {
            PlacerLogger.errorWithLogcat("Placer: startInteractiveMode: Please call Placer.activate() first");
        }
    }

    /**
     * End interactive mode.
     *
     * @param appContext application context
     */
    public static void stopInteractiveMode(Context appContext) {
        PlacerLogger.d("Placer: stopInteractiveMode");

        if (appContext != null) {
            sendActionToReceiver(appContext, INTENT_ACTION_STOP_INTERACTIVE_MODE);
        } else {
            PlacerLogger.errorWithLogcat("Placer: stopInteractiveMode: Please call Placer.activate() first");
        }
    }

    public static void setNotificationsReceiver(Context appContext, String receiverClassName) {
        // make sure that SDK is fully activated, if not, condition will fail and Activation error will be printed
        boolean isActivated = Placer.isActive(appContext);
        if (!isActivated) {
            PlacerLogger.errorWithLogcat("Placer SDK must be activated before using setNotificationsReceiver.\n Please follow the instructions here https://sdk-docs.example/docs/android#step-2-add-app-key");
            return;
        }
        PersistentData.putPref(appContext, PersistentData.PREF_NAME_NOTIFICATIONS_RECEIVER_CLASSNAME, receiverClassName);
    }

    /**
     * Failures are logged and never thrown to the caller.
     */
    private static void sendActionToReceiver(Context appContext, String action) {
        try {

            if (appContext == null) {
                PlacerLogger.e("Placer: sendActionToReceiver: appContext is null");
                return;
            }

            Intent intent = new Intent(appContext, PlacerReceiver.class);
            intent.setAction(action);
            intent.setPackage(appContext.getPackageName());

            appContext.sendBroadcast(intent);
        } catch (Exception e) {
            PlacerLogger.e("Placer: sendActionToReceiver: exception - " + e.getMessage());
        }
    }

    /**
     * Returns true only when a non-empty token is stored. That token is then set on
     * PlacerObjectRequest, and the endpoints on the stored server address, for the requests that
     * follow.
     */
    private static boolean verifyAccessToken(Context appContext) {
        boolean isTok = false;

        if (appContext == null) {
            PlacerLogger.e("Placer: verifyAccessToken: appContext is null");
            return false;
        }

        String accessToken = PersistentData.getAccessToken(appContext);
        if (TextUtils.isEmpty(accessToken)) {
            PlacerLogger.e("Placer: verifyAccessToken: accesstoken is null or empty");
            return isTok;
        }

        PlacerObjectRequest.setAccessToken(accessToken);
        Endpoints.Init(appContext);
        isTok = true;

        return isTok;
    }

    private static void createDateRangeParams(Map<String, String> params, Date from, Date to) {

        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps ASCII digits whatever the device locale. The device's default time zone
        // decides which day a Date falls on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        if (from != null) params.put("from", sdf.format(from));
        if (to != null) params.put("to", sdf.format(to));
    }

    /**
     * TrayData is read first. On a miss or an error the value comes from the "ServicePreferences"
     * SharedPreferences and is copied into TrayData. If neither store has the key, defaultVal
     * itself gets written into TrayData. Later calls then return that stored value even when they
     * pass a different default.
     */
    private static String getPrefString(Context context, String key, String defaultVal) {

        String ret = defaultVal;
        boolean isFound = false;

        PersistentData.TrayData trayData = PersistentData.TrayData.getInstance(context);

        if (trayData != null) {
            try {
                ret = trayData.getString(key);
                isFound = true;
            } catch (ItemNotFoundException ie) {
                ret = defaultVal;
            } catch (Exception e) {
                PlacerLogger.e("PersistentData: getPrefString: TrayData failed. key - " + key + ", error -  " + e);
                ret = defaultVal;
            }
        }

        if (!isFound) {

                // fall back to the shared preferences and migrate the value into TrayData
                SharedPreferences sharedPref =
                        context.getSharedPreferences("ServicePreferences", Context.MODE_MULTI_PROCESS);
                ret = sharedPref.getString(key, defaultVal);
                PlacerLogger.d("PersistentData: getPrefString: TrayData Missed key - " + key + " with ret value - " + ret);

                // Without TrayData the value is only read and never migrated.
                if (trayData != null) {
                    try {
                        trayData.put(key, ret);
                    } catch (Exception e) {
                        PlacerLogger.e("PersistentData: getPrefString: TrayData failed to persist the value. key - " + key + ", error - " + e);
                    }
                }

        }
        return ret;
    }
}
