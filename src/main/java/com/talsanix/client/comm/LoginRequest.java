/*
 * Gathers the app key, user id and private key and serializes them as the JSON body of a device
 * login call.
 */
package com.talsanix.client.comm;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest {

String type = "device" ;
String app_key ;
String id ;
String private_key ;

public LoginRequest( String app_key, String id, String private_key ) {
	this.id = id ;
	this.app_key = app_key;
	this.private_key = private_key ;
}

/**
 * putOpt leaves out any null field. An org.json failure yields an empty object rather than a
 * partial one.
 */
public JSONObject toJSON() {
	JSONObject json=null;
	try {
		json = new JSONObject();
		json.putOpt("id", this.id );
		json.putOpt("app_key", this.app_key );
		json.putOpt("type", this.type );
		json.putOpt( "private_key", this.private_key ) ;
	}catch ( JSONException je ) {
		json = new JSONObject();
	}
	
	return json ;
}

}
