/*
 * Replacement for the Tray preference library (see TrayPreferences): one SharedPreferences key to
 * migrate into the store, with a hook called after it is migrated.
 */
package com.talsanix.library.tray.core;

import android.content.Context;

public abstract class SharedPreferencesImport {

    public final String prefsName;
    public final String prefsKey;
    public final String trayKey;

    public SharedPreferencesImport(Context context, String prefsName, String prefsKey, String trayKey) {
        this.prefsName = prefsName;
        this.prefsKey = prefsKey;
        this.trayKey = trayKey;
    }

    public abstract void onPostMigrate(TrayItem migrated);
}
