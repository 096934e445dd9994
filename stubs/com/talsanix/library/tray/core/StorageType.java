/*
 * Replacement for the Tray preference library (see TrayPreferences): where a module's data lives.
 */
package com.talsanix.library.tray.core;

public enum StorageType {
    DEVICE
}
