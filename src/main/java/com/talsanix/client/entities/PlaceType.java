package com.talsanix.client.entities;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public enum PlaceType {
    Other
}
