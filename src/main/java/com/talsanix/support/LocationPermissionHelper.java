/*
 * Checks whether coarse or fine location permission is granted to this app or to the calling
 * process, logging an error for each check that fails.
 */
package com.talsanix.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.talsanix.client.PlacerLogger;

public class LocationPermissionHelper
{
    public static boolean hasLocationPermission(Context appContext)
    {
        // Coarse is checked first, and the OR stops there if it is granted. Fine is therefore
        // checked, and possibly logged, only when coarse is missing, and two errors are logged
        // when both are missing.
        return hasCoarseLocationPermission(appContext) || hasFineLocationPermission(appContext);
    }

    public static boolean hasCoarseLocationPermission(Context appContext)
    {
        // checkCallingOrSelfPermission counts a grant held by either the IPC caller or this app.
        if (appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            PlacerLogger.e("PlacerGmsLocationHelper: checkLocationPermission: ACCESS_FINE_LOCATION permission is not granted, aborting.");
            return false;
        }
        return true;
    }

    public static boolean hasFineLocationPermission(Context appContext)
    {
        if (appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            PlacerLogger.e("PlacerGmsLocationHelper: checkLocationPermission: ACCESS_FINE_LOCATION permission is not granted, aborting.");
            return false;
        }
        return true;
    }
}
