package com.talsanix.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigControllerTest {

    private static SdkConfigController controllerWith(Boolean enabled, String... disabledVersions) {
        SdkConfigController controller = SdkConfigController.getInstance();
        controller.setConfig(new SdkConfig(null, Arrays.asList(disabledVersions), enabled, null, null, null, null));
        return controller;
    }

    @After
    public void clearConfig() {
        SdkConfigController.getInstance().setConfig(null);
    }

    @Test
    public void disabledVersionsMatchDigitsAndSkipWildcards() {
        SdkConfigController controller = controllerWith(true, "2.1.*");
        assertTrue(controller.isSdkDisabled("2.1.7"));
        assertFalse(controller.isSdkDisabled("2.2.0"));
        // a pattern longer than the version does not match past its end
        assertFalse(controllerWith(true, "2.1.10").isSdkDisabled("2.1.1"));
    }

    @Test
    public void missingOrFalseEnabledFlagDisablesAndNoConfigEnables() {
        assertTrue(controllerWith(null).isSdkDisabled("2.1.7"));
        assertTrue(controllerWith(false).isSdkDisabled("2.1.7"));
        SdkConfigController.getInstance().setConfig(null);
        assertFalse(SdkConfigController.getInstance().isSdkDisabled("2.1.7"));
    }
}
