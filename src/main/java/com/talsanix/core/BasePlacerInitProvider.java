/*
 * Acts as an empty content provider whose only job is to start the SDK when Android creates it in
 * a process, with one subclass for the main process and one for the background process. attachInfo
 * checks the provider metadata and logs problems before handing it to the framework. onCreate
 * starts SdkInitializer with the application context. The data methods return null or 0, so
 * nothing can be queried or changed through this provider.
 */
package com.talsanix.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.talsanix.client.PlacerLogger;

/**
 * No-op {@link ContentProvider} that starts the SDK when the provider is created.
 */
public abstract class BasePlacerInitProvider extends ContentProvider {

    @Override
    public final void attachInfo(Context context, ProviderInfo info) {
        // These checks only log. Neither one stops the call to super.attachInfo below, so the
        // provider attaches even with a null or unexpected authority.
        if (info == null) {
            Log.e(PlacerLogger.TAG, "MainProcessPlacerInitProvider ProviderInfo cannot be null.");
        } else if ("io.placer.sdk.placerinitprovider".equals(info.authority)) {
            Log.e(PlacerLogger.TAG, "Incorrect provider authority in manifest. Most likely due to a " +
                "missing applicationId variable in application's build.gradle.");
        }

        super.attachInfo(context, info);
    }

    @Override
    public final boolean onCreate() {
        final Context context = getContext();
        // With no context the SDK is never started in this process. The return value is false
        // here, just as it is on success.
        if (context == null) {
            Log.e(PlacerLogger.TAG, "BasePlacerInitProvider: onCreate: getContext() returned null, can't startNetworkRequestQueue SDK");
            return false;
        }

        // The application context is handed on so the initializer does not hold the provider's own
        // context.
        new SdkInitializer(context.getApplicationContext()).startSdk();

        return false;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
