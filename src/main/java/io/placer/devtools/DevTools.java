package io.placer.devtools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlacerReceiver;
import com.talsanix.core.Placer;

import java.util.ArrayList;
import java.util.List;

/**
 * Developer helpers that trigger an immediate monitor report and request the location and activity
 * permissions the SDK uses.
 */
@SuppressWarnings("MissingPermission")
public final class DevTools {

    /**
     * Request code handed to requestPermissions. The activity gets it back in
     * onRequestPermissionsResult to match the answer to this request.
     */
    private static final int PLACER_REQUEST_RUNTIME_PERMISSIONS_CODE = 914537;

    public static void sendMonitorsNow(Context appContext) {

        // make sure that SDK is fully activated, if not, condition will fail and Activation error will be printed
        boolean isActivated = Placer.isActive(appContext);
        // Nothing is broadcast unless the SDK is active. An inactive SDK only logs an error.
        if (!isActivated) {
            PlacerLogger.errorWithLogcat("Placer SDK must be activated before using sendMonitorsNow.\n Please follow the instructions here https://sdk-docs.example/docs/android#step-2-add-app-key");
            return;
        }
        Intent intent = new Intent(appContext, PlacerReceiver.class);
        intent.setAction("com.talsanix.action.MONITOR_REPORT");
        // The explicit component plus the package keep the broadcast inside this app.
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }

    /**
     * Helper call to show Android runtime permissions dialogs for location and activity.
     * The dialogs are shown only when they are supported by the OS (6.0+) and the permissions are missing.
     *
     * - No-op if called pre-Android-M or on Android 11 and above
     * - Shows location permission dialog in release 6.0+
     * - Shows activity/location background dialogs in release 10.0
     *
     * @param activity the activity requesting the permissions
     */
    @Deprecated
    public static void showRuntimePermissionsDialog(Activity activity) {

        // API 30 and above return here before any permission is checked, so no dialog is ever
        // shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.w("PlacerSDK", "Placer: showRuntimePermissionsDialog: skipping call on Android 11");
            return;
        }

        // Runtime permissions are required only when Android OS is M and above
        // in this case return, no dialogs to present
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        List<String> neededPermissions = new ArrayList<>();

        // fine location is required in all OS to show location permission
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }


        // Exactly API 29 adds background location and activity recognition. API 23 to 28 ask for
        // fine location only.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // background location is requested here only on 10.0
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }

            // Activity recognition is requested here only on 10.0
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(Manifest.permission.ACTIVITY_RECOGNITION);
            }
        }

        // An empty list means everything is granted, and no dialog is shown.
        if (neededPermissions.size() > 0) {
            // Activity.requestPermissions exists from API 23, which the M check above guarantees.
            activity.requestPermissions(neededPermissions.toArray(new String[]{}),
                    PLACER_REQUEST_RUNTIME_PERMISSIONS_CODE);
        }
    }

}
