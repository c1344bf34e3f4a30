/*
 * Helpers shared with plug-ins: a private download location, saving a bitmap to the gallery,
 * simple alerts and file Uris.
 */
package com.lt.plugin;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

public class PluginUtils {
    /**
     * A file in the app's own storage, or null when no folder can be made.
     */
    public static File getDownloadFile(Context context, String name) {
        File dir = new File(context.getFilesDir(), "download");
        // Null when the folder is absent and mkdirs fails, for example when a plain file holds
        // that name; the returned file itself is not created.
        return dir.isDirectory() || dir.mkdirs() ? new File(dir, name) : null;
    }

    /**
     * Saves the bitmap as a JPEG into the gallery; the callback gets its Uri, or null on failure.
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap, ObjectCallback<Uri> callback) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(2);
        // The display name comes from the current time in milliseconds.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // Any exception, whether from insert or from writing, ends in a null Uri instead of
            // propagating.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // Compressed as JPEG at quality 90; a false result from compress also reports
                // null.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
                    uri = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            uri = null;
        }
        // The callback runs synchronously on the caller's thread.
        callback.callback(uri);
    }

    public static void alert(Context context, String message) {
        // A null button listener just dismisses the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void notifyPluginMissing(Context context) {
        alert(context, "没有安装所需的插件");
    }

    public static Uri getUriForFile(Context context, File file) {
        return Uri.fromFile(file);
    }
}
