// Stand-in for the download client that the app bundles: progress of a download, on the main thread.
package com.d.b;

public interface x {
    void ʻ(long downloaded, long total);
}
