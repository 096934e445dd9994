/*
 * Parses the user-create reply, taking the private key and access token from its "data" object.
 */
package com.talsanix.client.comm;

import org.json.JSONObject;

public class CreateUserResponse {

// constructor with json parameters
public CreateUserResponse( JSONObject js ) {
	// A null reply or one without a "data" object leaves data null. Missing keys inside "data"
	// come back as empty strings from optString.
	if ( js == null )
		return ;
	
	JSONObject jsonData = js.optJSONObject( "data" ) ;
	if ( jsonData == null )
		return ;
	
	this.data = new InternalData() ;
	this.data.private_key = jsonData.optString( "private_key" ) ;
	this.data.access_token = jsonData.optString( "access_token" ) ;
}

public String getAccessToken() { return this.data.access_token ; }

public String getPrivateKey() { return this.data.private_key ; }

// members
public static class InternalData {
	public String private_key ;
	public String access_token ;
}

public InternalData data ;
}
