package com.talsanix.client.comm;

import org.json.JSONObject;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class ServerError {
    public ServerError(JSONObject json) { }
    public int getErrorCode() { return 0; }
}
