package com.talsanix.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talsanix.client.PlacerLogger;

import java.util.List;

/**
 * Not thread-safe: db and helper are shared fields. Callers must hold the dao lock and call
 * openForRead or openForWrite before any other method.
 */
public class MonitorSqliteDao
{
    private SQLiteDatabase db;

    private MonitorDbHelper helper;

    public long insert(int serial, int sessionSerialNumber, long time, String type, String value)
    {
        ContentValues monitor = new ContentValues();

        monitor.put("monitor_serial", serial);
        monitor.put("monitor_session_serial", sessionSerialNumber);
        monitor.put("monitor_time", time);
        monitor.put("monitor_type", type);
        monitor.put("monitor_value", value);
        // New rows start unearmarked. The boolean is stored as 0.
        monitor.put("monitor_earmarked", false);

        PlacerLogger.d("MonitorStoreSqlite: insert: type - " + type + ", serial - " + serial);
        PlacerLogger.i("MonitorStoreSqlite: insert: Store To DB table - monitors, values - " + monitor);

        // This returns the new row id, or -1 if the insert fails.
        return db.insert("monitors", null, monitor);
    }

    // get all
    public Cursor queryAll()
    {
        // This column order sets the positions the store reads by index.
        String[] cols = {"_ID", "monitor_serial", "monitor_session_serial", "monitor_earmarked", "monitor_time", "monitor_type", "monitor_value" };
        return db.query("monitors", cols, null, null, null, null, null);
    }

    // get all, limit to batchSize
    public Cursor queryOrdered(String batchSize)
    {
        String[] cols = {"_ID", "monitor_serial", "monitor_session_serial", "monitor_earmarked", "monitor_time", "monitor_type", "monitor_value" };
        // batchSize is passed as the LIMIT clause. No ORDER BY is given, so the rows come back in
        // SQLite's own order.
        return db.query(false, "monitors", cols, null, null, null, null, null, batchSize);
    }

    public MonitorSqliteDao openForRead(Context context)
    {
        helper = MonitorDbHelper.getInstance(context);
        db = helper.getReadableDatabase();
        return this;
    }

    public void beginTransaction()
    {
        db.beginTransaction();
    }

    public void deleteSet(List<String> ids)
    {
        String IdSequence = "";
        for (String id : ids)
        {
            // The ids are joined without quotes, so each must be a numeric _ID: ["3","7"] gives
            // "_ID in (3, 7)". An empty list makes substring(2) throw.
            IdSequence += ", " + id;
        }
        String where = "_ID in (" + IdSequence.substring(2) + ")"; //remove leading comma & space
        SQLiteDatabase db = this.db;

        if (db == null)
        {
            PlacerLogger.e("MonitorStoreSqlite: deleteMonitorSet: sqLiteDatabase should not have been null here");
            db = helper.getWritableDatabase();
            this.db = db;
        }
        else
        {
            int aff = db.delete("monitors", where, null);
            PlacerLogger.i("MonitorStoreSqlite", "MonitorStoreSqlite: deleteMonitorSet: deleteMonitorSet has delete " + aff + " records");
        }
    }

    public void earmarkSet(List<String> ids, boolean earmarked)
    {
        String IdSequence = "";
        for (String id : ids)
        {
            IdSequence += ", " + id;
        }

        String where = "_ID in (" + IdSequence.substring(2) + ")"; //remove leading comma & space
        SQLiteDatabase db = this.db;

        if (db == null)
        {
            PlacerLogger.e("MonitorStoreSqlite: earmarkMonitorSet: sqLiteDatabase should not have been null here");
            db = helper.getWritableDatabase();
            this.db = db;
        }
        else
        {
            ContentValues monitor = new ContentValues();
            monitor.put("monitor_earmarked", earmarked);
            int aff = db.update("monitors", monitor, where, null);
            PlacerLogger.i("MonitorStoreSqlite", "MonitorStoreSqlite: earmarkMonitorSet: affected " + aff + " records");
        }
    }

    public int clearEarmarks()
    {
        int aff = 0;

        SQLiteDatabase db = this.db;

        if (db == null)
        {
            PlacerLogger.e("MonitorStoreSqlite: clearAllEarmarks: sqLiteDatabase should not have been null here");
            db = helper.getWritableDatabase();
            this.db = db;
        }
        else
        {
            ContentValues monitor = new ContentValues();
            monitor.put("monitor_earmarked", false);
            // A null where clause resets the flag on every row. The result is the number of rows
            // changed.
            aff = db.update("monitors", monitor, null, null);
            PlacerLogger.i("MonitorStoreSqlite", "MonitorStoreSqlite: clearAllEarmarks: affected " + aff + " records");
        }

        return aff;
    }

    public MonitorSqliteDao openForWrite(Context context)
    {
        helper = MonitorDbHelper.getInstance(context);
        db = helper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        // This closes the shared helper's database. The db field is not cleared and points at a
        // closed database until the next open.
        helper.close();
    }

    public void endTransaction()
    {
        // The transaction is always marked successful before it ends, so all inserts made so far
        // are committed.
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
