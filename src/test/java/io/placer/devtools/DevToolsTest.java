/*
 * Tests DevTools: monitor reports are broadcast only when the MAIN store's state is ACTIVE, and
 * showRuntimePermissionsDialog requests no permission in this test's environment.
 */
package io.placer.devtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.talsanix.client.entities.SdkState;
import com.talsanix.core.SdkProcess;
import com.talsanix.core.dao.SdkStateDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevToolsTest {

    @Test
    public void monitorsAreSentOnlyWhenTheSdkIsActive() {
        Application app = RuntimeEnvironment.getApplication();
        // In a fresh app with no state stored, no broadcast is sent.
        DevTools.sendMonitorsNow(app);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // Storing ACTIVE in the MAIN process's store is enough to turn sending on.
        new SdkStateDao(app, SdkProcess.MAIN).setState(SdkState.ACTIVE);
        DevTools.sendMonitorsNow(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast, addressed explicitly to PlacerReceiver through its component.
        assertEquals(1, sent.size());
        assertEquals("com.talsanix.action.MONITOR_REPORT", sent.get(0).getAction());
        assertEquals("com.talsanix.client.PlacerReceiver", sent.get(0).getComponent().getClassName());
    }

    @Test
    public void noPermissionDialogFromAndroid11On() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DevTools.showRuntimePermissionsDialog(activity);
        // No permission was requested, so no system dialog was shown.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
