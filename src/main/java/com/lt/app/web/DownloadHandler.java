/*
 * Decides how each download request from the web view is handled. First it tries the extension
 * handler plugin. Next it offers APK files through a confirmation dialog that starts
 * ApkDownloader. Any other download is opened with AppUtils.openUrl.
 */
package com.lt.app.web;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.linchixs.app.xni8m07.R;
import com.lt.app.App;
import com.lt.app.AppUtils;
import com.lt.plugin.ExtensionHandler;
import com.lt.plugin.PluginManager;
import com.web.DownloadListener;

public class DownloadHandler implements DownloadListener {
    private final Context context;

    public DownloadHandler(Context context){
        this.context = context;
    }

    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // The name is guessed from the URL, the Content-Disposition header and the MIME type. Only
        // this name drives the branch choice below.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        Log.d("YM-FileName", fileName);
        ExtensionHandler extensionHandler = PluginManager.getExtensionHandler();
        // The plugin path needs a registered handler, App.hasModule(51, true), and the handler's
        // canHandle to accept the guessed name. Evaluation stops at the first false check.
        if (extensionHandler != null && App.hasModule(51, true) && extensionHandler.canHandle(context, fileName)){
            // The handler also receives App.getConfig().getValue(17) along with the URL, name and
            // MIME type.
            extensionHandler.handleDownload(context, url, fileName, mimeType, App.getConfig().getValue(17));
        } else
        if (!TextUtils.isEmpty(fileName) && fileName.toLowerCase().endsWith(".apk")){
            new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                    .title(R.string.down)
                    .content(R.string.down_apk)
                    .cancelable(false)
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.down)
                    .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            // Each confirmation creates a new ApkDownloader. Passing a title makes
                            // it show its progress dialog.
                            new ApkDownloader(context, url).download(context.getString(R.string.down));
                        }
                    }).show();
        }else{
            // This fallback also covers an empty guessed name.
            AppUtils.openUrl(context, url, true);
        }
    }
}
