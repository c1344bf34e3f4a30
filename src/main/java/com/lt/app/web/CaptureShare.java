/*
 * Takes a bitmap of a BrowserView, either the visible area or the full page, and saves it to the
 * gallery. After a successful save it can open a share chooser for the image. Capture only starts
 * when the view's context is a HostActivity and App.hasModule(54, true) is true; otherwise the
 * R.string.m_n message is shown.
 */
package com.lt.app.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.linchixs.app.xni8m07.R;
import com.lt.app.App;
import com.lt.app.AppUtils;
import com.lt.app.HostActivity;
import com.lt.plugin.ObjectCallback;
import com.lt.plugin.PluginUtils;
import com.web.BrowserView;

public class CaptureShare {
    public static void capture(BrowserView webView, boolean fullPage, boolean share ){
        // A missing view or context, or a context that is not a HostActivity, returns with no
        // message.
        if (webView == null || webView.getContext() == null) return ;
        if (!(webView.getContext() instanceof HostActivity)) return;
        if (App.hasModule(54, true)) {
            startCapture(webView, fullPage, share);
        }else{
            AppUtils.showMessage(webView.getContext(), R.string.m_n);
        }
    }

    private static void startCapture(BrowserView webView, boolean fullPage, boolean shareImage) {
        try {
            final Context context = webView.getContext();
            // The context is captured before the asynchronous callback. The share flag is passed
            // through to the save step.
            webView.captureBitmap(fullPage, bmp -> saveBitmap(context, shareImage, bmp));
        }catch (Exception ex){
            // Only exceptions thrown while starting the capture are logged here.
            ex.printStackTrace();
        }
    }

    private static void saveBitmap(Context context, boolean share, Bitmap bmp) {
        PluginUtils.saveImageToGallery(context, bmp, new ObjectCallback() {
            @Override
            public void callback(Object p) {
                // The gallery helper reports its result as an Object, which is cast to Uri.
                onAfterSave((Uri) p);
            }

            public void onAfterSave(Uri uri){
                // A null Uri shows no toast and skips sharing.
                if (uri != null) {
                    Toast.makeText(context, R.string.capture_saved, Toast.LENGTH_SHORT).show();
                    if (share)
                        shareImage(context, uri);
                }
            }
        });
    }

    private static void shareImage(Context context, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/jpg");
        try {
            // The chooser is titled with R.string.share_to. An exception from startActivity is
            // logged and the share is dropped.
            context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share_to)));
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
