package com.talsanix.client.comm;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.LoginScheduler;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Runs a GET synchronously through the shared queue and builds T by reflection, so T needs an
 * accessible no-arg constructor.
 */
public class BlockingRequest <T extends JSONDeserializer<T>> {

    // construct the PlacerObjectRequest and make it BLOCKING
    // warning !!! use this method at the background only
    // does blocking until the REST call comes back
    // ret - null if something failed
    public T performRequest( Context ctx, String urlBase, Class<T> dataType, Map<String,String> hm ) {

        // cancel pending UI data fetches before issuing this one
        NetworkRequestQueueContainer.cancelTag( PlacerObjectRequest.COMM_TAG.UI_GET_DATA );

        // Every failure except an interrupt falls through to the next attempt. After three failed
        // attempts the method returns null.
        int numTries = 3 ;

        for ( int i = 0 ; i < numTries ; i++ ) {

        try {
            // wait 2 secs for access_token - if empty
            if ( !PlacerObjectRequest.hasAccessToken() ) {
                // Gives a login in progress time to store a token. The request is still sent if
                // none appears.
                Thread.sleep(2000);
            }

            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            PlacerObjectRequest placerObjectRequest = new PlacerObjectRequest( Request.Method.GET,
                    PlacerObjectRequest.constructURL(urlBase, hm), null,
                    future, future);
            NetworkRequestQueueContainer.add(placerObjectRequest);

            // Blocks with no timeout until the response is delivered. Delivery runs on the
            // WorkHandler handler, so calling this from that handler's thread would never return.
            JSONObject jsonObject = future.get(); // this will block
            T holder = dataType.newInstance( ) ;
            return holder.selfLoadFromJSON( jsonObject ) ;

        } catch (InterruptedException e) {
            return null ;
        } catch (ExecutionException e) {
            // The future wraps the VolleyError passed to the error listener as the cause.
            VolleyError ve = (VolleyError) e.getCause();
            ServerError se = null ;
            if (ve != null && ve.networkResponse != null) {
                try {
                    // create a json object from the data
                    JSONObject jsonObject = new JSONObject(new String(ve.networkResponse.data));
                    se = new ServerError( jsonObject ) ;
                } catch (Exception ex) {
                    // no need to log anything - if se is null -> no data returned by
                    // server -> log that
                }
                if ( se != null ) {
                    // Both auth codes trigger a fresh login and a 2 s wait, then the loop sends
                    // the request again with the new token.
                    if ( se.getErrorCode() == Endpoints.SRV_ERR_CODE_USER_NOT_LOGGED_IN || se.getErrorCode() == Endpoints.SRV_ERR_CODE_MISSING_ACCESS_TOKEN ) {

                        PlacerLogger.e("calling login after USER_NOT_LOGGED_IN error" );

                        try {
                            LoginScheduler.loginNow( ctx ) ;

                            // wait 2 secs for access_token
                            Thread.sleep(2000);
                        } catch (InterruptedException e1) {
                            return null ;
                        }

                        // now loop again and fire the REST api

                    } else {
                        // yep there is error !!!
                        PlacerLogger.e( ve.networkResponse.toString() ) ;
                        PlacerLogger.errorWithLogcat( "Placer: error - " + se.toString() ) ;
                    }
                } else {
                    // yep there is error !!!
                    PlacerLogger.errorWithLogcat( "Placer: error - " + "Unable to parse:" + new String(ve.networkResponse.data) );
                }
            } else if ( ( ve == null || ve.networkResponse == null ) ) {
                // unknown error.
                if ( ve != null ) {
                    PlacerLogger.errorWithLogcat("Placer: error - " + ve.getMessage() );
                }
            }

        } catch (InstantiationException e) {
            PlacerLogger.errorWithLogcat( "Placer: error - " + e.getMessage() ) ;
        }catch ( IllegalAccessException e ) {
            PlacerLogger.errorWithLogcat( "Placer: error - " + e.getMessage() ) ;
        }
        }

        // Reached only after all three attempts failed.
        return null ;
    }

}
