/*
 * Two-value callback; the test passes bytes done and the total.
 */
package com.lt.plugin;

public interface ProgressCallback<A, B> {
    void callback(A first, B second);
}
