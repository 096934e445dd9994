package com.talsanix.client.comm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// base class for data responses from the backend
public abstract class DataResponseBase<T> {
    public String error = null ;
    public String result = null ;
    ArrayList<T> data ;

    DataResponseBase() {}

    /**
     * Builds one item of the data from its JSON object (java.util.function needs API 24).
     */
    interface ItemParser<T> {
        T parse(JSONObject json);
    }

    public ArrayList<T> getData() { return data ; }

    /**
     * Success is matched case-insensitively, so "success" and "SUCCESS" both count.
     */
    public boolean isResultSuccess() { return ( (this.result != null) && (this.result.equalsIgnoreCase("SUCCESS") ) ) ; }
    public String getError() { return this.error ; }
    /**
     * Any "error" key present, even an empty one, counts as an error.
     */
    public boolean isError() { return ( (this.error != null) ) ; }

    // load parameters that are in every response
    protected void loadResponseStatus( JSONObject js ) {
        if ( js == null )
            return ;

        // parse error
        this.error = js.optString( "error" , null) ;

        // parse result
        this.result = js.optString( "result" , null) ;
    }

    /**
     * Fills data from the response's "data" array. Without that array the data stays null;
     * elements that are not objects are skipped.
     */
    protected void loadData(JSONObject js, ItemParser<T> parser) {
        JSONArray jArray = (js == null) ? null : js.optJSONArray("data");
        if (jArray != null) {
            this.data = new ArrayList<>();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.optJSONObject(i);
                if (jObj != null) {
                    this.data.add(parser.parse(jObj));
                }
            }
        }
    }


}
