/*
 * Stores one activity transition as a time, a transition type and an activity type, and converts
 * it to and from a JSON object with the keys time, transition_type and activity_type.
 */
package com.talsanix.client.entities;

import com.talsanix.client.PlacerLogger;

import org.json.JSONObject;

// This class holds all the information related to an activity transition event (i.e. WALKING START event)

public class PlacerActivityTransitionEvent {

	int activityType;
	int transitionType;
	long time;
	
	/**
	 * The argument order is time, transitionType, activityType, and deserialize follows it.
	 */
	public PlacerActivityTransitionEvent(long time,
			int transitionType, int activityType) {
		this.time = time;
		this.transitionType = transitionType;
		this.activityType = activityType; 
	}
	
	/**
	 * getLong and getInt throw on a missing or non-numeric key. Any such exception is logged and
	 * null is returned, the same result as for a null argument.
	 */
	public static PlacerActivityTransitionEvent deserialize(JSONObject jsonPlacerActivity) {
		if (jsonPlacerActivity == null) {
			return null;
		}
		PlacerActivityTransitionEvent ate = null; 
		try {
			// deserialize PlacerActivityTransitionEvent
			ate = new PlacerActivityTransitionEvent(jsonPlacerActivity.getLong("time"), jsonPlacerActivity.getInt("transition_type"),
					jsonPlacerActivity.getInt("activity_type"));
		} catch (Exception e) {
			PlacerLogger.e("PlacerActivityTransitionEvent: deserialize: exception ", e);
		}
		return ate;
	}
	
	/**
	 * jo is assigned only after all three puts succeed, so an exception leaves null rather than a
	 * partly filled object.
	 */
	public static JSONObject serialize(PlacerActivityTransitionEvent item) {
		if (item == null) {
			return null;
		}
		JSONObject jo = null;
		try {
			JSONObject built = new JSONObject();
			built.putOpt("time", item.getTime());
			built.putOpt("transition_type", item.getTransitionType());
			built.putOpt("activity_type", item.getActivityType());
			jo = built;
		} catch (Exception e) {
		}
		
		return jo;
	}
	
	public int getActivityType() {
		return activityType;
	}

	public long getTime() {
		return time;
	}

	public int getTransitionType() {
		return transitionType;
	}

	public void setActivityType(int activityType) {
			this.activityType = activityType;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setTransitionType(int transitionType) {
		this.transitionType = transitionType;
	}
}
