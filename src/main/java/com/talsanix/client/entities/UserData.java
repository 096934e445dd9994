package com.talsanix.client.entities;

import java.util.Map;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class UserData {
    public Map<String, String> getData() { return null; }
}
