/*
 * Holds a latitude and longitude as nullable Doubles and converts single points and lists to and
 * from JSON, writing longitude under long while accepting either long or lon on input.
 */
package com.talsanix.client.entities;

import com.talsanix.client.PlacerLogger;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacerLocation {
	/**
	 * Elements that are not JSON objects are logged and skipped, so the list can be shorter than
	 * the array. A null array gives null, and an empty array gives an empty list.
	 */
	public static List<PlacerLocation> convertFromJSONArray(
			JSONArray jArray) {
		if(jArray == null)
			return null;

		List<PlacerLocation> locations = new LinkedList<PlacerLocation>();
		for(int i = 0 ; i < jArray.length(); i++){
			try {
				JSONObject jObj = jArray.getJSONObject(i);
				locations.add(new PlacerLocation(jObj));
			} catch (Exception e) {
				PlacerLogger.e("PlacerLocation: convertFromStatesJSONArray: exception - "+e.getMessage());
				PlacerLogger.e("PlacerLocation: convertFromStatesJSONArray: exception caused by jArray - "+jArray);
			}
		}
		return locations;
	}

	/**
	 * An item that fails is logged and left out; a null list gives null.
	 */
	public static JSONArray convertToJSONArray(List<PlacerLocation> dataSet) {
		if(dataSet == null)
			return null;

		JSONArray jArray = new JSONArray();

		for(PlacerLocation item : dataSet){
			try {
				jArray.put(item.getJSONObj());
			} catch (Exception e) {
				PlacerLogger.e("PlacerLocation: convertToJSONArray: exception - "+e.getMessage());
				PlacerLogger.e("PlacerLocation: convertToJSONArray: exception caused by item - "+item);
			}
		}
		return jArray;
	}
	public Double lat = null;
	public Double lon = null;

	public PlacerLocation() {
		this.lat = null;
		this.lon = null;
	}
	public PlacerLocation(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}
	/**
	 * A null object leaves both coordinates null. Otherwise lat is always set, to NaN when its key
	 * is absent; long takes precedence over lon, and lon stays null when neither key exists.
	 */
	public PlacerLocation(JSONObject jObj) {
		if(jObj == null)
			return;

		this.lat =jObj.optDouble("lat");
		
		if(jObj.has("long")){
			this.lon = jObj.optDouble("long");
		}else if(jObj.has("lon")){
			this.lon = jObj.optDouble("lon");
		}
	}
	public JSONObject getJSONObj() throws JSONException {
		JSONObject jObj = new JSONObject();
		// putOpt leaves out a null coordinate.
		jObj.putOpt("lat", lat);
		jObj.putOpt("long", lon);
		return jObj;
	}
}
