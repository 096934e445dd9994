package com.talsanix.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsanix.client.PlacerLogger;

/**
 * SQLite monitor database definition.
 */
public class MonitorDbHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "monitor_store";
    /**
     * Any version change triggers onUpgrade, which drops the table. Changing this value discards
     * every stored monitor.
     */
    private static final int SCHEMA_VERSION = 13;
    private static final String TAG = "com.talsanix.a.c.c";

    private static MonitorDbHelper instance = null;

    // for singleton purposes
    private MonitorDbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    /**
     * Get singleton instance.
     * @param context The context which will be used to create the SQLite DB if necessary
     * @return The singleton instance.
     */
    public static synchronized MonitorDbHelper getInstance(Context context)
    {
        if (instance == null)
            instance = new MonitorDbHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Reads use explicit column lists, so the column positions here do not set the read
        // indexes. monitor_earmarked holds 1 or 0.
        String sql = "CREATE TABLE monitors (_ID INTEGER PRIMARY KEY AUTOINCREMENT, monitor_serial INTEGER NOT NULL, monitor_session_serial INTEGER NOT NULL, monitor_earmarked INTEGER NOT NULL, monitor_time INTEGER NOT NULL, monitor_type TEXT NOT NULL,monitor_value TEXT NOT NULL);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
    {
        PlacerLogger.e(TAG, "No support for DB upgrade. Dropping monitorstable.");
        db.execSQL("DROP TABLE monitors");
        onCreate(db);
    }
}
