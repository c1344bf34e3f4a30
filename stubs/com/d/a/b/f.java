// Stand-in for the async library that the app bundles: the callback of a future, on the main thread.
package com.d.a.b;

public interface f<T> {
    void onCompleted(Exception e, T result);
}
