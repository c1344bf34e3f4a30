/*
 * Serves a web page's file request by letting the user choose a file, take a photo, record video
 * or record audio. It returns the chosen Uris through ResultCallback. start creates one instance
 * per request, guarded by the static instance field. showChooser turns the flag bits into options
 * and either runs the only option directly or shows a list dialog. Each option requests
 * permissions through PermissionRequester, registers this object as the activity result listener,
 * then starts an activity with its own request code. onActivityResult turns the returned intent,
 * or the captured photo, into a Uri array. Denials, non-OK results and launch failures deliver
 * null.
 */
package com.lt.app.web;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import com.linchixs.app.xni8m07.R;
import com.lt.app.App;
import com.lt.app.IntentHelper;
import com.lt.plugin.FilePickerPlugin;
import com.lt.plugin.IAudioRecorder;
import com.lt.plugin.PermissionRequester;
import com.lt.plugin.PluginManager;
import com.lt.plugin.PluginUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileChooser implements com.a.a.a.a_2, PermissionRequester.ActivityResultListener {
    /**
     * Holds the pending chooser from start until an option is picked or the dialog is dismissed.
     * While it is set, start ignores new requests.
     */
    private static FileChooser instance;
    private final PermissionRequester activity;
    /**
     * Flag bits as read by showChooser: 1 picks a file, 2 takes a photo, 4 records audio and 8
     * records video.
     */
    private final int flags;
    /**
     * When non-null, launchFilePicker starts this intent directly instead of building one from
     * mimeTypes.
     */
    private final Intent intent;
    private final String [] mimeTypes;
    /**
     * Runs parallel to the dialog items: position i holds the flag bit for item i, so a selected
     * index maps back to an action.
     */
    private final ArrayList<Integer> choices = new ArrayList<>(2);
    private final ResultCallback callback;
    /**
     * Set by launchCamera to the MediaStore entry the camera writes into. It is read back when the
     * 5174 result arrives.
     */
    private Uri captureUri = null;
    private com.a.a.a dialog;

    private FileChooser(PermissionRequester activity, int flags, Intent intent, String[] mimeTypes, ResultCallback callback){
        this.activity = activity;
        this.flags = flags;
        this.intent = intent;
        this.mimeTypes = mimeTypes;
        this.callback = callback;
    }

    /**
     * 弹出选择对话框
     */
    private void showChooser(){
        // Options are added in a fixed order: photo, video, audio, file. For example, flags 6
        // gives photo then audio with no file option, while flags 0 gives only the file option.
        ArrayList<Integer> titles = new ArrayList<>(2);
        choices.clear();
        if ((flags & 2) == 2){
            titles.add(R.string.file_choose_capture);
            choices.add(2);
        }
        if ((flags & 8) == 8){
            titles.add(R.string.file_choose_capture_video);
            choices.add(8);
        }
        if ((flags & 4) == 4){
            titles.add(R.string.file_choose_capture_audio);
            choices.add(4);
        }
        // File choosing is added when bit 1 is set, or as the fallback when no other bit matched.
        if ((flags & 1) == 1 || titles.size() == 0){ //默认 选择文件
            titles.add(R.string.file_choose_choose);
            choices.add(1);
        }
        // With a single option, such as flags 0 or 2, the dialog is skipped and that option runs
        // at once.
        if (choices.size() == 1){ //仅一种选择
            onChoiceSelected(0);
        }else{
            String[] items = new String[titles.size()];
            for (int i = 0; i < items.length; i++){
                items[i] = activity.getString(titles.get(i));
            }
            // The item labels are built in the same order as choices, which the index-based
            // override below relies on.
            dialog = com.a.a.a.ʻ(activity, activity.getDialogFragmentManager())
                    .ʻ(R.string.cancel)
                    .ʻ(items)
                    .ʻ(true)
                    .ʻ(this)
                    .ʼ();
        }
    }

    /**
     * 返回选择结果
     */
    private void deliverResult(Uri[] results){
        // A null callback drops the result.
        if (this.callback != null)
            this.callback.onResult(results);
    }

    /**
     * 选择一个选项后
     */
    private void onChoiceSelected(int which) {
        // The static slot is cleared before the action runs, so a new start can proceed while this
        // action is still waiting for its result.
        instance = null;
        // The argument is a position in choices. For example, with flags 6, position 1 holds 4 and
        // launches the audio recorder.
        switch (this.choices.get(which)){
            case 1: //选择
                requestReadPermission();
                break;
            case 2: //拍摄
                requestCapturePermission();
                break;
            case 4: //录音
                launchAudioRecorder();
                break;
            case 8: //录像
                requestVideoPermission();
                break;
        }
    }

    /**
     * 弹出对话框被取消关闭
     */
    @Override
    public void ʻ(com.a.a.a dialog, boolean byUser) {
        instance = null;
        if (byUser) {
            deliverResult(null);
        }
    }

    @Override
    public void ʻ(com.a.a.a dialog, int index) {
        // The selected index goes through choices to find the action.
        onChoiceSelected(index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is cleared first, making it single-use. Every launch method registers it
        // again before starting an activity.
        activity.setActivityResultListener(null);
        switch (requestCode) {
            case 5173: //选择文件
            case 5174: //拍照
            case 5175: //plugin mode
            case 5176: //录像
            {
                // Any non-OK result, including a user cancel, delivers null for all four codes.
                if (resultCode != Activity.RESULT_OK) {
                    deliverResult(null);
                    return;
                }
                Uri[] results = null;
                if (requestCode == 5174) { //拍照
                    OutputStream os = null;
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode reads only the dimensions and allocates no pixels.
                        options.inJustDecodeBounds = true;
                        InputStream in = activity.getContentResolver().openInputStream(captureUri);
                        BitmapFactory.decodeStream(in, null, options);
                        in.close();
                        int max = Math.max(options.outWidth, options.outHeight);
                        // This is integer division on the long edge. For example, 4000 / 1280 = 3,
                        // which BitmapFactory rounds down to a factor of 2, giving a 2000-pixel
                        // edge. A long edge of 2559 or less yields 1 or 0, and the photo is left
                        // untouched.
                        options.inSampleSize = max / 1280; //按长边 1280 计算采样率
                        if (options.inSampleSize > 1) {
                            int orientation = 0;
                            // Reading EXIF data from a stream needs API 24. On older versions, or
                            // on a read error, orientation stays 0 and no rotation happens.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                try {
                                    InputStream is = activity.getContentResolver().openInputStream(captureUri);
                                    ExifInterface ei = new ExifInterface(is);
                                    is.close();
                                    orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                    // Only the 90, 180 and 270 tags map to a rotation. Mirrored
                                    // and other values leave 0.
                                    switch (orientation) {
                                        case ExifInterface.ORIENTATION_ROTATE_90:
                                            orientation = 90;
                                            break;
                                        case ExifInterface.ORIENTATION_ROTATE_180:
                                            orientation = 180;
                                            break;
                                        case ExifInterface.ORIENTATION_ROTATE_270:
                                            orientation = 270;
                                            break;
                                        default:
                                            orientation = 0;
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            options.inJustDecodeBounds = false;
                            in = activity.getContentResolver().openInputStream(captureUri);
                            Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
                            in.close();
                            if (orientation > 0) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(orientation);
                                // The rotation is written into the pixels because Bitmap.compress
                                // does not carry EXIF orientation into the new JPEG.
                                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                            }
                            // The scaled image overwrites the captured one at the same Uri, as
                            // JPEG at quality 80.
                            os = activity.getContentResolver().openOutputStream(captureUri);
                            bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (os != null) {
                            try {
                                os.flush();
                                os.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // The capture Uri is returned whether the downscale ran, was skipped or
                    // failed.
                    results = new Uri[1];
                    results[0] = captureUri;
                } else if (requestCode == 5176) { //录像
                    Uri video = data.getData();
                    // The video Uri comes from the result data; a missing Uri delivers null.
                    results = video != null ? new Uri[]{video} : null;
                }else if (requestCode == 5175){ //plugin mode
                    Uri[] plugin = null;
                    FilePickerPlugin filePickerPlugin = PluginManager.getFilePicker();
                    if (filePickerPlugin != null){
                        plugin = filePickerPlugin.parseResult(data);
                    }
                    // Read permission is taken on the plugin's Uris before they are passed on.
                    grantUriPermissions(data, plugin);
                    results = processUris(plugin);
                }else{
                    // On API 21 and up, multiple selections arrive in ClipData. Without it, the
                    // platform parser reads the single data Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        //support multiple pick
                        ClipData clipData = data.getClipData();
                        if (clipData != null && clipData.getItemCount() > 0) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                results[i] = clipData.getItemAt(i).getUri();
                            }
                        } else {
                            results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                        }
                    } else {
                        // Before API 21 only the one data Uri is read. Null data leaves results
                        // null.
                        if (data != null) {
                            results = new Uri[1];
                            results[0]= data.getData();
                        }
                    }
                    grantUriPermissions(data, results);
                    results = processUris(results);
                }
                deliverResult(results);
            }
            // Other request codes are ignored after the listener has been cleared.
            break;
        }
    }

    private void grantUriPermissions(Intent data, Uri[] uris){
        // Nothing is done for null data, a null or empty array, or API levels below 19.
        if (data == null || uris == null || uris.length == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        // Only the read-grant bit is kept from the result intent's flags, so this is 0 when that
        // bit is absent. A failure on one Uri is logged and the rest are still processed.
        int takeFlags = (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        for (Uri uri : uris){
            try{
                activity.getContentResolver().takePersistableUriPermission(uri, takeFlags);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * 申请权限
     */
    private void requestReadPermission(){
        // A denial delivers null; a grant opens the picker.
        activity.requestPermission(new PermissionRequester.PermissionCallback() {
            @Override
            public synchronized void onResult(boolean allow) {
                if (!allow){
                    deliverResult(null);
                }else {
                    launchFilePicker();
                }
            }
        }, R.string.perm_no_rw, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void launchFilePicker(){
        // The listener is registered before the activity starts so that the 5173 or 5175 result
        // reaches onActivityResult.
        activity.setActivityResultListener(this);
        try {
            Intent intent = this.intent;
            if (intent != null){
                List<ResolveInfo> result = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (result == null || result.size() == 0){
                    intent.setType("*/*");
                }
                activity.startActivityForResult(intent, 5173);
                return;
            }
            // this.intent is null on this path, so the intent is built from mimeTypes.
            intent = IntentHelper.createChooserIntent(this.intent, this.mimeTypes);
            List<ResolveInfo> result = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (result == null || result.size() == 0){
                intent.setType("*/*");
            }
            // When IntentHelper.getFileType returns 1 and a file picker plugin exists, the plugin
            // is used and its result comes back under 5175.
            if (IntentHelper.getFileType(intent.getType()) == 1){
                FilePickerPlugin filePickerPlugin = PluginManager.getFilePicker();
                if (filePickerPlugin != null) {
                    int picker_type = 1;
                    if (intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)){
                        // The EXTRA_ALLOW_MULTIPLE extra selects the other picker type.
                        picker_type = 36;
                    }
                    filePickerPlugin.pick(activity, picker_type, 5175);
                    return;
                }
            }
            activity.startActivityForResult(intent, 5173);
        }catch(Exception ex){
            ex.printStackTrace();
            deliverResult(null);
            Toast.makeText(activity, R.string.file_choose_fail, Toast.LENGTH_LONG).show();
        }
    }

    private void requestCapturePermission(){
        // Photos need camera plus storage read and write permissions. A denial delivers null.
        activity.requestPermission(this::onCapturePermissionResult, R.string.file_choose_perm_capture_f, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void onCapturePermissionResult(boolean allow){
        if (!allow){
            deliverResult(null);
        }else{
            launchCamera();
        }
    }

    private void launchCamera(){
        activity.setActivityResultListener(this);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        ContentValues values = new ContentValues(2);
        // The display name is the current time in milliseconds followed by .jpg.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The entry is created before launch so the camera writes into it through EXTRA_OUTPUT.
        // Its Uri is then returned as the result.
        captureUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        activity.startActivityForResult(intent, 5174);
    }

    private void launchAudioRecorder(){
        // When App.hasModule(87, true) is false, only an alert is shown and the callback is not
        // called on this path.
        if (!App.hasModule(87, true)){
            PluginUtils.alert(activity, "没有选购录音插件");
            return;
        }
        IAudioRecorder iAudioRecorder = PluginManager.getAudioRecorder();
        // A missing recorder plugin delivers null and shows the plugin-missing notice.
        if (iAudioRecorder == null){
            deliverResult(null);
            PluginUtils.notifyPluginMissing(activity);
            return;
        }
        iAudioRecorder.record(activity, this::onAudioRecorded);
    }

    private void onAudioRecorded(File file){
        if (file != null){
            // The recorded file is converted to a Uri with PluginUtils.getUriForFile. A null file
            // delivers null.
            Uri uri = PluginUtils.getUriForFile(activity, file);
            deliverResult(new Uri[]{uri});
        }else{
            deliverResult(null);
        }
    }

    private void requestVideoPermission(){
        // Video needs the same three permissions as photos but shows its own denial message.
        activity.requestPermission(this::onVideoPermissionResult, R.string.file_choose_perm_capture_v_f, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void onVideoPermissionResult(boolean allow){
        if (!allow){
            deliverResult(null);
        }else{
            launchVideoCapture();
        }
    }

    private void launchVideoCapture(){
        activity.setActivityResultListener(this);
        // No output Uri is supplied, so the video Uri comes from the result data under 5176.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        activity.startActivityForResult(intent, 5176);
    }

    public static synchronized void start(PermissionRequester activity, int flags, Intent intent, String[] mimeTypes, ResultCallback callback){
        // A call made while another request is still pending returns at once, and its callback is
        // never called.
        if (instance != null) return ;
        instance = new FileChooser(activity, flags, intent, mimeTypes, callback);
        instance.showChooser();
    }

    public interface ResultCallback{
        void onResult(Uri [] uris);
    }

    private Uri[] processUris(Uri[] uris){
        // Returns the array unchanged. Both file-picking paths pass through it after taking
        // permissions.
        return uris;
    }
}
