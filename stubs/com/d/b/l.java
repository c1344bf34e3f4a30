// Stand-in for the download client that the app bundles: an HTTP GET with HttpURLConnection on a
// background thread, the body written to a file, progress and completion on the main thread.
package com.d.b;

import android.content.Context;
import android.os.Handler;

import com.d.a.b.e;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class l {
    private final Handler mainHandler;
    private String url;
    private x progress;

    private l(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public static l ʻ(Context context) {
        return new l(context);
    }

    /** The URL to fetch. */
    public l ʾ(String url) {
        this.url = url;
        return this;
    }

    /** The progress callback. */
    public l ʾ(x progress) {
        this.progress = progress;
        return this;
    }

    /** Starts the download into the file. */
    public e<File> ʼ(File file) {
        e<File> future = new e<>();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() >= 400)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                long total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    long downloaded = 0;
                    for (int n; !future.isCancelled() && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        downloaded += n;
                        long sofar = downloaded;
                        if (progress != null) mainHandler.post(() -> progress.ʻ(sofar, total));
                    }
                }
                future.complete(null, file);
            } catch (Exception ex) {
                future.complete(ex, null);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
        return future;
    }
}
