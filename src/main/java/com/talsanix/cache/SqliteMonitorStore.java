package com.talsanix.cache;

import android.content.Context;
import android.database.Cursor;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlatformUtils;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sqlite implementation of a monitor storage, with a singleton instance.
 */
public class SqliteMonitorStore implements MonitorStore
{
    private Context context;
    private static final String TAG = "MonitorStore";
    private MonitorSqliteDao dao;

    // Singleton implementation
    private static MonitorStore instance = null;

    private SqliteMonitorStore(Context context)
    {
        this.context = context;
        dao = new MonitorSqliteDao();
    }

    /**
     * Get the monitor store interface.
     * @param context The context.
     * @return The monitor store.
     */
    public static synchronized MonitorStore getInstance(Context context)
    {
        // Only the context from the first call is kept; contexts passed later are ignored.
        if (instance == null)
        {
            // opening monitor store for the first time
            PlacerLogger.i(TAG, "MonitorStore: getMonitorStore: Opening monitor store");
            instance = new SqliteMonitorStore(context);
        }

        return instance;
    }

    private void insert(MonitorJsonEnvelope me)
    {
        long res;
        try
        {
            res = dao.insert(
                    me.getSerialNumber(),
                    me.getSessionSerialNumber(),
                    me.getTime(),
                    me.getMonitorType().getName(),
                    me.getValue().toString());
        }
        catch (Exception e)
        {
            PlacerLogger.e("MonitorStore: _insert: ", e);
            // Setting 0 stops the -1 branch from logging the same failure a second time.
            res = 0;
        }
        if (res == -1)
        {
            PlacerLogger.e(TAG, "MonitorStore: _insert: Failed to store monitor! - " + me.toJson());
        }
    }

