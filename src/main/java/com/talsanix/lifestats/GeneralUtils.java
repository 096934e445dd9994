package com.talsanix.lifestats;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide helpers.
 */
public class GeneralUtils {
    private static final String PREFS_NAME = "lifestats";
    private static final String PREF_FIRST_LAUNCH_EVER = "first_launch_ever";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True until setFirstLaunchEver(context, false) has been stored.
     */
    public static boolean isFirstLaunchEver(Context context) {
        return getPrefs(context).getBoolean(PREF_FIRST_LAUNCH_EVER, true);
    }

    public static void setFirstLaunchEver(Context context, boolean firstLaunchEver) {
        getPrefs(context).edit().putBoolean(PREF_FIRST_LAUNCH_EVER, firstLaunchEver).apply();
    }
}
