/*
 * Robolectric tests for the two download paths through a launched MainActivity. One path is a
 * plain URL from the WebView's download listener; the other is a base64 data URL or an error value
 * passed in through the page's downloadBase64 bridge. The work runs on the module's background
 * thread, so each test polls with waitFor before it asserts on the shadow DownloadManager, the
 * content resolver or the toast.
 */
package com.fenrofen.browser;

import static com.fenrofen.browser.TestSupport.launch;
import static com.fenrofen.browser.TestSupport.page;
import static com.fenrofen.browser.TestSupport.waitFor;
import static com.fenrofen.browser.TestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadModuleTest {

    @Test
    public void downloadListenerEnqueuesTheUrlWithTheSystemDownloadManager() throws Exception {
        MainActivity activity = launch();
        String url = "https://example.com/files/report.pdf";
        // The arguments are the URL, the user agent, an empty Content-Disposition, the MIME type
        // and the content length.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 10);

        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The enqueue happens on the worker thread, so the request count is polled rather than
        // read at once.
        waitFor(() -> manager.getRequestCount() == 1);
        DownloadManager.Request request = manager.getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void base64DownloadWritesTheDecodedBytesIntoDownloads() throws Exception {
        MainActivity activity = launch();
        // The bytes include 0 and 0xfe, so any text-based handling of the payload would show up as
        // a mismatch.
        byte[] bytes = {0, 1, 2, (byte) 0xfe, 'h', 'i'};
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Robolectric answers the first insert with <table>/1.
        resolver.registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written);

        page(activity).downloadBase64("data:application/octet-stream;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));

        waitFor(() -> written.size() == bytes.length);
        assertArrayEquals(bytes, written.toByteArray());
        // The insert went into MediaStore's Downloads collection, which shows that the MediaStore
        // branch of the save was taken.
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
    }

    @Test
    public void errorValueOnlyTellsTheUser() throws Exception {
        MainActivity activity = launch();
        page(activity).downloadBase64("error:Failed to fetch");

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Failed to fetch"));
        // An error value must only show its text in a toast and must create no file.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }
}
