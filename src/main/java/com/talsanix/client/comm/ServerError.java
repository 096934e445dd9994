package com.talsanix.client.comm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error answered by the server with a non-2xx status, for example
 * {"result": "error", "error_code": 1002, "error": "user not logged in"}. The codes are the
 * SRV_ERR_CODE_* values of Endpoints.
 */
public class ServerError {

    private int error_code;
    private String error;

    /**
     * Throws JSONException when the body carries no error code, so callers treat it as a body
     * they could not parse.
     */
    public ServerError(JSONObject js) throws JSONException {
        this.error_code = js.getInt("error_code");
        this.error = js.optString("error", null);
    }

    public int getErrorCode() { return this.error_code; }

    @Override
    public String toString() {
        return "ServerError: error_code - " + this.error_code + ", error - " + this.error;
    }
}
