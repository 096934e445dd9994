package com.talsanix.monitor;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public abstract class Monitor {
}
