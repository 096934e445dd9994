/*
 * Gathers the device registration fields and serializes them as the JSON body of a user-create
 * call.
 */
package com.talsanix.client.comm;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserRequest {
String type = "device" ;
String os_type = "Android" ;
String app_key ;
String udid ;
JSONObject device_info ;

public CreateUserRequest(String udid, String app_key, JSONObject device_info ) {
	this.udid = udid ;
	this.app_key = app_key;
	this.device_info = device_info ;
}

/**
 * putOpt skips any entry whose value is null, so a missing udid, app key or device info simply
 * leaves that key out of the body.
 */
public JSONObject toJSON() {
	JSONObject json=null;
	try {
		json = new JSONObject();
		json.putOpt("type", this.type );
		json.putOpt("app_key", this.app_key );
		json.putOpt("os_type", this.os_type );
		json.putOpt("udid", this.udid );
		json.putOpt("device_info", this.device_info );
	}catch ( JSONException je ) {
		json = new JSONObject();
	}
	
	return json ;
}

}
