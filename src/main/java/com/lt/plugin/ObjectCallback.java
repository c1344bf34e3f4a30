/*
 * Single-value callback used for plug-in and helper results.
 */
package com.lt.plugin;

public interface ObjectCallback<T> {
    void callback(T value);
}
