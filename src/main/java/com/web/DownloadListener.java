package com.web;

/**
 * The BrowserView's download listener.
 */
public interface DownloadListener extends android.webkit.DownloadListener {
}
