/*
 * Sends the first launch ever to the onboarding screen and every later launch to the main screen,
 * then clears the first-launch flag and closes itself.
 */
package com.talsanix.lifestats.ui;

import android.content.Intent;
import android.os.Bundle;

import com.talsanix.lifestats.GeneralUtils;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;

        if (GeneralUtils.isFirstLaunchEver(getApplicationContext())) {
            intent = new Intent(this, OnboardingActivity.class);
        } else{
            intent = new Intent(this, MainActivity.class);
        }

        startActivity(intent);
        // The flag is cleared on this launch regardless, so onboarding is offered only once.
        GeneralUtils.setFirstLaunchEver(getApplicationContext(), false);

        finish();
    }
}
