package com.talsanix.client;

import android.content.Context;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class GmsActivityTransitionHelper {
    public static GmsActivityTransitionHelper getInstance(Context context) { return null; }
    public static boolean isGmsUpToDate() { return false; }
    public static String transitionName(int type) { return null; }
    public static String activityTypeName(int type) { return null; }
    public void requestActivityUpdates() { }
    public void unregisterActivityUpdates() { }
}
