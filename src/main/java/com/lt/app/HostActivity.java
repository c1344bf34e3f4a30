/*
 * Shows the configured page in a BrowserView and connects the page to native helpers: downloads go
 * to DownloadHandler, file inputs to FileChooser, and the JavaScript object "lt" to CaptureShare.
 * Every handler is attached before loadUrl, so the first load already has them; the address is
 * config key 1.
 */
package com.lt.app;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lt.app.web.CaptureShare;
import com.lt.app.web.DownloadHandler;
import com.lt.app.web.FileChooser;
import com.lt.plugin.PermissionRequester;
import com.web.BrowserView;

/**
 * The start: shows the home page in a BrowserView and serves what the page asks.
 */
public class HostActivity extends PermissionRequester {
    private BrowserView browserView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        browserView = new BrowserView(this);
        setContentView(browserView);
        browserView.getSettings().setJavaScriptEnabled(true);
        browserView.setDownloadListener(new DownloadHandler(this));
        browserView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                int flags = 1;
                for (String type : params.getAcceptTypes()) {
                    if (type.startsWith("image/")) flags |= 2;
                    if (type.startsWith("video/")) flags |= 8;
                    if (type.startsWith("audio/")) flags |= 4;
                }
                FileChooser.start(HostActivity.this, flags, params.createIntent(), params.getAcceptTypes(), callback::onReceiveValue);
                // True tells WebView to wait for the callback, which must then be answered once.
                return true;
            }
        });
        browserView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void capture(boolean fullPage, boolean share) {
                // Bridge methods run off the UI thread, so the capture is posted to it.
                runOnUiThread(() -> CaptureShare.capture(browserView, fullPage, share));
            }
        }, "lt");
        browserView.loadUrl(App.getConfig().getValue(1));
    }
}
