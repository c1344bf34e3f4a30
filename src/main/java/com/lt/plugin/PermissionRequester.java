/*
 * Keeps one pending permission request at a time and routes its outcome to a callback, with a
 * toast on denial. It also forwards onActivityResult to one settable listener. A new request while
 * one is pending replaces the stored callback and message.
 */
package com.lt.plugin;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.widget.Toast;

/**
 * An activity that asks for permissions and hands activity results to a listener.
 */
public class PermissionRequester extends Activity {
    private PermissionCallback permissionCallback;
    private int deniedMessage;
    private ActivityResultListener activityResultListener;

    public interface PermissionCallback {
        void onResult(boolean allow);
    }

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public void requestPermission(PermissionCallback callback, int deniedMessage, String... permissions) {
        for (String permission : permissions) {
            // Asks only if some permission is missing. If all are granted, or the list is empty,
            // the callback gets true at once with no system prompt.
            if (checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                this.permissionCallback = callback;
                this.deniedMessage = deniedMessage;
                // The whole list is requested, not just the missing permission, under request code
                // 1.
                requestPermissions(permissions, 1);
                return;
            }
        }
        callback.onResult(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = permissionCallback;
        // Cleared before calling back, so a repeated or stray result is ignored.
        permissionCallback = null;
        if (callback == null)
            return;
        // An empty result, as after an interrupted request, counts as denied.
        boolean allow = grantResults.length > 0;
        for (int result : grantResults)
            allow &= result == PackageManager.PERMISSION_GRANTED;
        if (!allow)
            Toast.makeText(this, deniedMessage, Toast.LENGTH_LONG).show();
        callback.onResult(allow);
    }

    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultListener != null)
            activityResultListener.onActivityResult(requestCode, resultCode, data);
    }

    public FragmentManager getDialogFragmentManager() {
        return getFragmentManager();
    }
}
