/*
 * Holds the server error codes the client reacts to and the full URL of each REST endpoint, formed
 * as a base URL plus a fixed path. The URLs start from PlacerConstants.ACTIVE_SERVER when the
 * class loads. Init swaps in a base URL saved in PersistentData and rebuilds each public URL.
 * Callers read the public static fields directly, and PlacerObjectRequest classifies requests by
 * prefix-matching against them, so Init should run before any URL is built.
 */
package com.talsanix.client.comm;

import android.content.Context;

import com.talsanix.client.PersistentData;
import com.talsanix.client.PlacerConstants;

public class Endpoints {

	// error codes from server - used to determine proper handling
	public static final int SRV_ERR_CODE_APP_DISABLED = 6001 ;
	/**
	 * BlockingRequest treats 1002 and 1004 as a lost session: it logs in again through
	 * LoginScheduler and retries the call.
	 */
	public static final int SRV_ERR_CODE_USER_NOT_LOGGED_IN = 1002 ;
	public static final int SRV_ERR_CODE_INVALID_PRIVATE_KEY = 1003 ;
	public static final int SRV_ERR_CODE_MISSING_ACCESS_TOKEN = 1004 ;
	public static final int SRV_ERR_CODE_APP_NOT_EXISTS = 3003 ;
	public static final int SRV_ERR_CODE_USER_ALREADY_EXISTS = 1006 ;
	public static final int SRV_ERR_CODE_USER_NOT_EXISTS = 3002 ;

	// private
	private static final String GRAPH_API_USERS_CREATE = "/2/users/create" ;
	/**
	 * Paths are appended to BASE_URL by plain concatenation, so each path supplies its own leading
	 * slash.
	 */
	private static final String GRAPH_API_USERS_LOGIN = "/2/users/login" ;
	private static final String GRAPH_API_USERS_UPDATE = "/2/users/update" ;
	private static final String GRAPH_API_MONITOR_REPORT = "/2/monitor/report" ;
	private static final String GRAPH_API_PLACES_GET = "/2/places" ;
	private static final String GRAPH_API_PLACE_UPDATE = "/2/places/%s/update" ;
	private static final String GRAPH_API_EVENTS_GET = "/2/events" ;
	private static final String GRAPH_API_GEOFENCE_CHECK = "/2/users/geofences/check" ;
	private static final String GRAPH_API_BEACONS_FETCH = "/2/sdk/beacons_monitor" ;
	private static final String GRAPH_API_GEOFENCES_FETCH = "/2/sdk/geofences/get" ;
	/**
	 * This keeps a %s slot, so GET_ALT_VENUES must be passed through String.format with a place id
	 * before use.
	 */
	private static final String ALTERNATIVE_VENUES_BY_PLACE_ID = "/2/sdk/places/%s/venues" ;

	// base url
	private static String BASE_URL = PlacerConstants.ACTIVE_SERVER ;
	
	// public
	public static String USER_CREATE = BASE_URL + GRAPH_API_USERS_CREATE ;
	public static String USER_LOGIN = BASE_URL + GRAPH_API_USERS_LOGIN ;
	public static String MONITOR_REPORT = BASE_URL + GRAPH_API_MONITOR_REPORT ;
	public static String PLACES_GET = BASE_URL + GRAPH_API_PLACES_GET ;
	public static String EVENTS_GET = BASE_URL + GRAPH_API_EVENTS_GET ;
	public static String GEOFENCE_CHECK = BASE_URL + GRAPH_API_GEOFENCE_CHECK ;
	public static String GET_BEACONS = BASE_URL + GRAPH_API_BEACONS_FETCH ;
	public static String GET_GEOFENCES = BASE_URL + GRAPH_API_GEOFENCES_FETCH ;
	public static String GET_ALT_VENUES = BASE_URL + ALTERNATIVE_VENUES_BY_PLACE_ID ;
	
	private static String PLACES_UPDATE_TEMPLATE = BASE_URL + GRAPH_API_PLACE_UPDATE ;

	/**
	 * For example, placeId "77" gives BASE_URL + "/2/places/77/update". That URL also starts with
	 * PLACES_GET, and PlacerObjectRequest tells the two apart by HTTP method.
	 */
	public static String PLACES_UPDATE( String placeId ) {
		return String.format( PLACES_UPDATE_TEMPLATE, placeId ) ;
	}
	
	// init
	public static void Init( Context ctx ) {

		String newBaseUrl = PersistentData.getApiServerBaseUrl( ctx ) ;
		// A null saved value, or one equal to the current base, leaves every URL as it is.
		if ( ( newBaseUrl == null ) || ( BASE_URL.equals( newBaseUrl ) ) )
			return ;

		// update base url
		BASE_URL = newBaseUrl ;
		
		// yep it is different
		USER_CREATE = BASE_URL + GRAPH_API_USERS_CREATE ;
		// Each derived URL is rebuilt here. A new endpoint field must be added to this list too,
		// or it keeps pointing at the old base.
		USER_LOGIN = BASE_URL + GRAPH_API_USERS_LOGIN ;
		MONITOR_REPORT = BASE_URL + GRAPH_API_MONITOR_REPORT ;
		PLACES_UPDATE_TEMPLATE = BASE_URL + GRAPH_API_PLACE_UPDATE ;
		PLACES_GET = BASE_URL + GRAPH_API_PLACES_GET ;
		EVENTS_GET = BASE_URL + GRAPH_API_EVENTS_GET ;
		GEOFENCE_CHECK = BASE_URL + GRAPH_API_GEOFENCE_CHECK ;
		GET_ALT_VENUES = BASE_URL + ALTERNATIVE_VENUES_BY_PLACE_ID ;
		GET_BEACONS = BASE_URL + GRAPH_API_BEACONS_FETCH ;
		GET_GEOFENCES = BASE_URL + GRAPH_API_GEOFENCES_FETCH ;

	}
	
}
