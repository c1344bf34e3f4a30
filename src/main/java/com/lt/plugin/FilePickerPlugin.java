package com.lt.plugin;

import android.content.Intent;
import android.net.Uri;

/**
 * Plug-in that picks files in place of the system picker.
 */
public interface FilePickerPlugin {
    void pick(PermissionRequester activity, int type, int requestCode);

    /**
     * Reads the activity result of the pick into the chosen Uris.
     */
    Uri[] parseResult(Intent data);
}
