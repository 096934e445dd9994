/*
 * Logs a debug line when the delivered intent's action is ACTION_MY_PACKAGE_REPLACED, which
 * Android sends after this app is updated; any other action is ignored.
 */
package com.talsanix.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public class AppUpgradeReceiver extends BroadcastReceiver {

    public AppUpgradeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(Intent.ACTION_MY_PACKAGE_REPLACED, intent.getAction())) {
            PlacerLogger.d("AppUpgradeReceiver: onReceive : got Intent.ACTION_MY_PACKAGE_REPLACED");
        }
    }
}
