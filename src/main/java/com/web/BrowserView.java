package com.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

import com.lt.plugin.ObjectCallback;

/**
 * The WebView that shows the app's page.
 */
public class BrowserView extends WebView {
    public BrowserView(Context context) {
        super(context);
    }

    /**
     * Draws the visible part, or the whole page, into a bitmap and hands it on after layout.
     */
    public void captureBitmap(boolean fullPage, ObjectCallback<Bitmap> callback) {
        // Posted so it runs after layout, once measured sizes are set; a size of 0 makes
        // createBitmap throw.
        post(() -> {
            // Content height is in CSS pixels: 1000 at density 2.0 gives 2000.
            int pageHeight = (int) (getContentHeight() * getResources().getDisplayMetrics().density);
            // The measured size: a WebView's frame is kept by its engine.
            int height = getMeasuredHeight();
            // ARGB_8888 takes 4 bytes a pixel, so 1080 × 2000 is about 8.6 MB.
            Bitmap bitmap = Bitmap.createBitmap(getMeasuredWidth(), fullPage ? Math.max(height, pageHeight) : height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A full page keeps y at 0 so drawing starts at the page top.
            canvas.translate(-getScrollX(), fullPage ? 0 : -getScrollY());
            draw(canvas);
            callback.callback(bitmap);
        });
    }
}
