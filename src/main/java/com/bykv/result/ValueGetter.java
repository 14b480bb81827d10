package com.bykv.result;

/**
 * A value computed when it is read: ValueSetBuilder stores it like any other value and its typed
 * reads call get() each time.
 */
public interface ValueGetter<T> {
    /**
     * Runs again on each typed read, so two reads may give different values.
     */
    T get();
}
