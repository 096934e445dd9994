/*
 * Replacement for the Tray preference library (see TrayPreferences): the store has no such key.
 */
package com.talsanix.library.tray.core;

public class ItemNotFoundException extends Exception {

    public ItemNotFoundException(String key) {
        super("no item for key " + key);
    }
}
