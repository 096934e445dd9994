/*
 * Replacement for the Tray preference library (see TrayPreferences): the store as PersistentData
 * holds it.
 */
package com.talsanix.library.tray.core;

public interface PreferenceAccessor {

    boolean put(String key, String value);

    boolean put(String key, int value);

    boolean put(String key, long value);

    boolean put(String key, float value);

    boolean put(String key, boolean value);

    boolean remove(String key);

    boolean clear();
}
