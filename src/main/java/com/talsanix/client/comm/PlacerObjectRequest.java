/*
 * Wraps each REST call in a Volley JSON request. The constructor chooses its tag, priority, retry
 * policy and caching from the URL prefix. Static credentials (access token, app key, device id)
 * are set through the static setters and added as headers to each request in getHeaders; without a
 * token, only URLs containing "users" can be sent. getBody gzip-packs the request body, and
 * parseNetworkResponse decodes replies into JSONObject. The BackgroundCallbacks constructor hands
 * each result to a one-shot background thread, and constructURL builds query strings for GET calls
 * such as those in BlockingRequest.
 */
package com.talsanix.client.comm;

import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.talsanix.support.JsonStreamer;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlatformUtils;
import com.talsanix.client.StringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacerObjectRequest extends JsonObjectRequest {

    /**
     * These are cancellation groups for NetworkRequestQueueContainer; for example, BlockingRequest
     * drops pending UI_GET_DATA fetches before sending its own. The constructor gives each request
     * exactly one of them.
     */
    public static enum COMM_TAG { CREATE, USER_MGMT, MONITOR, UI_GET_DATA, UI_SET_DATA } ;

    private Priority mPriority = Priority.LOW;

    private final JSONObject mJsonObject;
    /**
     * Shared by all instances, so each request gets a distinct, increasing number. Paired with a
     * random UUID, it lets the request, body and response log lines be matched.
     */
    private static final AtomicInteger ID_GENERATOR = new AtomicInteger();

    private int mRequestId;
    private String mRequestUuid;

    /**
     * Static state shared by every request and read in getHeaders when the request is sent.
     * hasAccessToken lets BlockingRequest wait for a login before sending.
     */
    private static String ACCESS_TOKEN = null ;
    private static String APPKEY ;
    private static String UDID ;

    public PlacerObjectRequest(int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener, com.android.volley.Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);

        // Kept for getBody, which sends this object gzip-packed instead of the plain string body
        // the superclass would produce.
        mJsonObject = jsonRequest;

        // tag, priority, caching and retry policy depend on the endpoint
        //  - second parameter in the retry policy - specify the number of retries
        //    for the request - zero means disable retries.
        if ( url.startsWith( Endpoints.USER_CREATE ) ) {
            // user create - immediate priority
            _setRetryPolicy( 30000, 3, (float) 2.0 );
            // The prefix checks run in order and the first match wins. A URL built with a base URL
            // that Endpoints.Init later replaced matches none of the first four branches and
            // becomes UI_SET_DATA.
            setTag( COMM_TAG.CREATE );
            mPriority = Priority.IMMEDIATE;
            setShouldCache( false );
        }
        else if ( url.startsWith( Endpoints.USER_LOGIN ) ) {
            // user login -> this POST needs to be prioritized to re-login fast
            _setRetryPolicy( 30000, 3, (float) 3.0 );
            // Volley adds timeout×multiplier to the timeout on each retry. Here that gives 30000,
            // 120000, 480000 and 1920000 ms over up to four attempts.
            setTag( COMM_TAG.USER_MGMT );
            mPriority = Priority.HIGH;
            setShouldCache( false );
        }
        else if (url.startsWith(Endpoints.MONITOR_REPORT)) {
            // monitor report - low priority, not cached
            setTag( COMM_TAG.MONITOR );
            mPriority = Priority.LOW;
            // With multiplier 1, the single retry waits 60000 ms after the first 30000 ms attempt.
            _setRetryPolicy( 30000, 1, (float) 1.0 );               // single retry
            setShouldCache( false );
        }
        else if (method == Method.GET && (url.startsWith(Endpoints.PLACES_GET) || url.startsWith(Endpoints.EVENTS_GET)) ) {
            // GET only: a place update URL starts with PLACES_GET too, and is UI_SET_DATA
            setTag( COMM_TAG.UI_GET_DATA );
            // The GET check keeps place-update POSTs out of this branch. These responses are
            // cached by HTTP cache headers, and this tag is the one BlockingRequest cancels.
            mPriority = Priority.NORMAL;
            _setRetryPolicy( 60000, 1, (float) 1.0 );                // single retry
            setShouldCache( true );
        } else {
            // Everything else lands here, including place updates, the geofence check and the
            // beacon and geofence fetches.
            setTag( COMM_TAG.UI_SET_DATA );
            mPriority = Priority.NORMAL;
            _setRetryPolicy( 60000, 3, (float) 3.0 );
            setShouldCache( false );
        }

        // log the request
        mRequestId = ID_GENERATOR.incrementAndGet();
        // The same id pair reappears in the getBody and parseNetworkResponse logs.
        mRequestUuid = UUID.randomUUID().toString() ;
        PlacerLogger.d("Request (" + mRequestId + " / " + mRequestUuid + "): " + url);
    }


    /**
     * Adapts Volley's listener pair to BackgroundCallbacks. Each outcome is re-posted from the
     * delivery thread to a freshly created background handler, so callback work does not hold up
     * delivery of other responses.
     */
    public PlacerObjectRequest(int method, String url, JSONObject jsonRequest, final BackgroundCallbacks bgCallbacks) {
        this(method, url, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse( final JSONObject response ) {

                PlacerLogger.d("PlacerObjectRequest: Response.Listener: onResponse: response.length - " + response.length() );

                // A new handler, with its own thread, is created per response. The runnable ends
                // that thread once the callback returns.
                PlatformUtils.createBgHandler( "placer-bg-net-success" ).post(new Runnable() {
                    @Override
                    public void run() {

                        PlacerLogger.d("PlacerObjectRequest: Response.Listener: onResponse: new thread" );

                        bgCallbacks.onSuccess(response);
                        // Quitting ends the one-shot thread. The guard avoids quitting the main
                        // looper if the handler happens to run there, because Android refuses to
                        // quit the main looper.
                        if ( Looper.myLooper() != null && Looper.getMainLooper() != Looper.myLooper() ) {
                            Looper.myLooper().quit();
                        }
                    }
                });

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( final VolleyError error ) {

                PlacerLogger.d("PlacerObjectRequest: Response.ErrorListener: onErrorResponse: error - " + error );

                PlatformUtils.createBgHandler( "placer-bg-net-onerr" ).post(new Runnable() {
                    @Override
                    public void run() {

                        PlacerLogger.d("PlacerObjectRequest: Response.ErrorListener: onErrorResponse: new thread, fError - " + error );

                        bgCallbacks.onError(error);
                        if ( Looper.myLooper() != null && Looper.getMainLooper() != Looper.myLooper() ) {
                            Looper.myLooper().quit();
                        }
                    }
                });

            }
        });
    }

    /**
     * Volley's DefaultRetryPolicy takes the initial timeout in milliseconds, the maximum number of
     * retries and the backoff multiplier applied per retry.
     */
    private void _setRetryPolicy( int timeoutInMillis, int numRetries, float backOffMultiplier ) {
        setRetryPolicy(
                new DefaultRetryPolicy(
                        timeoutInMillis,
                        numRetries,
                        backOffMultiplier
                )
        );
    }

    private static byte[] compress(JSONObject jsonObject) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(baos);
        GZIPOutputStream gzOut = new GZIPOutputStream(bos);
        JsonStreamer.streamJson(gzOut, jsonObject);

        final byte[] data = baos.toByteArray();

        baos.close();

        return data;
    }

    /**
     * For example, base "/2/places" with map {q: "a b"} gives "/2/places?q=a+b&". Parameter order
     * follows the map's iteration order, and a null or empty map returns the base unchanged. If
     * encoding throws, the key is still written with an empty value.
     */
    public static String constructURL( String baseUrl, Map<String,String> hm ) {

        StringBuilder sb_url = new StringBuilder( baseUrl ) ;
        if ( hm != null && hm.size() > 0 ) {

            // construct the params by populating the map
            sb_url.append( "?" ) ;

            // traverse the hashmap and add it to the url
            for ( Map.Entry<String, String> entry : hm.entrySet() ) {
                String key = entry.getKey() ;
                sb_url.append( key ).append("=") ;
                try {
                    sb_url.append(URLEncoder.encode( entry.getValue(), "UTF-8")) ;
                } catch (UnsupportedEncodingException ue) {
                    PlacerLogger.e("PlacerObjectRequest: constructURL: exception - " + ue.getMessage() + ", value - " + entry.getValue());
                }
                sb_url.append("&");
            }
        }

        return sb_url.toString() ;
    }

    /**
     * Blank values passed to setAccessToken are ignored, so the last good token stays in use.
     */
    public static boolean hasAccessToken() { return !TextUtils.isEmpty( ACCESS_TOKEN ) ; }
    public static void setAccessToken( String val ) {
        if ( !StringUtils.isBlank(val) ) {
            PlacerLogger.d("PlacerObjectRequest: setAccessToken: access token set");
            ACCESS_TOKEN = val;
        } else {
            PlacerLogger.d("PlacerObjectRequest: setAccessToken: ACCESS_TOKEN is null or empty !!! " );
        }
    }

    /**
     * Null becomes "", which getHeaders then leaves out of the headers.
     */
    public static void setAppkey( String val ) {
        APPKEY = (val == null) ? "" : val;
    }

    public static void setUdid( String val ) {
        UDID = (val == null) ? "" : val;
    }

    // body is always sent gzip compressed
    @Override public String getBodyContentType() { return "application/json-gzip"; }

    private boolean shouldUseGZip() {

        if (mJsonObject == null) {
            return false;
        }

        final boolean isMonitor = getUrl().startsWith(Endpoints.MONITOR_REPORT);
        if (!isMonitor) {
            return false;
        }

        return mJsonObject.toString().length() > 200;
    }

    /**
     * GET calls such as BlockingRequest's pass a null object and so send no body. Otherwise the
     * body is logged when logging is on and then gzip-packed; if that throws IOException, null is
     * returned.
     */
    @Override public byte[] getBody() {
        if (mJsonObject == null) {
            return null;
        }

        if ( PlacerLogger.isOn() ) {
            PlacerLogger.d("Request (" + mRequestId + " / " + mRequestUuid + ", url= " + getUrl() +"): " + mJsonObject.toString());
        }

        byte[] result = null;
        try {
            result = compress(mJsonObject);
        } catch (IOException e) {
            PlacerLogger.e("PlacerObjectRequest: getBody: exception - " + e.getMessage());
        }

        return result;
    }

    /**
     * Throwing AuthFailureError makes Volley fail the request through its error listener without
     * sending it. URLs containing "users" (create, login, geofence check) are exempt from the
     * token check.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map headers = new HashMap();

        // The hosting app's bundle id and version, joined with "/" after a leading space.
        String appInfo = " " + PlatformUtils.getHostingAppBundleId() + "/" +  PlatformUtils.getHostingAppVersion() ;

        // user agent
        headers.put( "User-Agent", System.getProperties().getProperty("http.agent") + " PlacerAndroidSDK/4.0.1.0" ) ;

        headers.put("Accept", "application/json");

        if ( TextUtils.isEmpty( ACCESS_TOKEN ) && !getUrl().contains("users") ) {
            throw new AuthFailureError( "AuthFailureError - access token is empty/null" ) ;
        }

        headers.put( "access_token", ACCESS_TOKEN ) ;

        if ( ! TextUtils.isEmpty( appInfo ) ) {
            headers.put( "P-APPINFO", appInfo ) ;
        }
        if ( ! TextUtils.isEmpty( APPKEY ) ) {
            headers.put( "P-APPKEY", APPKEY ) ;
        }
        if ( ! TextUtils.isEmpty( UDID ) ) {
            headers.put( "P-UDID", UDID ) ;
        }

        // no keep-alive for monitor reports
        if ( !getUrl().startsWith( Endpoints.MONITOR_REPORT) ) {
            headers.put("Connection", "Keep-Alive");
        }

        return headers ;
    }

    /**
     * With the single network dispatcher, this value decides which waiting request is sent next:
     * IMMEDIATE (create), then HIGH (login), then NORMAL, then LOW (monitor).
     */
    @Override public Priority getPriority() {
        return mPriority;
    }


    /**
     * The reply is decoded with the charset from its headers, falling back to the protocol
     * charset, then parsed as a JSON object. Cache headers are attached so cached UI_GET_DATA
     * responses can be served from disk. An undecodable or non-object reply reaches the error
     * listener as a ParseError.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        JSONObject respObj;

        try {

            String jsonString = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

            PlacerLogger.d( "Response ( " + mRequestId + " / " + mRequestUuid + "): " + "code - " + response.statusCode + ", data - " + jsonString );

            respObj = new JSONObject( jsonString );

            return Response.success(
                    respObj,
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error( new ParseError(e) );
        } catch (JSONException je) {
            return Response.error( new ParseError(je) );
        }
    }
}
