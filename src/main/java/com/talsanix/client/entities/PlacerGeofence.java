/*
 * Describes a circular geofence: it extends PLGeofenceCircle with a major id (placer_id), a minor
 * id, a name, a customer id, an optional enclosing circle, a count of enclosed geofences, a notify
 * flag and a transition type. fromJson and getJSONObj read and write the same keys. The major and
 * minor ids can also be packed into a small JSON string with keys maj and min, which the two
 * extract methods parse back. equals and hashCode rest on placer_id alone, which the constructor
 * and setMajorId keep non-null.
 */
package com.talsanix.client.entities;

import com.talsanix.client.PlacerLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacerGeofence extends PLGeofenceCircle {
    
    
    private String customer_id=null;
	private String name=null;	// geofence name
	private String placer_id=null;	// geofence id in the database (major id)
	private int minorId=0;	// minor id
	/**
	 * Package-visible, unlike the other fields. Null means there is no enclosing circle, and
	 * getJSONObj then omits it.
	 */
	PLGeofenceCircle enclosingGeofence = null;
	int numOfEnclosedGFs=1;
	private Boolean notify_client = false;
	private int transitionType;

	public final static String MAJOR_ID_KEY = "maj";
	public final static String MINOR_ID_KEY = "min";

	/**
	 * The base circle is built before the id check, so a null or empty placer_id throws only after
	 * super has run. fromJson swallows this exception and returns null.
	 */
	public PlacerGeofence(int minorId, String name, String customer_id, String placer_id,
             PlacerLocation plLoc, double radius_meters, PLGeofenceCircle enclosingGeofence,
             int numOfEnclosedGFs, Boolean notify_client, int transitionType)
	throws Exception {
		super(plLoc, radius_meters);

		if (placer_id==null || placer_id.isEmpty()) {
			PlacerLogger.e("PlacerGeofence: placer_id is null");
			throw new Exception("placer_id is null");
		}
		this.minorId=minorId;
		this.name=name;
		this.customer_id = customer_id;
		this.placer_id=placer_id;	// major id
		this.enclosingGeofence = enclosingGeofence;
		this.numOfEnclosedGFs = numOfEnclosedGFs;
		this.notify_client = notify_client;
		this.transitionType = transitionType;
	}

    /**
     * Copies through the getters, so the copy shares pg's enclosing geofence object, and a null
     * name becomes "" because getName substitutes it.
     */
    public PlacerGeofence(PlacerGeofence pg) throws Exception{
        this(pg.getMinorId(), pg.getName(), pg.getCustomer_id(), pg.getPlacer_id(),
                pg.getLoc(), pg.getRadius(), pg.getEnclosingGeofence(),
                pg.getNumOfEnclosedGFs(), pg.shouldNotifyClient(), pg.getTransitionType());
    }


    /**
     * Parses a string made by getMajorMinorId. Example: {"maj":"p1","min":2} gives "p1". A string
     * without maj gives "", and null or text that is not a JSON object gives null after logging.
     */
    public static String extractMajorIdFromJSON(String placerGeofenceId){
		String majorId = null;
		if(placerGeofenceId != null) {
			try{
				majorId = new JSONObject(placerGeofenceId).optString(MAJOR_ID_KEY);
			}catch (Exception e){
				PlacerLogger.e("PlacerGeofence: extractMajorIdFromJSON: Exception: "+e);
			}
		} else {
			PlacerLogger.e("PlacerGeofence: extractMajorIdFromJSON: requestId is null");
		}

		return majorId;
	}

    /**
     * Uses the same format: {"maj":"p1","min":2} gives 2. -1 marks a missing min, unparsable text
     * or a null argument.
     */
    public static int extractMinorIdFromJSON(String placerGeofenceId){
        int minorId = -1;
        if(placerGeofenceId != null) {
            try{
                minorId = new JSONObject(placerGeofenceId).optInt(MINOR_ID_KEY, -1);
            }catch (Exception e){
                PlacerLogger.e("PlacerGeofence: extractMajorIdFromJSON: Exception: "+e);
            }
        } else {
            PlacerLogger.e("PlacerGeofence: extractMajorIdFromJSON: requestId is null");
        }

        return minorId;
    }

	// fromJson
	public static PlacerGeofence fromJson(JSONObject jsonObject) {
		if (jsonObject == null) {
			PlacerLogger.e("PlacerGeofence: fromJson: jsonObject is null");
			return null;
		}

		int jMinorId = jsonObject.optInt("minor_id");
		String jCustomerId = jsonObject.optString("customer_id");
		String jName = jsonObject.optString("name");
		String jPlacerId = jsonObject.optString("placer_id");
		PlacerLocation jLoc = new PlacerLocation(jsonObject.optJSONObject("loc"));
		Double jRadius = jsonObject.optDouble("radius");
		boolean notify_client = jsonObject.optBoolean("notify_client", false);
		PLGeofenceCircle jGF = PLGeofenceCircle.fromJson(jsonObject.optJSONObject("enclosingGeofence"));
		int numOfEnclosedGFs = jsonObject.optInt("num_of_enclosed_geofences",1);
		int transitionType = jsonObject.optInt("transition_type", 3);
		PlacerGeofence newPg=null;
		try {
			newPg = new PlacerGeofence(jMinorId, jName, jCustomerId, jPlacerId, jLoc, jRadius, jGF, numOfEnclosedGFs, notify_client, transitionType);
		}catch (Exception e){
		}
		return newPg;
	}

	/**
	 * Builds the object that getMajorMinorId turns into a string and that the extract methods
	 * parse back.
	 */
	public static JSONObject generateMajorMinorId(String placerId, final int minorId){
		JSONObject majorMinorPair = new JSONObject();
		try {
			majorMinorPair.put(MAJOR_ID_KEY, placerId);
			majorMinorPair.put(MINOR_ID_KEY, minorId);
		} catch (JSONException e) {
		}

		return majorMinorPair;
	}
	@Override
	public boolean equals(Object other) {
	    // a null object is never equal to something else
		if (other == null)
			return false;

		// if other is not of geofenceClass, return false
		if (!(other instanceof PlacerGeofence))
			return false;

		// Minor id, location and radius are ignored, so geofences that share a placer_id are equal
		// and collapse to one entry in hash-based sets.
		return this.getPlacer_id().equals(((PlacerGeofence) other).getPlacer_id());
	}

	/** Agrees with equals: placer_id alone. */
	@Override
	public int hashCode() {
		return getPlacer_id().hashCode();
	}

    public String getCustomer_id() {
        return customer_id;
    }

    public PLGeofenceCircle getEnclosingGeofence() {
		return enclosingGeofence;
	}

	@Override
	public JSONObject getJSONObj() throws JSONException {
		JSONObject jGF = new JSONObject();
		jGF.putOpt("minor_id", minorId);
		jGF.putOpt("name", name);
        jGF.putOpt("customer_id", customer_id);
		jGF.put("placer_id", placer_id);
		jGF.put("loc", getLoc().getJSONObj());
		jGF.put("radius", getRadius());
		jGF.putOpt("notify_client", notify_client);

		jGF.putOpt("num_of_enclosed_geofences", numOfEnclosedGFs);
		jGF.putOpt("transition_type", transitionType);

		if (enclosingGeofence != null) {
			jGF.put("enclosingGeofence", enclosingGeofence.getJSONObj());
		}

		return jGF;
	}
	
	/**
	 * Returns the same value as getPlacer_id, under the major-id name used in the packed id
	 * string.
	 */
	public String getMajorId(){
		return this.placer_id;
	}
	
	public String getMajorMinorId(){
		return generateMajorMinorId(placer_id, minorId).toString();
	}
	
	public int getMinorId(){
		return minorId;
	}

	/**
	 * Never returns null: "" replaces a missing name.
	 */
	public String getName(){
		return (name != null)? name : "";
	}

	public int getNumOfEnclosedGFs() {
		return numOfEnclosedGFs;
	}

	public String getPlacer_id() {
		return placer_id;
	}

	public int getTransitionType() {
		return transitionType;
	}

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    /**
     * Ignores null so that placer_id stays non-null for equals and hashCode; an empty string is
     * still accepted. Changing the id while the geofence is in a hash-based collection changes its
     * hash code.
     */
    public void setMajorId(String majorId) {
		if(majorId == null)
			return;

		this.placer_id = majorId;
	}

	public void setMinorId(int minorId) {
		this.minorId = minorId;
	}


	public void setName(String name){
		this.name = name;
	}

	public void setTransitionType(int transitionType) {
		this.transitionType = transitionType;
	}

	public Boolean shouldNotifyClient(){
		return notify_client;
	}
}
