/*
 * Replacement for the Tray preference library, which no registry here serves: only the members
 * this app calls. The values of every module live in one SQLite file in the app's data directory
 * (not in a SharedPreferences file), so the main and the :background process read and write the
 * same store, and each write is seen by the next read in either process.
 */
package com.talsanix.library.tray;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talsanix.library.tray.core.ItemNotFoundException;
import com.talsanix.library.tray.core.PreferenceAccessor;
import com.talsanix.library.tray.core.SharedPreferencesImport;
import com.talsanix.library.tray.core.StorageType;
import com.talsanix.library.tray.core.TrayItem;

public class TrayPreferences implements PreferenceAccessor {

    private static final String DATABASE_NAME = "tray.db";

    private final Context context;
    private final String module;
    private final SQLiteDatabase db;

    public TrayPreferences(Context context, String module, int version, StorageType type) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.module = module;
        db = this.context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS modules (module TEXT PRIMARY KEY, version INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS items (module TEXT, key TEXT, value TEXT, PRIMARY KEY (module, key))");
        ContentValues row = new ContentValues();
        row.put("module", module);
        row.put("version", version);
        // Only the process that adds the module's row creates it, so onCreate runs once.
        if (db.insertWithOnConflict("modules", null, row, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
            onCreate(version);
        }
    }

    /** Called once, when the module is first created. */
    protected void onCreate(int version) {
    }

    public Context getContext() {
        return context;
    }

    /** Copies each item's SharedPreferences value, where there is one, into this module. */
    public void migrate(SharedPreferencesImport... items) {
        for (SharedPreferencesImport item : items) {
            SharedPreferences prefs = context.getSharedPreferences(item.prefsName, Context.MODE_MULTI_PROCESS);
            if (prefs.contains(item.prefsKey)) {
                Object value = prefs.getAll().get(item.prefsKey);
                String stored = value == null ? null : String.valueOf(value);
                put(item.trayKey, stored);
                item.onPostMigrate(new TrayItem());
            }
        }
    }

    public String getString(String key) throws ItemNotFoundException {
        return read(key);
    }

    public int getInt(String key) throws ItemNotFoundException {
        return Integer.parseInt(read(key));
    }

    public long getLong(String key) throws ItemNotFoundException {
        return Long.parseLong(read(key));
    }

    public float getFloat(String key) throws ItemNotFoundException {
        return Float.parseFloat(read(key));
    }

    public boolean getBoolean(String key) throws ItemNotFoundException {
        return Boolean.parseBoolean(read(key));
    }

    private synchronized String read(String key) throws ItemNotFoundException {
        try (Cursor cursor = db.query("items", new String[]{"value"}, "module = ? AND key = ?",
                new String[]{module, key}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new ItemNotFoundException(key);
            }
            return cursor.getString(0);
        }
    }

    @Override
    public synchronized boolean put(String key, String value) {
        ContentValues row = new ContentValues();
        row.put("module", module);
        row.put("key", key);
        row.put("value", value);
        return db.insertWithOnConflict("items", null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    @Override
    public boolean put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    @Override
    public boolean put(String key, long value) {
        return put(key, String.valueOf(value));
    }

    @Override
    public boolean put(String key, float value) {
        return put(key, String.valueOf(value));
    }

    @Override
    public boolean put(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    @Override
    public synchronized boolean remove(String key) {
        db.delete("items", "module = ? AND key = ?", new String[]{module, key});
        return true;
    }

    @Override
    public synchronized boolean clear() {
        db.delete("items", "module = ?", new String[]{module});
        return true;
    }
}
