package com.talsanix.client.entities;

/**
 * The type of a place. A place's type_id is the ordinal, and its type the name.
 */
public enum PlaceType {
    Other
}
