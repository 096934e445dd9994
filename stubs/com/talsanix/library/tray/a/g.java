/*
 * Replacement for the Tray preference library (see TrayPreferences): one SharedPreferences key to
 * migrate into the store, with a hook called after it is migrated.
 */
package com.talsanix.library.tray.a;

import android.content.Context;

public abstract class g {

    public final String prefsName;
    public final String prefsKey;
    public final String trayKey;

    public g(Context context, String prefsName, String prefsKey, String trayKey) {
        this.prefsName = prefsName;
        this.prefsKey = prefsKey;
        this.trayKey = trayKey;
    }

    public abstract void a(i migrated);
}
