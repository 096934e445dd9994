package com.talsanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesWrittenAreReadBackFromTheReplacementStore() {
        PersistentData.putPref(context, "store_test_string", "value");
        PersistentData.putPref(context, "store_test_long", 42L);
        PersistentData.putPref(context, "store_test_bool", true);
        PersistentData.TrayData.getInstance(context).remove("store_test_bool");
        context.getSharedPreferences(PersistentData.PREF_FILENAME, Context.MODE_PRIVATE).edit().clear().commit();

        assertEquals("value", PersistentData.getPrefString(context, "store_test_string", null));
        assertEquals(42L, PersistentData.getPrefLong(context, "store_test_long", 0));
        // removed from the store and from the file: the default
        assertEquals(false, PersistentData.getPrefBool(context, "store_test_bool", false));
    }

    @Test
    public void aMissFallsBackToServicePreferencesAndCopiesTheValueBack() throws Exception {
        context.getSharedPreferences(PersistentData.PREF_FILENAME, Context.MODE_PRIVATE).edit()
                .putInt("store_test_old_int", 7).commit();

        assertEquals(7, PersistentData.getPrefInt(context, "store_test_old_int", 0));
        assertEquals(7, PersistentData.TrayData.getInstance(context).getInt("store_test_old_int"));

        PersistentData.removePref(context, "store_test_old_int");
        assertEquals(3, PersistentData.getPrefInt(context, "store_test_old_int", 3));
        assertNull(PersistentData.getPrefString(context, "store_test_absent", null));
    }
}
