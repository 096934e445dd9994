package com.talsanix.client;

/**
 * Tells whether the Play services (GMS) client library is part of the hosting app, so its classes
 * can be used. Whether Play services are installed and up to date on the device is checked by each
 * GMS helper through GoogleApiAvailability, which may only be called when this returns true.
 */
public class PlacerGmsAvailability {

    /** Cached answer, null until the first check. */
    private static Boolean gmsAvailable = null;

    /**
     * Never throws: a missing library answers false and logs the message for the developer once.
     */
    public static synchronized boolean isGMSAvailable() {
        if (gmsAvailable == null) {
            try {
                Class.forName("com.google.android.gms.common.GoogleApiAvailability");
                Class.forName("com.google.android.gms.location.LocationServices");
                gmsAvailable = true;
            } catch (Throwable t) {
                PlacerLogger.e(PlacerLogger.TAG, PlacerConstants.MESSAGE_FOR_DEVELOPER_GMS_MISSING);
                gmsAvailable = false;
            }
        }
        return gmsAvailable;
    }
}
