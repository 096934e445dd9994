package com.talsanix.client;

import android.content.Context;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class ActivationPatch {
    public static void invokePendingIntents(Context context) { }
}
