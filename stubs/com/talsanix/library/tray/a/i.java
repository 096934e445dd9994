/*
 * Replacement for the Tray preference library (see TrayPreferences): an item as it was written
 * into the store.
 */
package com.talsanix.library.tray.a;

public class i {

    public final String key;
    public final String value;

    public i(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
