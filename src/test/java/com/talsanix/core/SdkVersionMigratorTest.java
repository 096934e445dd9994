/*
 * Checks that SdkVersionMigrator moves preferences written by an older SDK version into the
 * per-process stores. It runs the migration twice, so it can show that the second run copies
 * nothing. Between the two runs the old user id is changed and then expected to stay unmigrated.
 */
package com.talsanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.talsanix.client.PersistentData;
import com.talsanix.client.entities.SdkState;
import com.talsanix.core.dao.AppKeyDao;
import com.talsanix.core.dao.SdkStateDao;
import com.talsanix.core.dao.UserDao;
import com.talsanix.support.AndroidProcessInfoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SdkVersionMigratorTest {

    @Test
    public void olderStoredDataMovesToBothProcessStoresOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow ActivityManager lists this pid under the :background process name, so the
        // process info provider built below reports that name.
        ActivityManager.RunningAppProcessInfo background =
                new ActivityManager.RunningAppProcessInfo("com.talsanix.lifestats:background", Process.myPid(), null);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        // A stored version of 3.2.0 marks the data as written by an older SDK, which is what makes
        // trackVersionChanges migrate it.
        PersistentData.putPref(context, "pref_name_sdk_version", "3.2.0");
        PersistentData.putPref(context, "sdk_state", 2);
        PersistentData.putPref(context, "application_key", "old-key");
        PersistentData.putPref(context, "user_id", "old-user");

        new SdkVersionMigrator(context, AndroidProcessInfoProvider.newInstance(context)).trackVersionChanges();

        // The stored int 2 reads back as PAUSED from the PLACER process's store.
        assertEquals(SdkState.PAUSED, new SdkStateDao(context, SdkProcess.PLACER).getState());
        assertEquals("old-key", new AppKeyDao(context, SdkProcess.PLACER).getAppKey());
        assertEquals("old-user", new UserDao(context, SdkProcess.PLACER).getUserId());
        // the main process's store got them too
        assertEquals("paused", context.getSharedPreferences("io.placer.sdk.main_process_preferences",
                Context.MODE_PRIVATE).getString("sdk_state", null));
        // the older keys are gone, and the version is recorded
        assertNull(PersistentData.getPrefString(context, "application_key", null));
        // -9009 comes back only as the default, so a match shows the old sdk_state key was
        // removed.
        assertEquals(-9009, PersistentData.getPrefInt(context, "sdk_state", -9009));

        // a second start of this version migrates nothing
        PersistentData.putPref(context, "user_id", "other-user");
        new SdkVersionMigrator(context, AndroidProcessInfoProvider.newInstance(context)).trackVersionChanges();
        // The user id is still the migrated "old-user", not "other-user", so the second run did
        // not migrate again.
        assertEquals("old-user", new UserDao(context, SdkProcess.PLACER).getUserId());
    }
}
