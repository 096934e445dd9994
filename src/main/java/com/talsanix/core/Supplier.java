/*
 * Supplies one value of type T on demand through get().
 */
package com.talsanix.core;

public interface Supplier<T> {
    T get();
}
