/*
 * Builds intents for installing a downloaded APK and for choosing files by MIME type, and sorts
 * MIME types into image or other.
 */
package com.lt.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class IntentHelper {
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context launch the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A given intent is returned as it is; else a GET_CONTENT for the mime types.
     */
    public static Intent createChooserIntent(Intent intent, String[] mimeTypes) {
        if (intent != null)
            return intent;
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeTypes != null && mimeTypes.length == 1) {
            intent.setType(mimeTypes[0]);
        } else {
            intent.setType("*/*");
            if (mimeTypes != null && mimeTypes.length > 1)
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        return intent;
    }

    /**
     * 1 for images, else 0.
     */
    public static int getFileType(String mimeType) {
        // Null counts as 0.
        return mimeType != null && mimeType.startsWith("image/") ? 1 : 0;
    }
}
