/*
 * Replacement for the Tray preference library (see TrayPreferences): an item as it was written
 * into the store, handed to the migration hook (which reads nothing of it).
 */
package com.talsanix.library.tray.core;

public class TrayItem {
}
