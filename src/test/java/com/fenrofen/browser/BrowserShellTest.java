/*
 * Robolectric tests that drive MainActivity through its WebView clients, floating menu button,
 * dialogs and lifecycle. They check what reaches the shadowed WebView, the started activities and
 * the permission requests. Each test launches an activity through TestSupport, then either calls
 * the WebViewClient or WebChromeClient the activity installed or sends touches and clicks to its
 * views. Helpers build requests, tap the button, press dialog buttons and answer runtime
 * permission prompts the way the system does, idling the main looper so that posted work has
 * finished before the asserts.
 */
package com.fenrofen.browser;

import static com.fenrofen.browser.TestSupport.idle;
import static com.fenrofen.browser.TestSupport.launch;
import static com.fenrofen.browser.TestSupport.page;
import static com.fenrofen.browser.TestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserShellTest {
    /**
     * The asset page that main-frame load errors and the retry test expect to be loaded.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error_page.html";

    /**
     * Both clients are read back from the WebView's shadow, so the tests call the very instances
     * the activity installed.
     */
    private static WebViewClient viewClient(MainActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static WebChromeClient chromeClient(MainActivity activity) {
        return shadowOf(webView(activity)).getWebChromeClient();
    }

    /**
     * Only the URL and the main-frame flag vary. The request always reports a GET with a user
     * gesture, no redirect and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so that work posted by the dialog's listener has run before the caller
     * asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Builds a single-pointer event whose down time equals its event time and sends it straight to
     * the view.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A down and an up at the same point count as a tap, which must open the popup. The menu's
     * content view is returned so that the caller can click an item in it.
     */
    private static View openMenu(MainActivity activity) {
        FloatingActionButton fab = activity.findViewById(AppResources.id.fab);
        touch(fab, MotionEvent.ACTION_DOWN, 10, 10);
        touch(fab, MotionEvent.ACTION_UP, 10, 10);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /**
     * Only the first requested permission is checked and answered, with a single result, so the
     * caller must name exactly the permission the activity asked for.
     */
    private static void answerPermission(MainActivity activity, String permission, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // Answered the way the system answers, which also ends the activity's open request.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    /** The page's side of a JsResult; Robolectric's JsResult records a cancel itself. */
    static class PageResult implements JsResult.ResultReceiver {
        /**
         * Records getResult once for each completed result. A confirmed alert or prompt adds true.
         */
        final List<Boolean> answers = new ArrayList<>();

        @Override
        public void onJsResultComplete(JsResult result) {
            answers.add(result.getResult());
        }
    }

    /** A page's camera / microphone request, recording the answer. */
    static class PageRequest extends PermissionRequest {
        /**
         * The resources as the page asked for them. granted stays null until grant is called and
         * denied stays false until deny is called, so an unanswered request can be told apart from
         * each kind of answer.
         */
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("https://example.com"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void retryLoadsTheErrorPageWhileTheHomeUrlIsEmpty() {
        MainActivity activity = launch();
        webView(activity).loadUrl("about:blank");

        // With about:blank as the current page, retryLoad ends up loading the asset error page.
        page(activity).retryLoad();

        assertEquals(ERROR_PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void securityUtilsWorkAsFarAsTheirEmptyKeyLets() {
        assertEquals("", SecurityUtils.decryptUrl(SecurityUtils.encryptUrl("")));
        assertNull(SecurityUtils.encryptUrl("https://example.com"));
        assertNull(SecurityUtils.decryptUrl("aHR0cHM="));
    }

    @Test
    public void linksStayInTheWebViewOrOpenOutside() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        WebViewClient client = viewClient(activity);

        // An ordinary https link returns false and stays in the WebView. A javascript: URL is
        // consumed (true) without starting any activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.com/a", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("javascript:fetch('https://evil.example')", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A tel: link is handed to the system as an ACTION_VIEW intent carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086", true)));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());

        // A blob: URL is consumed and answered with injected script that reads the blob and passes
        // the result to Android.downloadBase64. The script ends with the quoted blob URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "blob:https://example.com/1234"));
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("Android.downloadBase64(reader.result)"));
        assertTrue(script.contains("blob:https:") && script.endsWith("1234\")"));
    }

    @Test
    public void loadErrorsAndPageEvents() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        WebViewClient client = viewClient(activity);
        webView.loadUrl("https://example.com/");

        // A failed subresource that is not the main frame leaves the current page as it is. Only a
        // main-frame error switches to ERROR_PAGE.
        client.onReceivedError(webView, request("https://cdn.example.com/x.js", false), null);
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        client.onReceivedError(webView, request("https://example.com/", true), null);
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());

        boolean[] cancelled = {false};
        // An SSL error must be refused by calling the handler's cancel.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);

        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh =
                activity.findViewById(AppResources.id.swipeRefreshLayout);
        // Page start shows the pull-to-refresh spinner and page finish hides it. Finish also
        // injects the script that reports long-pressed images to window.Android.onImageLongPress.
        client.onPageStarted(webView, "https://example.com/", null);
        assertTrue(refresh.isRefreshing());
        client.onPageFinished(webView, "https://example.com/");
        assertFalse(refresh.isRefreshing());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.Android.onImageLongPress"));
    }

    @Test
    public void draggedButtonSnapsToTheNearerEdgeAndOpensNoMenu() {
        MainActivity activity = launch();
        FloatingActionButton fab = activity.findViewById(AppResources.id.fab);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        float startX = fab.getX();
        float startY = fab.getY();
        assertTrue(startX > screenWidth / 2f);

        // Worked numbers: the finger goes down at (500, 500) and moves by (20 - startX, -100). The
        // button follows to x = startX + 20 - startX = 20 and y = startY - 100.
        touch(fab, MotionEvent.ACTION_DOWN, 500, 500);
        touch(fab, MotionEvent.ACTION_MOVE, 500 - startX + 20, 400);
        assertEquals(20f, fab.getX(), 0.5f);
        assertEquals(startY - 100f, fab.getY(), 0.5f);
        touch(fab, MotionEvent.ACTION_UP, 500 - startX + 20, 400);
        // After release the button settles at the nearer edge. x = 20 lies in the left half, so it
        // ends at 0, and because the gesture was a drag no popup is ever created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(0f, fab.getX(), 0.5f);
        assertNull(shadowOf(activity.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void tapTogglesTheMenu() {
        MainActivity activity = launch();
        openMenu(activity);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();

        FloatingActionButton fab = activity.findViewById(AppResources.id.fab);
        // A move of 2 px across and 1 px down between down and up still counts as a tap, and this
        // second tap closes the open menu.
        touch(fab, MotionEvent.ACTION_DOWN, 10, 10);
        touch(fab, MotionEvent.ACTION_UP, 12, 11);
        assertFalse(popup.isShowing());
    }

    @Test
    public void menuRefreshesGoesHomeAndForward() {
        MainActivity activity = launch();
        WebView webView = webView(activity);

        // Refresh reloads the WebView once. Home then loads the activity's base URL, even after
        // the WebView has navigated elsewhere.
        openMenu(activity).findViewById(AppResources.id.menu_refresh).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        webView.loadUrl("https://example.com/elsewhere");
        openMenu(activity).findViewById(AppResources.id.menu_home).performClick();
        assertEquals(activity.getBaseUrl(), shadowOf(webView).getLastLoadedUrl());

        // Two history entries and one step back leave a forward entry, so the forward item must
        // call goForward once.
        shadowOf(webView).pushEntryToHistory("https://example.com/1");
        shadowOf(webView).pushEntryToHistory("https://example.com/2");
        webView.goBack();
        openMenu(activity).findViewById(AppResources.id.menu_forward).performClick();
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
    }

    @Test
    public void menuBackGoesBackElseAsksAndExitFinishes() {
        MainActivity activity = launch();
        WebView webView = webView(activity);

        // With history available, back navigates and shows no dialog. Without history, a
        // confirmation appears, and its negative button keeps the activity open.
        shadowOf(webView).setCanGoBack(true);
        openMenu(activity).findViewById(AppResources.id.menu_back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(webView).setCanGoBack(false);
        openMenu(activity).findViewById(AppResources.id.menu_back).performClick();
        AlertDialog askBack = latestDialog();
        assertTrue(askBack.isShowing());
        press(askBack, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // Exit asks through its own new dialog, and that dialog's positive button finishes the
        // activity.
        openMenu(activity).findViewById(AppResources.id.menu_exit).performClick();
        AlertDialog askExit = latestDialog();
        assertTrue(askExit != askBack && askExit.isShowing());
        press(askExit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearCacheAsksThenClears() throws Exception {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        File cached = new File(activity.getCacheDir(), "page/cached.bin");
        // A file placed in the app's cache directory must be gone after the confirmed clear, so
        // clearing covers more than the WebView's own cache.
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());

        openMenu(activity).findViewById(AppResources.id.menu_clear_cache).performClick();
        // Nothing is cleared until the confirmation's positive button is pressed.
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertFalse(cached.exists());
    }

    @Test
    public void backKeyGoesBackInHistoryElseConfirmsExit() {
        MainActivity activity = launch();
        WebView webView = webView(activity);

        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoCoversTheDecorInLandscapeAndRestores() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        WebChromeClient client = chromeClient(activity);
        FrameLayout video = new FrameLayout(activity);
        boolean[] hidden = {false};

        // The custom view is attached to the window's decor view, the WebView is hidden and the
        // screen is set to landscape. Hiding the view reverses all three and calls the page's
        // callback.
        client.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        client.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(hidden[0]);
    }

    @Test
    public void pageCameraAndMicrophoneRequests() {
        MainActivity activity = launch();
        WebChromeClient client = chromeClient(activity);

        // With RECORD_AUDIO already held, the microphone is granted at once. The camera needs a
        // runtime request first and is granted only after the CAMERA answer arrives.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PageRequest microphone = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        client.onPermissionRequest(microphone);
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, microphone.granted[0]);

        PageRequest camera = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        client.onPermissionRequest(camera);
        assertNull(camera.granted);
        answerPermission(activity, Manifest.permission.CAMERA, true);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, camera.granted[0]);

        PageRequest refused = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A refused CAMERA answer denies the page's request and grants nothing.
        client.onPermissionRequest(refused);
        answerPermission(activity, Manifest.permission.CAMERA, false);
        assertTrue(refused.denied);
        assertNull(refused.granted);

        PageRequest both = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Audio was granted earlier, so for the combined request only CAMERA is asked for.
        // Granting it grants both resources, in the page's order.
        client.onPermissionRequest(both);
        assertNull(both.granted);
        answerPermission(activity, Manifest.permission.CAMERA, true);
        assertArrayEquals(both.resources, both.granted);
    }

    @Test
    public void geolocationPromptIsAnsweredByThePermission() {
        MainActivity activity = launch();
        WebChromeClient client = chromeClient(activity);
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);

        // The page gets no answer until the location permission answer arrives. Once the
        // permission is held, the prompt is answered true at once for the same origin.
        client.onGeolocationPermissionsShowPrompt("https://maps.example.com", callback);
        assertTrue(answers.isEmpty());
        answerPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertEquals(List.of("https://maps.example.com false"), answers);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        client.onGeolocationPermissionsShowPrompt("https://maps.example.com", callback);
        assertEquals("https://maps.example.com true", answers.get(1));
    }

    @Test
    public void pageDialogsConfirmCancelAndPrompt() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        WebChromeClient client = chromeClient(activity);

        PageResult alert = new PageResult();
        // onJsAlert returns true because the app shows its own dialog, and that dialog's OK button
        // confirms the result.
        assertTrue(client.onJsAlert(webView, "https://example.com", "hello", new JsResult(alert)));
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Boolean.TRUE, alert.answers.get(0));

        JsResult confirm = new JsResult(new PageResult());
        client.onJsConfirm(webView, "https://example.com", "sure?", confirm);
        // The negative button and a plain dismissal both cancel a confirm, so a dialog closed
        // either way still answers the page.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        JsResult dismissed = new JsResult(new PageResult());
        client.onJsConfirm(webView, "https://example.com", "sure?", dismissed);
        latestDialog().dismiss();
        idle();
        assertTrue(shadowOf(dismissed).wasCancelled());

        PageResult promptReceiver = new PageResult();
        JsPromptResult prompt = new JsPromptResult(promptReceiver);
        client.onJsPrompt(webView, "https://example.com", "name?", "default", prompt);
        AlertDialog dialog = latestDialog();
        // The prompt's EditText is the first child of the dialog's custom panel, filled in with
        // the page's default value. The typed text becomes the prompt's string result.
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("default", input.getText().toString());
        input.setText("typed");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Boolean.TRUE, promptReceiver.answers.get(0));
        assertEquals("typed", prompt.getStringResult());
    }

    @Test
    public void lifecycleReachesTheWebViewAndDestroyCleansUp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = webView(activity);

        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        FileUploadModuleTest.FileInput input = new FileUploadModuleTest.FileInput();
        chromeClient(activity).onShowFileChooser(webView, input, FileUploadModuleTest.PARAMS);
        // Destroying the activity while a file request is open must answer that request with null
        // exactly once and must destroy and detach the WebView. It must also remove the splash
        // timeout, which is checked by idling three seconds and finding the splash still pending.
        controller.pause().stop().destroy();

        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(webView.getParent());
        assertEquals(1, input.answers.size());
        assertNull(input.answers.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue("the splash timeout was removed", MainActivity.isSplashPending(activity));

        // A second onDestroy must not answer the file callback again.
        activity.onDestroy();
        assertEquals(1, input.answers.size());
    }
}