    private int countStoredMonitors()
    {
        Cursor cursor = null;
        int res = 0;
        try
        {
            cursor = dao.queryAll();
            if (cursor != null)
                res = cursor.getCount();
        }
        catch (Exception e)
        {
            PlacerLogger.e("MonitorStore: _getNumOfStoredMonitors:", e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return res;
    }

    @Override
    public int getNumOfStoredMonitors()
    {
        int res = 0;

        // Every dao use locks on the dao because it holds a single shared db handle. An unlocked
        // open or close from another thread would swap or close that handle mid-use.
        synchronized (dao)
        {
            try
            {
                dao.openForRead(context);
                res = countStoredMonitors();
            }
            catch (Exception e)
            {
                PlacerLogger.e("MonitorStore: getNumOfStoredMonitors: ", e);
            }
            finally
            {
                dao.close();
            }
        }

        return res;
    }

    @Override
    public List<MonitorJsonEnvelope> getStoredMonitors(boolean skipEarmarked, int count)
    {
        List<MonitorJsonEnvelope> res = new ArrayList<>();

        // Calls on this store run one at a time. Both the read and the earmarking happen under the
        // dao lock, so a later call sees the earmarks set by an earlier one.
        synchronized(this)
        {
            List<String> earMarkedIds = new ArrayList<>();

            synchronized (dao)
            {
                Cursor cursor = null;
                try
                {
                    dao.openForRead(context);
                    // get monitor; skipping earmarked rows reads them all, so that the skipped
                    // ones don't use up a LIMIT of count rows
                    if (count > 0 && !skipEarmarked)
                        cursor = dao.queryOrdered("" + count);
                    else
                        cursor = dao.queryAll();
                    if (cursor != null)
                    {
                        cursor.moveToFirst();
                        // Up to count monitors are returned, or every stored one when count is
                        // zero or less. Skipped earmarked rows don't count.
                        while (!cursor.isAfterLast() && (count <= 0 || res.size() < count))
                        {
                            // Column indexes follow the dao's column list: 0 _ID, 1 serial, 2
                            // session serial, 3 earmarked, 4 time, 5 type, 6 value.
                            if (skipEarmarked && cursor.getInt(3) > 0)
                            {
                                PlacerLogger.d("MonitorStore: getStoredMonitorsAndEarmarkThem: skipping earMarked. type - " + cursor.getString(5) + ", serial - " + cursor.getInt(1));
                                cursor.moveToNext();
                                continue;
                            }

                            String monitorId = cursor.getString(0);
                            String typeString = cursor.getString(5);
                            String valueJsonString = cursor.getString(6);
                            try
                            {
                                JSONObject valueJson = new JSONObject(valueJsonString);
                                long time = cursor.getLong(4);
                                int serialNumber = cursor.getInt(1);
                                int sessionSerialNumber = cursor.getInt(2);
                                // The cursor moves on before the envelope is built. A bad JSON
                                // value throws where valueJson is built, so the catch block
                                // advances instead.
                                cursor.moveToNext();
                                // Rows whose value is an empty JSON object are neither returned
                                // nor earmarked, so they stay in the table.
                                if (valueJson.length() > 0)
                                {
                                    earMarkedIds.add(monitorId);
                                    MonitorJsonEnvelope monitor = new MonitorJsonEnvelope(time, MonitorType.parseName(typeString), valueJson, sessionSerialNumber, serialNumber, monitorId);
                                    res.add(monitor);
                                }
                            } catch (JSONException e)
                            {
                                PlacerLogger.e("MonitorStore: getStoredMonitorsAndEarmarkThem: (1) exception", e);
                                e.printStackTrace();
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                    // The read handle is closed before the write handle is opened, because the dao
                    // keeps one handle at a time.
                    dao.close();
                    // mark all retrieved batches
                    if (earMarkedIds.size() > 0)
                    {
                        dao.openForWrite(context);
                        dao.earmarkSet(earMarkedIds, true);
                        dao.close();
                    }
                }
                catch (Exception e)
                {
                    PlacerLogger.e("MonitorStore: getStoredMonitorsAndEarmarkThem: (2) exception ", e);
                }
                finally
                {
                    dao.close();
                }
            }

            // An empty batch is reported as null, as the interface states.
            if (res.size() == 0)
            {
                res = null;
            }
        }

        return res;
    }

    @Override
    public void insertBulk(Collection<MonitorJsonEnvelope> entries)
    {
        // While data collection is disabled, the entries are dropped rather than stored.
        if (PlatformUtils.isDataCollectionDisabled(context))
        {
            PlacerLogger.d("MonitorStore: insertBulk: SDK stopped collecting sensitive data due to restrictions");
            return;
        }

        synchronized (dao)
        {
            try
            {
                dao.openForWrite(context);
                // Every entry goes through one transaction. Per-row failures are caught inside
                // insert, so they do not stop the rest of the batch.
                dao.beginTransaction();
                for (MonitorJsonEnvelope me : entries)
                {
                    insert(me);
                }
            }
            catch (Exception e)
            {
                PlacerLogger.e("MonitorStore: insertBulk: ", e);
            }
            finally
            {
                // This commits whatever was inserted, even if the loop threw partway through.
                dao.endTransaction();
                dao.close();
            }
        }
    }

    @Override
    public void clearSet(List<MonitorJsonEnvelope> monitors)
    {
        List<String> ids = new ArrayList<>();

        // The early return is needed because deleteSet builds its IN list with substring(2), which
        // throws on an empty list.
        if (monitors == null || monitors.size() == 0)
        {
            PlacerLogger.e(TAG, "MonitorStore: clearSet: Unable to clear monitor set");
            return;
        }

        for (MonitorJsonEnvelope me : monitors)
        {
            // The internal id is the _ID read in getStoredMonitors. It is placed directly into the
            // delete statement.
            ids.add(me.getInternalId());
        }

        synchronized(dao)
        {
            try
            {
                dao.openForWrite(context);
                dao.deleteSet(ids);
            }
            catch (Exception e)
            {
                PlacerLogger.e("MonitorStore: clearSet:", e);
            }
            finally
            {
                dao.close();
            }
        }
        PlacerLogger.i(TAG, "MonitorStore: clearSet: Location store cleared");
    }

    @Override
    public void clearAllEarmarks()
    {
        int cnt = 0;
        synchronized(dao)
        {
            try
            {
                dao.openForWrite(context);
                cnt = dao.clearEarmarks();
            }
            catch (Exception e)
            {
                PlacerLogger.e("MonitorStore: clearAllEarmarks:", e);
            }
            finally
            {
                dao.close();
            }
        }
        // cnt stays 0 when clearing fails, so nothing is logged then.
        if (cnt > 0)
            PlacerLogger.d("MonitorStore: clearAllEarmarks: cleared" + cnt + " rows");
    }
}
