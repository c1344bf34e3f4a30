// Stand-in for the async library that the app bundles: a future that completes once and hands its
// outcome to the callback later on the main thread, never inside the call that sets the callback.
package com.d.a.b;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CancellationException;

public class e<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private f<T> callback;
    private boolean done, cancelled;
    private Exception error;
    private T result;

    /** Sets the callback and returns this future. */
    public synchronized e<T> ʻ(f<T> callback) {
        this.callback = callback;
        if (done) deliver();
        return this;
    }

    /** Cancels: the callback gets a CancellationException. */
    public boolean ʼ() {
        synchronized (this) {
            if (done) return false;
            cancelled = true;
        }
        complete(new CancellationException(), null);
        return true;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /** Completes the future; only the first completion counts. */
    public synchronized void complete(Exception error, T result) {
        if (done) return;
        done = true;
        this.error = error;
        this.result = result;
        if (callback != null) deliver();
    }

    private void deliver() {
        f<T> target = callback;
        mainHandler.post(() -> target.onCompleted(error, result));
    }
}
