/*
 * Tests the two options offered on a long-pressed image: saving it to the gallery and reading a QR
 * code from it. Images are built in memory and sent as PNG data URLs, or served by a local
 * HttpServer that returns one PNG and a 404 for any other path. longPressAndChoose calls the page
 * interface's onImageLongPress from a background thread, waits for the options dialog and clicks
 * an item by index. Saved bytes go into an output stream registered on Robolectric's content
 * resolver. Results are checked through the inserted ContentValues, the decoded JPEG size, toasts,
 * dialogs and the clipboard.
 */
package com.fenrofen.browser;

import static com.fenrofen.browser.TestSupport.launch;
import static com.fenrofen.browser.TestSupport.page;
import static com.fenrofen.browser.TestSupport.waitFor;
import static com.fenrofen.browser.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode gives bitmaps real pixels, so PNG and JPEG encoding, decoding and QR
 * detection work on actual image data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProcessingModuleTest {
    /**
     * Item positions in the options dialog's list; the long-click test expects exactly two items.
     */
    private static final int SAVE = 0;
    private static final int READ_QR_CODE = 1;

    /**
     * Only the HTTP test creates a server; in the other tests it stays null, which stopServer
     * checks.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // A delay of zero stops the server at once after each test and frees its port.
        if (server != null) server.stop(0);
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String dataUrl(Bitmap bitmap) {
        // NO_WRAP keeps the base64 on one line, as a URL needs.
        return "data:image/png;base64," + Base64.encodeToString(png(bitmap), Base64.NO_WRAP);
    }

    private static Bitmap plainImage() {
        // 40×30 is the size that assertSavedAsJpeg expects back after a save.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    private static Bitmap qrCode(String text) throws Exception {
        // A 200×200 module matrix; each set bit becomes a black pixel and every other bit a white
        // one, which gives the decoder a high-contrast code.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return bitmap;
    }

    /** Long-presses the image as the injected script does (from the page's thread), then picks an option. */
    private static void longPressAndChoose(MainActivity activity, String src, int option) throws Exception {
        Thread page = new Thread(() -> page(activity).onImageLongPress(src));
        // Joining ensures onImageLongPress has returned before the wait, so any work it posted to
        // the main thread is already queued.
        page.start();
        page.join();
        // waitFor keeps idling the main looper until a dialog exists.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    private static ByteArrayOutputStream galleryFile(MainActivity activity) {
        // The module's bytes for the first gallery insert land in this buffer, which tests poll
        // until it is non-empty.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Robolectric answers the first insert with <table>/1.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);
        return written;
    }

    private static void assertSavedAsJpeg(MainActivity activity, ByteArrayOutputStream written, int width, int height) {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Only the first insert is checked, so each test expects a single save through the
        // resolver.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        byte[] bytes = written.toByteArray();
        // Decoding proves the written bytes form a readable image; a 40×30 source must come back
        // as 40×30, so saving does not scale it.
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(width, saved.getWidth());
        assertEquals(height, saved.getHeight());
    }

    @Test
    public void savesADataImageToTheGallery() throws Exception {
        MainActivity activity = launch();
        ByteArrayOutputStream written = galleryFile(activity);

        longPressAndChoose(activity, dataUrl(plainImage()), SAVE);

        // Waiting until bytes arrive covers a save run by the main looper as well as one that
        // finishes on another thread.
        waitFor(() -> written.size() > 0);
        assertSavedAsJpeg(activity, written, 40, 30);
        // The success toast must be the latest one shown.
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedWriteIsNotReportedAsSaved() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        throw new IOException("disk full");
                    }
                });

        longPressAndChoose(activity, dataUrl(plainImage()), SAVE);

        // A data: image is saved on the main thread, so every toast has been shown by now.
        assertTrue(ShadowToast.showedToast("disk full"));
        // After the failure toast, the success message must not appear at all.
        assertFalse(ShadowToast.showedToast("图片已保存到相册"));
    }

    @Test
    public void savesAnHttpImageAndReportsAFailedFetch() throws Exception {
        byte[] image = png(plainImage());
        // Port 0 lets the system pick a free port, which is read back below for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/image.png");
            // A length of -1 tells HttpServer that the 404 response has no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
            if (found) {
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(image);
                }
            }
            // Closing the exchange ends the response on both paths.
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        MainActivity activity = launch();
        ByteArrayOutputStream written = galleryFile(activity);
        longPressAndChoose(activity, base + "/missing.png", SAVE);
        // A 404 must give the fetch-failure toast and no gallery insert, which shows the insert
        // happens only after a successful download.
        waitFor(() -> "下载图片失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());

        // The same activity and buffer then receive the served PNG.
        longPressAndChoose(activity, base + "/image.png", SAVE);
        waitFor(() -> written.size() > 0);
        assertSavedAsJpeg(activity, written, 40, 30);
    }

    @Test
    public void webViewLongClickOnAnImageOffersTheOptions() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        // Sets the hit test result that the long-click listener reads: an image at that URL.
        shadowOf(webView).setHitTestResult(
                shadowOf(webView).createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://example.com/a.png"));

        // True means the listener consumed the long click.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(options);
        assertEquals(2, options.getListView().getAdapter().getCount());
    }

    @Test
    public void readsAQrCodeAndCopiesItsText() throws Exception {
        MainActivity activity = launch();
        longPressAndChoose(activity, dataUrl(qrCode("https://example.com/qr")), READ_QR_CODE);

        // The options dialog was the latest one before, so this holds only once the result dialog
        // showing the decoded text has replaced it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "https://example.com/qr".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button copies the text; idling runs any work it posted before the clipboard
        // is read.
        TestSupport.idle();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/qr", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void imageWithoutQrCodeGivesAToast() throws Exception {
        MainActivity activity = launch();
        // An all-white image holds no code, so reading must end in the not-found toast.
        longPressAndChoose(activity, dataUrl(plainImage()), READ_QR_CODE);

        waitFor(() -> "未发现二维码".equals(ShadowToast.getTextOfLatestToast()));
    }
}
