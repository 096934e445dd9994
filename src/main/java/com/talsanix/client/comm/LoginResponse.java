/*
 * Holds a login access token, taken either directly from a string or from the "data" object of a
 * server reply.
 */
package com.talsanix.client.comm;

import org.json.JSONObject;

public class LoginResponse {

public LoginResponse( String accessToken ) {
	this.data = new InternalData() ;
	this.data.access_token = accessToken ;
}

public String getAccessToken() { return this.data.access_token ; }

// constructor with json parameters
public LoginResponse( JSONObject js ) {
	// A null reply or one lacking "data" leaves data null. A "data" object without access_token
	// yields an empty-string token.
	if ( js == null )
		return ;
	
	JSONObject jsonData = js.optJSONObject( "data" ) ;
	if ( jsonData == null )
		return ;
	
	this.data = new InternalData() ;
	this.data.access_token = jsonData.optString( "access_token" ) ;
}

// members
public static class InternalData {
	public String access_token ;
}

// members
public InternalData data ;
	
}
