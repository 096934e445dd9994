package com.talsanix.lifestats.ui;

import android.app.Activity;

/**
 * Base class of the app's screens.
 */
public class BaseActivity extends Activity {
}
