/*
 * Robolectric tests that drive HostActivity through its BrowserView's shadow: downloads, extension
 * plug-ins, APK install, page capture and file choosing. A local HTTP server on a free port
 * answers by path, which fixes each download's size or failure. Modules are switched by writing
 * config key 0 at run time, and work posted to the main looper runs only when the test idles it.
 */
package com.lt.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.linchixs.app.xni8m07.R;
import com.lt.app.web.ApkDownloader;
import com.lt.app.web.DownloadHandler;
import com.sun.net.httpserver.HttpServer;
import com.web.BrowserView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
    private HostActivity activity;
    private ShadowActivity shadow;
    private ShadowWebView web;
    private HttpServer server;
    /**
     * Holds the slow.apk response open until it is counted down, at the latest when the test ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Starts non-null so that a null delivered by the chooser can be told apart from no delivery.
     */
    private Uri[] picked = {Uri.EMPTY};

    @Before
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so HostActivity.onCreate
        // has built the page.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        shadow = shadowOf(activity);
        web = shadowOf((BrowserView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // Port 0 lets the system pick a free port; url() reads the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            // small.apk is 512 << 10 = 524288 bytes, missing.apk is -1, and every other path is
            // 600 << 10 = 614400 bytes.
            int size = name.equals("/small.apk") ? 512 << 10 : name.equals("/missing.apk") ? -1 : 600 << 10;
            // A length of -1 sends no body, which suits the 404.
            exchange.sendResponseHeaders(size < 0 ? 404 : 200, size < 0 ? -1 : size);
            try (OutputStream out = exchange.getResponseBody()) {
                // slow.apk writes 1 KiB and then blocks for up to 10 seconds, leaving a download
                // in progress that the test can cancel.
                if (name.equals("/slow.apk")) {
                    out.write(new byte[1024]);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                } else if (size > 0) {
                    out.write(new byte[size]);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Frees a handler still blocked on slow.apk before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds and fails with "timed out" after that.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs tasks posted to the main looper, which the paused looper does not run by itself
            // while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(MaterialDialog dialog, DialogAction button) {
        dialog.getActionButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download(String name) {
        // Calls the page's download listener as WebView would, with null content disposition and
        // MIME type and a length of 0.
        web.getDownloadListener().onDownloadStart(url(name), "ua", null, null, 0);
    }

    @Test
    public void startsWithHomePageAndPageServices() {
        assertTrue(activity.getApplication() instanceof App);
        // The page address comes from config key 1, which the test expects to be about:blank.
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertTrue(web.getDownloadListener() instanceof DownloadHandler);
        assertNotNull(web.getWebChromeClient());
        assertNotNull(web.getJavascriptInterface("lt"));
    }

    // Downloads from the page
    @Test
    public void pageDownloadOfOtherFileOpensUrlElsewhere() {
        // A non-APK file with no accepting plug-in is expected to open in another app as
        // ACTION_VIEW of the URL with NEW_TASK.
        web.getDownloadListener().onDownloadStart(url("a.pdf"), "ua", null, "application/pdf", 0);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url("a.pdf"), intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void extensionPluginGetsDownloadOnlyWithModule51AndItsConsent() {
        // The plug-in's fields are static, so they are reset before use.
        TestExtensionHandler.accept = true;
        TestExtensionHandler.handled = null;
        // With module 51 not listed in config key 0, the plug-in is skipped even though it
        // accepts, and the URL opens elsewhere.
        download("a.zip");
        assertNull(TestExtensionHandler.handled);
        assertNotNull(shadow.getNextStartedActivity());

        // Listing module 51 enables the plug-in; config key 17 is the value the test expects
        // handleDownload to receive.
        App.getConfig().setProperty("0", "51");
        App.getConfig().setProperty("17", "v17");
        // Enabled but declining: canHandle returning false still falls back to opening the URL.
        TestExtensionHandler.accept = false;
        download("a.zip");
        assertNull(TestExtensionHandler.handled);
        assertNotNull(shadow.getNextStartedActivity());

        // Accepting: handleDownload gets the file name and config key 17, and no activity starts.
        TestExtensionHandler.accept = true;
        download("a.zip");
        assertEquals("a.zip v17", TestExtensionHandler.handled);
        assertNull(shadow.getNextStartedActivity());
    }

    // APK download and install
    @Test
    public void apkFromPageIsConfirmedDownloadedAndInstalled() throws Exception {
        // An APK download first asks for confirmation, then shows a separate progress dialog that
        // closes once the file is complete.
        download("big.apk");
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.down_apk), confirm.getContentView().getText().toString());
        click(confirm, DialogAction.POSITIVE);
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotSame(confirm, progress);
        // await keeps idling the looper until the progress dialog closes.
        await(() -> !progress.isShowing());
        Intent install = shadow.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at lt.ver.apk in a Download folder, and the file holds the
        // whole 614400-byte body.
        assertTrue(install.getData().getPath().endsWith("/Download/lt.ver.apk"));
        assertEquals(600 << 10, new java.io.File(install.getData().getPath()).length());
    }

    @Test
    public void smallOrMissingApkFailsWithToastAndCancelIsSilent() throws Exception {
        long[] counts = new long[2];
        // Records the last progress pair the downloader reports.
        new ApkDownloader(activity, url("small.apk")).downloadWithListener(null, (done, total) -> {
            counts[0] = done;
            counts[1] = total;
        });
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.down_file_fail), ShadowToast.getTextOfLatestToast());
        // Both counts reach 524288, so the whole 512 KiB body arrives and the download still ends
        // in the failure toast.
        assertArrayEquals(new long[]{512 << 10, 512 << 10}, counts);
        ShadowToast.reset();

        new ApkDownloader(activity, url("missing.apk")).download("t");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.down_file_fail), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // slow.apk stays in progress, so the negative button cancels a live download that should
        // show no toast and start no installer.
        new ApkDownloader(activity, url("slow.apk")).download("t");
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        click(progress, DialogAction.NEGATIVE);
        await(() -> !progress.isShowing());
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadow.getNextStartedActivity());
    }

    // Capture and share
    private void capture(boolean share) throws Exception {
        Object lt = web.getJavascriptInterface("lt");
        // The bridge object is an anonymous class, so its method is found reflectively;
        // setAccessible suppresses the access check.
        java.lang.reflect.Method method = lt.getClass().getMethod("capture", boolean.class, boolean.class);
        method.setAccessible(true);
        method.invoke(lt, true, share);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageCaptureIsSavedAndShared() throws Exception {
        App.getConfig().setProperty("0", "54");
        capture(true);
        assertEquals(activity.getString(R.string.capture_saved), ShadowToast.getTextOfLatestToast());
        // Sharing is expected as a chooser titled share_to around a send intent whose stream is
        // the saved gallery image.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getText(R.string.share_to), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(saved.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void captureNeedsModule54AndSharesOnlyWhenAsked() throws Exception {
        // The test expects the shipped config to lack module 54, so capture shows the m_n toast
        // and starts nothing.
        capture(true);
        assertEquals(activity.getString(R.string.m_n), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        App.getConfig().setProperty("0", "54");
        capture(false);
        assertEquals(activity.getString(R.string.capture_saved), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
    }

    // File choosing for the page
    private void choose(String type) {
        // Calls the chrome client as WebView would for an input that accepts one type; results
        // land in picked.
        web.getWebChromeClient().onShowFileChooser(null, uris -> picked = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedFileReachesThePage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        choose("");
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // The request code the test expects for the plain file picker.
        assertEquals(5173, request.requestCode);
        Uri first = Uri.parse("content://files/1"), second = Uri.parse("content://files/2");
        // A multi-select result arrives as ClipData, and both Uris are expected in order.
        ClipData clip = ClipData.newRawUri(null, first);
        clip.addItem(new ClipData.Item(second));
        Intent data = new Intent();
        data.setClipData(clip);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{first, second}, picked);
    }

    @Test
    public void deniedPermissionOrCancelledSheetHandsBackNull() {
        choose("");
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        // Denial is delivered straight to PermissionRequester, which shows perm_no_rw, and the
        // page gets null.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.perm_no_rw), ShadowToast.getTextOfLatestToast());
        assertNull(picked);

        // Reset to non-null so that the next null proves the cancelled sheet answered.
        picked = new Uri[0];
        // An image input opens an action sheet, and its cancel button hands back null.
        choose("image/*");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(picked);
    }

    @Test
    public void photoHandsBackItsMediaStoreUriAndAudioNeedsModule87() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose("image/*");
        // Item 0 of the image sheet is expected to start the camera under request code 5174.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(5174, request.requestCode);
        // The camera writes to a MediaStore image Uri passed as EXTRA_OUTPUT.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        // The camera returns no data, so the page receives the EXTRA_OUTPUT Uri itself.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, picked);

        choose("audio/*");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 0 of the audio sheet, without module 87 in the config, is expected to show the
        // fixed alert text.
        assertEquals("没有选购录音插件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
