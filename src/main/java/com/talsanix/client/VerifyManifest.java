/*
 * Checks the host app's manifest and runtime grants against what the enabled monitors need.
 * validateManifest reads the configuration from file and requires three things: the scheduler
 * service (from Lollipop on), three base permissions, and each enabled monitor's permissions in
 * the requested list. It throws IllegalStateException at the first gap.
 * disableMonitorsWithoutRuntimePermissions switches off enabled monitors missing a granted
 * permission and records their names in the configuration. checkNewRuntimePermissions later
 * re-enables those whose permissions are now granted and drops them from that record. Both runtime
 * passes skip background location and both activity recognition permissions on Android 9 and
 * below, and on newer versions skip activity recognition when the manifest does not request it.
 */
package com.talsanix.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.talsanix.client.entities.MonitorType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VerifyManifest {
    /**
     * Reads from the PlacerConfiguration singleton, not from a configuration passed in by the
     * caller.
     */
    private static void logEnabledMonitors() {
        Set<MonitorType> set = PlacerConfiguration.getInstance().getEnabledMonitorTypes();
        for (MonitorType monitorType : set) {
            PlacerLogger.d(PlacerLogger.TAG, "Enabled monitor - " + monitorType.getName());
        }
    }

    private static void checkRequiredPermissions(Context ctx) {
        String[] requiredPermissions = {
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.RECEIVE_BOOT_COMPLETED"
        };

        // requestedPermissions is what the manifest declares, not what the user granted; the first
        // missing entry throws.
        List<String> manifestPermissions = Arrays.asList(getManifestPermissions(ctx));

        for (String p : requiredPermissions) {
            if (!manifestPermissions.contains(p)) {
                throw new IllegalStateException("Permission " + p + " is required for PlacerSDK");
            }
        }
    }

    private static void checkMonitorPermissions(Context ctx, PlacerConfiguration config) {
        Set<MonitorType> emt = config.getEnabledMonitorTypes();

        // With no enabled monitors there is nothing to check.
        if (emt == null || emt.isEmpty()) {
            return;
        }

        List<String> manifestPermissions = Arrays.asList(getManifestPermissions(ctx));
        // An empty requested list skips this check instead of failing; when called from
        // validateManifest, checkRequiredPermissions has already thrown in that case.
        if (manifestPermissions.isEmpty()) {
            return;
        }

        for (MonitorType mt : emt) {
            String[] requiredPermissions = mt.getPermissions();
            // Monitors that declare no permissions pass as they are.
            if (requiredPermissions == null) {
                continue;
            }

            for (String p : requiredPermissions) {
                if (!manifestPermissions.contains(p)) {
                    throw new IllegalStateException("Monitor " + mt.getName() + " requires permission: " + p);
                }
            }
        }
    }

    private static void verifyServiceDeclared(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String pkg = ctx.getPackageName();

        // Matched by fully qualified class name against ServiceInfo.name.
        String serviceClassName = PlacerScheduler.class.getName();

        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(pkg, PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get services for package " + pkg);
        }

        ServiceInfo[] services = pi.services;
        // An app that declares no services at all fails here, before the name search.
        if (services == null || services.length == 0) {
            throw new IllegalStateException("No receiver for package " + pkg);
        }

        PlacerLogger.v("VerifyManifest", "number of receivers for " + pkg + ": " + services.length);

        for (ServiceInfo si : services) {
            if (serviceClassName.equals(si.name)) {
                return;
            }
        }

        throw new IllegalStateException("Missing Placer service: " + serviceClassName);
    }

    public static void checkNewRuntimePermissions(Context context, PlacerConfiguration config) {
        PlacerLogger.d("VerifyManifest: checkNewRTPermissions: enter");
        // Names of monitors switched off earlier for missing grants; each is parsed back to its
        // MonitorType below.
        Set<String> MonitorsWithoutRTPermissions = config.getMonitorsWithoutRtPermissions();
        boolean allMonitorPermissionsGranted = true;
        Set<String> monitorsGainedNewPermissions = new HashSet<>();

        String[] SUPPORTED_NEW_RTPS_29 = null;
        Set<String> SUPPORTED_NEW_RTPS_29_SET = new HashSet<>();
        // Above Android 9 the requested manifest permissions are loaded once, only to decide
        // whether activity recognition is requested at all; on older versions the set stays empty
        // and is never read.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P) {
            SUPPORTED_NEW_RTPS_29 = getManifestPermissions(context);
            SUPPORTED_NEW_RTPS_29_SET = new HashSet<>(Arrays.asList(SUPPORTED_NEW_RTPS_29));
        }

        if (MonitorsWithoutRTPermissions != null && MonitorsWithoutRTPermissions.size() > 0) {
            for (String monitorName : MonitorsWithoutRTPermissions) {
                // Reset for each monitor, so one monitor's missing grant does not block the next
                // one.
                allMonitorPermissionsGranted = true;
                MonitorType mt = MonitorType.parseName(monitorName);
                String[] requiredPermissions = mt.getPermissions();
                // A monitor with no permissions stays in the set and is not re-enabled here.
                if (requiredPermissions == null || requiredPermissions.length <= 0) {
                    continue;
                }
                for (String p : requiredPermissions) {

                    // Up to Android 9, background location and activity recognition
                    // permissions are not checked.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
                        if ("android.permission.ACCESS_BACKGROUND_LOCATION".equals(p)){
                            PlacerLogger.d("VerifyManifest: checkNewRTPermissions: Skip permission check for: android.permission.ACCESS_BACKGROUND_LOCATION");
                            continue;
                        }
                        if ("com.google.android.gms.permission.ACTIVITY_RECOGNITION".equals(p)){
                            PlacerLogger.d("VerifyManifest: checkNewRTPermissions: Skip permission check for: com.google.android.gms.permission.ACTIVITY_RECOGNITION");
                            continue;
                        }
                        if ("android.permission.ACTIVITY_RECOGNITION".equals(p)){
                            PlacerLogger.d("VerifyManifest: checkNewRTPermissions: Skip permission check for: android.permission.ACTIVITY_RECOGNITION");
                            continue;
                        }
                    }
                    else{
                        // Activity recognition is not checked when the manifest doesn't request it
                        if (!SUPPORTED_NEW_RTPS_29_SET.contains("android.permission.ACTIVITY_RECOGNITION")
                                        &&
                                        "android.permission.ACTIVITY_RECOGNITION".equals(p) ){
                            PlacerLogger.d("VerifyManifest: checkNewRTPermissions: Don't force user and Skip permission check for: android.permission.ACTIVITY_RECOGNITION");
                            continue;
                        }
                    }

                    // Scan again now
                    int res = context.checkCallingOrSelfPermission(p);
                    // The first missing grant ends the check for this monitor, which stays
                    // disabled and stays in the set.
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        PlacerLogger.w(PlacerLogger.TAG, "VerifyManifest: checkNewRTPermissions: still missing permission - " + p + ", for monitor - " + monitorName);
                        allMonitorPermissionsGranted = false;
                        break;
                    }
                }// for permission
                // For example, on Android 9 a monitor needing location and background location
                // only has location checked; if that is granted, the monitor is re-enabled and
                // queued for removal from the set.
                if (allMonitorPermissionsGranted) {
                    PlacerLogger.w(PlacerLogger.TAG, "VerifyManifest: checkNewRTPermissions: Sweet! got all needed permissions for monitor " + monitorName);
                    config.setMonitorEnabled(mt, true);
                    PlacerLogger.w(PlacerLogger.TAG, "VerifyManifest: checkNewRTPermissions: New enabled monitor " + monitorName);
                    monitorsGainedNewPermissions.add(monitorName);
                }
            }//for monitor
            // Names are collected during the loop and removed only afterwards, outside the
            // iteration over MonitorsWithoutRTPermissions.
            if (monitorsGainedNewPermissions.size() > 0) {
                for (String monitorName : monitorsGainedNewPermissions) {
                    config.removeMonitorWithoutRtPermission(monitorName);
                }
            }
        }
    }

    public static void disableMonitorsWithoutRuntimePermissions(Context context, PlacerConfiguration config) {
        Set<MonitorType> enabledMonitors = config.getEnabledMonitorTypes();
        String[] SUPPORTED_NEW_RTPS_29 = null;
        Set<String> SUPPORTED_NEW_RTPS_29_SET = new HashSet<>();
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
            SUPPORTED_NEW_RTPS_29 = getManifestPermissions(context);
            SUPPORTED_NEW_RTPS_29_SET = new HashSet<>(Arrays.asList(SUPPORTED_NEW_RTPS_29));
        }
        // There is no break after a denial, so each denied permission repeats the disable and the
        // add for the same monitor.
        for (MonitorType mt : enabledMonitors) {
            String[] requiredPermissions = mt.getPermissions();
            if (requiredPermissions != null && requiredPermissions.length > 0) {
                for (String p : requiredPermissions) {

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
                        if ("android.permission.ACCESS_BACKGROUND_LOCATION".equals(p)){
                            PlacerLogger.d("VerifyManifest: disableConfigMonitorsWithoutRTPermissions: Skip disabling for permission: android.permission.ACCESS_BACKGROUND_LOCATION");
                            continue;
                        }
                        if ("com.google.android.gms.permission.ACTIVITY_RECOGNITION".equals(p)){
                            PlacerLogger.d("VerifyManifest: disableConfigMonitorsWithoutRTPermissions: Skip disabling for permission: com.google.android.gms.permission.ACTIVITY_RECOGNITION");
                            continue;
                        }
                        if ("android.permission.ACTIVITY_RECOGNITION".equals(p)){
                            PlacerLogger.d("VerifyManifest: disableConfigMonitorsWithoutRTPermissions: Skip disabling for permission: android.permission.ACTIVITY_RECOGNITION");
                            continue;
                        }
                    }
                    else{
                        if (!SUPPORTED_NEW_RTPS_29_SET.contains("android.permission.ACTIVITY_RECOGNITION")
                                        &&
                                        "android.permission.ACTIVITY_RECOGNITION".equals(p) ){
                            PlacerLogger.d("VerifyManifest: checkNewRTPermissions: Don't force user and Skip permission check for: android.permission.ACTIVITY_RECOGNITION");
                            continue;
                        }
                    }
                    int res = context.checkCallingOrSelfPermission(p);
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        PlacerLogger.w(PlacerLogger.TAG, "No Runtime permissions for monitor - " + mt.getName());
                        config.setMonitorEnabled(mt, false);
                        PlacerLogger.w(PlacerLogger.TAG, "Disabled monitor - " + mt.getName());
                        config.addMonitorWithoutRtPermission(mt.getName());
                    }
                }
            }
        }
        // The result is logged only when logging is on.
        if (PlacerLogger.isOn()) {
            logEnabledMonitors();
        }

    }

    /**
     * Returns the permissions the manifest requests; if the package name is not found, an
     * IllegalStateException is thrown.
     */
    public static String[] getManifestPermissions(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String pkg = ctx.getPackageName();

        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get manifest permissions for package " + pkg);
        }

        return packageInfo.requestedPermissions;
    }

    public static void validateManifest(Context ctx) {
        PlacerLogger.d("VerifyManifest", "Validating application manifest");

        if (PlacerLogger.isOn()) {
            logEnabledMonitors();
        }

        // The configuration checked below is read fresh from file, not the singleton that was just
        // logged.
        PlacerConfiguration config = PlatformUtils.readPlacerConfigFromFile(ctx);

        // The scheduler service must be declared on Lollipop and later; older versions skip this
        // check.
        if (!PlatformUtils.isPreLollipop()) {
            verifyServiceDeclared(ctx);
        }
        // Base permissions are checked before monitor permissions, which is why
        // checkMonitorPermissions can treat an empty list as nothing to do.
        checkRequiredPermissions(ctx);
        checkMonitorPermissions(ctx, config);

        PlacerLogger.i("VerifyManifest: validateManifest: Application manifest valid!");
    }
}
