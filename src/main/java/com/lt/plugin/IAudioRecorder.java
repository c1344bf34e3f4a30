package com.lt.plugin;

import java.io.File;

/**
 * Plug-in that records audio and hands back the file, or null.
 */
public interface IAudioRecorder {
    /**
     * A PermissionRequester, so the plug-in can ask for permissions itself.
     */
    void record(PermissionRequester activity, ObjectCallback<File> callback);
}
