package com.talsanix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.talsanix.client.PersistentData;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SqliteMonitorStoreTest {

    private static MonitorJsonEnvelope monitor(int serial) throws Exception {
        return new MonitorJsonEnvelope(1000L + serial, MonitorType.GeoData,
                new JSONObject().put("lat", 32.1), 1, serial, null);
    }

    private static MonitorStore storeInCountry(String iso) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
        // let the country be read again
        PersistentData.removePref(context, "pref_name_country_code_last_sample_timestamp");
        return SqliteMonitorStore.getInstance(context);
    }

    @Test
    public void storedMonitorsAreEarmarkedThenClearedWhereCollectionIsAllowed() throws Exception {
        // no config yet: the default list disables collection in Austria
        MonitorStore store = storeInCountry("at");
        store.insertBulk(Arrays.asList(monitor(1)));
        assertNull(store.getStoredMonitors(false, 10));

        store = storeInCountry("us");
        store.insertBulk(Arrays.asList(monitor(1), monitor(2), monitor(3)));

        List<MonitorJsonEnvelope> batch = store.getStoredMonitors(true, 2);
        assertEquals(2, batch.size());
        assertEquals(MonitorType.GeoData, batch.get(0).getMonitorType());
        assertEquals(32.1, batch.get(0).getValue().getDouble("lat"), 0);
        // the earmarked two are skipped by the next read
        List<MonitorJsonEnvelope> rest = store.getStoredMonitors(true, 10);
        assertEquals(1, rest.size());
        assertEquals(3, rest.get(0).getSerialNumber());

        store.clearSet(batch);
        store.clearAllEarmarks();
        assertEquals(1, store.getNumOfStoredMonitors());
        // a count of zero reads every stored monitor
        assertEquals(1, store.getStoredMonitors(false, 0).size());
        store.clearSet(store.getStoredMonitors(false, 10));
        assertNull(store.getStoredMonitors(false, 10));
    }
}
