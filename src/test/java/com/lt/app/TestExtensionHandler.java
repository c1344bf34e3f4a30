/*
 * An ExtensionHandler whose answer and last received download sit in static fields, so tests can
 * steer and inspect the instance that ServiceLoader creates.
 */
package com.lt.app;

import android.content.Context;

import com.lt.plugin.ExtensionHandler;

/** The test's own extension plug-in, found through ServiceLoader. */
public class TestExtensionHandler implements ExtensionHandler {
    static boolean accept;
    static String handled;

    @Override
    public boolean canHandle(Context context, String fileName) {
        return accept;
    }

    @Override
    public void handleDownload(Context context, String url, String fileName, String mimeType, String value) {
        // Joins the file name and value with a space, for example "a.zip v17".
        handled = fileName + " " + value;
    }
}
