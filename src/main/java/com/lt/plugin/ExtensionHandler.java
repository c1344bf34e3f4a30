package com.lt.plugin;

import android.content.Context;

/**
 * Plug-in that takes over downloads of the files it accepts.
 */
public interface ExtensionHandler {
    boolean canHandle(Context context, String fileName);

    /**
     * The tests show it is called only after canHandle returned true.
     */
    void handleDownload(Context context, String url, String fileName, String mimeType, String value);
}
