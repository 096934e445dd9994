package com.talsanix.lifestats.ui;

import android.os.Bundle;

import com.talsanix.lifestats.R;

/**
 * The app's main screen, where SplashActivity and OnboardingActivity lead.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
