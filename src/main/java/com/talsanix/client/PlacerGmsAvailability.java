package com.talsanix.client;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class PlacerGmsAvailability {
    public static boolean isGMSAvailable() { return false; }
}
