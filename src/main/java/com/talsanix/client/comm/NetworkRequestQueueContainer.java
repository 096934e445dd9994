/*
 * Owns the single process-wide Volley request queue. startNetworkRequestQueue creates it once;
 * after that, add queues requests, and cancelAll and cancelTag drop them by COMM_TAG. Before the
 * queue exists, each of these calls only logs a warning and returns, so requests added earlier are
 * lost.
 */
package com.talsanix.client.comm;

import android.content.Context;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.WorkHandler;

import java.io.File;

public class NetworkRequestQueueContainer {

	private static final String DEFAULT_CACHE_DIR = "volley";
	
	/**
	 * Volatile so that the unlocked null check in startNetworkRequestQueue sees a queue fully
	 * published by another thread.
	 */
	private static volatile RequestQueue requestQueue = null ;

	public static void add( Request<?> aRequest ) {

		if ( requestQueue == null ) {
			PlacerLogger.w( "NetworkRequestQueueContainer: add: this.requestQueue is null" ) ;
			return ;
		}
		
		requestQueue.add( aRequest ) ;
	}
	
	public static void cancelAll() {

		if ( requestQueue == null ) {
			PlacerLogger.w( "NetworkRequestQueueContainer: cancelAll: this.requestQueue is null" ) ;
			return ;
		}
		
		// Only requests tagged with a COMM_TAG value are cancelled; an untagged request stays
		// queued.
		for( PlacerObjectRequest.COMM_TAG tag : PlacerObjectRequest.COMM_TAG.values() ) {
			requestQueue.cancelAll(tag
					) ;
		}
	}

	public static void cancelTag( PlacerObjectRequest.COMM_TAG aComTag ) {

		if ( requestQueue == null ) {
			PlacerLogger.w( "NetworkRequestQueueContainer: cancelTag: this.requestQueue is null" ) ;
			return ;
		}
		
		requestQueue.cancelAll( aComTag ) ;
	}

	// custom queue: HurlStack, single network thread, delivery on the work handler
	private static RequestQueue myNewRequestQueue(Context context) {
		// Use internal storage
			File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

			HurlStack stack = new HurlStack();

			BasicNetwork network = new BasicNetwork(stack);
			// Responses are delivered on the WorkHandler's thread rather than the main thread.
			ExecutorDelivery myExecutorDelivery = new ExecutorDelivery( WorkHandler.getInstance().getHandler() ) ;
			// With one network dispatcher, requests run one at a time, and waiting requests are
			// taken in priority order.
			RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network, 1, myExecutorDelivery );
			queue.start();

			return queue;
	}

	public static void startNetworkRequestQueue( Context aContext ) {
		
		// The fast path skips locking once the queue exists. The recheck inside the lock keeps two
		// racing threads from both building a queue.
		if ( requestQueue != null ) {
			return ;
		}
		// static lock to avoid race condition - can come from many threads
		synchronized( NetworkRequestQueueContainer.class ) {
			if ( requestQueue == null  ) {
					requestQueue = myNewRequestQueue( aContext );
			}
		}
		
	}
	
}
