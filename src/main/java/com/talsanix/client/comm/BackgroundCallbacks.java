/*
 * Receives a network request's outcome: the parsed JSON on success, or the Volley error.
 */
package com.talsanix.client.comm;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface BackgroundCallbacks {
    public void onSuccess(JSONObject result);
    public void onError(VolleyError error);
}
