package com.talsanix.lifestats.ui;

import android.content.Intent;
import android.os.Bundle;

import com.hololo.tutorial.library.Step;
import com.hololo.tutorial.library.TutorialActivity;
import com.talsanix.lifestats.R;

/**
 * Two-page tutorial that SplashActivity opens on first launch. Every way out of it leads to
 * MainActivity.
 */
public class OnboardingActivity extends TutorialActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the page indicator drawables
        setIndicatorSelected(R.drawable.circle_white);
        setIndicator(R.drawable.circle_black);

        // Pages appear in the order they are added, so the welcome page comes first and the
        // privacy policy page last.
        addFragment(new Step.Builder().setTitle(getString(R.string.welcome_title))
                .setContent(getString(R.string.welcome_content))
                .setBackgroundColor(getResources().getColor(R.color.colorPrimary)) // int background color
                .setDrawable(R.mipmap.ic_launcher) // int top drawable
                .setView(R.layout.tutorial_layout)
                .build());

        addFragment(new Step.Builder().setTitle(getString(R.string.privacy_policy_title))
                .setContent(getString(R.string.privacy_policy_content))
                .setBackgroundColor(getResources().getColor(R.color.colorPrimary)) // int background color
                .setDrawable(R.mipmap.ic_launcher) // int top drawable
                .setView(R.layout.privacy_policy_layout)
                .build());

    }

    @Override
    public void currentFragmentPosition(int position) {
        // when fragment change, this function will trigger.
    }

    @Override
    public void finishTutorial() {
        // when tutorial finished.

        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the tutorial from the back stack, so pressing back in MainActivity
        // cannot return here.
        finish();
    }

    /**
     * With no super call, back never closes the tutorial. The user can only move through the pages
     * to the end.
     */
    @Override
    public void onBackPressed() {
        // leave this empty to disable back button
    }
}
