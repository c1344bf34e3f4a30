/*
 * Downloads an APK from a fixed URL into app-specific external storage and hands it to the
 * installer once the download finishes. A caller may pass a dialog title; a non-empty title shows
 * a modal progress dialog whose cancel button stops the download. A listener may also be passed to
 * receive raw byte progress. The running request and the dialog are kept in fields. This lets the
 * progress callback, the cancel button and the completion callback all reach them.
 */
package com.lt.app.web;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.linchixs.app.xni8m07.R;
import com.lt.app.IntentHelper;
import com.lt.plugin.PluginUtils;
import com.lt.plugin.ProgressCallback;

import java.io.File;

public class ApkDownloader {
    private final String url;
    private final Context context;
    /**
     * Set only when a non-empty title is given. It is reset to null on completion so that later
     * progress updates skip it.
     */
    private com.afollestad.materialdialogs.MaterialDialog progressDialog = null;
    /**
     * Kept so the cancel button can stop the request. The completion callback also reads it to
     * tell a user cancel apart from a real failure.
     */
    private Future<File> downloadTask = null;

    public ApkDownloader(Context context, String url){
        this.context = context;
        this.url = url;
    }

    public void download(String dialogTitle){
        downloadWithListener(dialogTitle, null);
    }

    /**
     * 下载APK文件至外部目录
     */
    public void downloadWithListener(String dialogTitle, final ProgressCallback<Long, Long> listener){
        // The dialog cannot be closed with back or an outside tap, so the negative button is the
        // only way the user can stop the download.
        if (!TextUtils.isEmpty(dialogTitle))
            progressDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                    .title(dialogTitle)
                    .content(R.string.downloading)
                    .progress(false, 0, true)
                    .cancelable(false)
                    .negativeText(R.string.cancel)
                    .onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            if (downloadTask != null){
                                downloadTask.cancel();
                            }
                        }
                    }).show();
        final String path;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir != null) {
            if (!dir.exists())
                dir.mkdirs();
            // The fixed name means each download overwrites the previous one.
            File downloadFile = new File(dir, "lt.ver.apk");
            path = downloadFile.getAbsolutePath();
        }else {
            // Fallback used when the external files directory is unavailable. A null result shows
            // a toast and returns before any request is started.
            File updateFile = PluginUtils.getDownloadFile(context,"lt.ver.apk");
            if (updateFile == null){
                Toast.makeText(context, "无法保存文件", Toast.LENGTH_LONG).show();
                return;
            }
            path = updateFile.getAbsolutePath();
        }
        Log.d("YM", path);
        downloadTask = Ion.with(context).load(url).progressHandler(new com.koushikdutta.ion.ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                if (progressDialog != null) {
                    // Byte counts are shown in KiB. For example, 10,485,760 bytes gives a maximum
                    // of 10240.
                    progressDialog.setMaxProgress((int) total / 1024);
                    progressDialog.setProgress((int) downloaded / 1024);
                }
                if (listener != null)
                    listener.callback(downloaded, total);
            }
        }).write(new File(path))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (e != null){
                            e.printStackTrace();
                        }
                        // Success needs no error, an existing file, and a size above 512 << 10 =
                        // 524,288 bytes. A smaller file goes to the failure branch.
                        if (e == null && result != null && result.exists() && result.length() > (512 << 10)) {
                            IntentHelper.installApk(context, path);
                        }else{
                            // A cancelled download skips the failure toast.
                            if (!downloadTask.isCancelled()) {
                                Toast.makeText(context, R.string.down_file_fail, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }


}
