package com.talsanix.client;

import android.content.Context;

/**
 * Replays what had to wait for the server-side user: called once a user is created.
 */
public class ActivationPatch {

    /**
     * A user update that arrived before the user existed (PersistentData's user_update_required)
     * is requested again now.
     *
     * @param context the context
     */
    public static void invokePendingIntents(Context context) {
        if (PersistentData.getPrefBool(context, PersistentData.PREF_NAME_USER_UPDATE_REQUIRED, false)) {
            PlacerLogger.d("ActivationPatch: invokePendingIntents: sending the pending user update");
            PersistentData.putPref(context, PersistentData.PREF_NAME_USER_UPDATE_REQUIRED, false);
            SmartTimer.getInstance(context).requestSingleWakeup(PlacerConstants.INTENT_ACTION_USER_INFO_CHANGED, 0L, PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR);
        }
    }
}
