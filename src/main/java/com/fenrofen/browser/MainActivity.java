/*
 * Hosts one full-screen WebView. It loads a start address decoded at startup and routes the page's
 * navigation, downloads, media and location permissions, fullscreen views and JavaScript dialogs
 * to native code. onCreate builds the modules and clients, then checks connectivity and loads
 * either the start address or a bundled error page. MyWebViewClient chooses which URLs stay in the
 * WebView and which go to other apps, and MyWebChromeClient handles fullscreen, permissions and
 * dialogs. Pending permission requests wait in fields until the matching launcher result arrives.
 * JavaScriptInterface, exposed to pages as "Android", passes blob data, image long-presses and
 * reload requests back to the activity on the UI thread.
 */
package com.fenrofen.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class MainActivity extends AppCompatActivity {

    /**
     * Decoded by SecurityUtils.decryptUrl in onCreate into mBaseUrl. Whenever the decoded value is
     * empty, loadMainUrl and reloadPage load the error page instead.
     */
    private static final String ENCRYPTED_URL = "";
    private static final String TAG = "MainActivity";

    /**
     * A field kept apart from the Activity.isDestroyed() method that the other checks call. Only
     * onDestroy reads it, so its cleanup runs at most once.
     */
    private boolean isDestroyed = false;
    /**
     * Created in setupSplashTimeout on the main looper. onDestroy clears every callback still
     * queued on it.
     */
    private Handler mainHandler;
    private Runnable splashTimeoutTask;
    /**
     * Read through isSplashPending and set through dismissSplash. No shown code sets it back to
     * false.
     */
    private boolean isSplashDismissed = false;

    /**
     * The three launchers are registered in initPermissionLaunchers during onCreate, because
     * AndroidX requires registration before the activity is started.
     */
    private ActivityResultLauncher<String> locationPermissionLauncher;
    private ActivityResultLauncher<String> webCameraLauncher;
    private ActivityResultLauncher<String> webMicrophoneLauncher;

    /**
     * A non-null customView means a fullscreen view is attached to the decor view, so a second
     * onShowCustomView is refused until onHideCustomView clears it.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * The geolocation callback and its origin wait here until the location permission result calls
     * invoke.
     */
    private GeolocationPermissions.Callback mGeoCallback;
    private String mGeoOrigin;
    /**
     * Web media requests wait here while the system permission dialog is open. A camera request
     * moves to the microphone slot when audio was also asked for.
     */
    private PermissionRequest mWebCameraRequest;
    private PermissionRequest mWebMicrophoneRequest;
    /**
     * Set by onShowCustomView and cleared by onHideCustomView. onDestroy uses it to tear down a
     * fullscreen view that is still showing.
     */
    private boolean isFullscreen = false;

    private String mBaseUrl;
    /**
     * Becomes true when the fullscreen view is found to hold video, either right away from its
     * view tree or later from a page script result.
     */
    private boolean isVideoFullscreen = false;

    private SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;
    private FloatingActionButton fab;

    private DownloadModule downloadModule;

    private FileUploadModule uploadModule;

    private void configureSwipeRefresh() {
        // 禁用下拉刷新功能
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Must run after the modules are created in onCreate. It sets up the WebView, its two clients,
     * the download listener, the long-press handler and the "Android" bridge.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility", "ObsoleteSdkInt"})
    private void configureWebView() {
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null); // 启用硬件加速

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Lets media autoplay without a tap, which allows video to start on its own.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // 混合内容按兼容模式：不加载不安全的脚本
        // LOAD_DEFAULT uses cached responses according to their HTTP cache headers.
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient(this));
        // A blob: URL can only be read inside the page that made it, so it is fetched by page
        // script and returned as base64. Every other URL goes to downloadModule.
        webView.setDownloadListener((url, ua, cd, mt, len) -> {
            if (url != null && url.startsWith("blob:")) {
                handleBlobDownload(url);
            } else {
                downloadModule.startDownload(url);
            }
        });
        
        // 添加长按监听器
        webView.setOnLongClickListener(v -> {
            // IMAGE_TYPE is a plain image and SRC_IMAGE_ANCHOR_TYPE is an image inside a link. In
            // both cases getExtra holds the image URL.
            WebView.HitTestResult result = webView.getHitTestResult();
            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                    result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                String imageUrl = result.getExtra();
                new ImageProcessingModule(this).showImageOptions(imageUrl);
                // Returning true consumes the long press. Returning false lets the WebView run its
                // default behaviour, such as text selection.
                return true;
            }
            return false;
        });

        // The name "Android" must match the window.Android calls in the injected scripts and the
        // removeJavascriptInterface call in onDestroy.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
    }

    private void setupSplashTimeout() {
        mainHandler = new Handler(Looper.getMainLooper());
        // Task code 1 runs on the main looper after 2000 ms unless onDestroy removes it first.
        splashTimeoutTask = new MainTask(this, 1);
        mainHandler.postDelayed(splashTimeoutTask, 2000);
    }

    private void checkNetworkBeforeLoad() {
        if (isNetworkAvailable()) {
            loadMainUrl();
        } else {
            showErrorPage();
        }
    }

    private void showErrorPage() {
        // Also used when a main-frame load fails, so this asset replaces any page that could not
        // load.
        webView.loadUrl("file:///android_asset/error_page.html");
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Unlike the String overload, this one does not catch blob: first.
            // shouldHandleInternally accepts blob:, so the WebView loads it itself.
            return handleUrlLogic(request.getUrl().toString());
        }

        @SuppressLint("WebViewClientOnReceivedSslError")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load. There is no prompt and no way to continue.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The older overload handles blob: as a download before the shared URL rules run.
            if (url.startsWith("blob:")) {
                handleBlobDownload(url);
                return true;
            }
            return handleUrlLogic(url);
        }

        /**
         * Returning true stops the WebView from loading the URL. For example, "tel:123" is neither
         * invalid nor internal, so it is handed to handleCustomURL and true is returned.
         */
        private boolean handleUrlLogic(String url) {
            if (isInvalidUrl(url)) return true;
            if (shouldHandleInternally(url)) return false;
            handleCustomURL(url);
            return true;
        }

        private boolean isInvalidUrl(String url) {
            // Null or empty URLs are blocked. The two javascript: prefixes are matched without
            // case, while any other javascript: URL passes on to shouldHandleInternally.
            if (url == null || url.isEmpty()) return true;
            String low = url.toLowerCase();
            return low.startsWith("javascript:fetch") || low.startsWith("javascript:document.location");
        }

        private boolean shouldHandleInternally(String url) {
            return url.startsWith("http://") || url.startsWith("https://") ||
                    url.startsWith("data:") || url.startsWith("blob:") ||
                    url.startsWith("javascript:");
        }

        private void handleCustomURL(String url) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK starts the handling app as its own task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception ignored) {}
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
            // Runs on each finished load, because every navigation replaces the document and loses
            // the earlier listener.
            injectLongPressJS(view);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failed subresources such as images or scripts are ignored. Only a failed main
            // document is replaced by the error page.
            if (request.isForMainFrame()) {
                showErrorPage();
            }
        }

        private void injectLongPressJS(WebView view) {
            // Page script that listens for the contextmenu event. An IMG sends its src. A CANVAS
            // sends a PNG data URL, and toDataURL throws on a canvas tainted by cross-origin
            // content, which sends 'canvas_error'.
            String js = "document.addEventListener('contextmenu', function(e) {" +
                    "   var target = e.target;" +
                    "   if (target.nodeName === 'IMG') {" +
                    "       e.preventDefault();" +
                    "       window.Android.onImageLongPress(target.src);" +
                    "   } " +
                    "   else if (target.nodeName === 'CANVAS') {" +
                    "       e.preventDefault();" +
                    "       try {" +
                    "           var dataUrl = target.toDataURL('image/png');" +
                    "           window.Android.onImageLongPress(dataUrl);" +
                    "       } catch (ex) {" +
                    "           console.error('Canvas error:', ex);" +
                    "           window.Android.onImageLongPress('canvas_error');" +
                    "       }" +
                    "   }" +
                    "});";
            view.evaluateJavascript(js, null);
        }
    }

    private void setupBackPressHandler() {
        // Goes back through WebView history first and asks to exit only when there is no history
        // left.
        OnBackPressedCallback cb = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) webView.goBack();
                else showExitConfirmation();
            }
        };
        // Tied to the activity's lifecycle, so the callback is active only while the activity is
        // started.
        getOnBackPressedDispatcher().addCallback(this, cb);
    }

    /**
     * Static accessors that let helper classes read and set the splash flag.
     */
    static boolean isSplashPending(MainActivity activity) {
        return !activity.isSplashDismissed;
    }

    static void dismissSplash(MainActivity activity) {
        if (!activity.isSplashDismissed) activity.isSplashDismissed = true;
    }

    private void showExitConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("确定要退出应用吗？");
        // The positive button sends code 2 to DialogClickDispatcher. The negative button has no
        // listener and only closes the dialog.
        builder.setPositiveButton("", new DialogClickDispatcher(2, this));
        builder.setNegativeButton("", null);
        builder.create().show();
    }

    static void confirmExit(MainActivity activity, DialogInterface d, int w) {
        // Finishes the activity and removes its task from the recents list.
        activity.finishAndRemoveTask();
    }

    public class MyWebChromeClient extends WebChromeClient {

        /**
         * Fields reached through act come from this reference, while customView,
         * customViewCallback and webView are read from the enclosing activity directly.
         */
        private final WeakReference<MainActivity> activityReference;

        public MyWebChromeClient(MainActivity activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            MainActivity act = activityReference.get();
            if (act != null) {
                // Landscape is requested right away. checkVideoFullscreen may set
                // isVideoFullscreen now, or later through an async script result.
                act.isFullscreen = true;
                act.isVideoFullscreen = false; // 默认非视频
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                checkVideoFullscreen(act, view);
            }

            if (customView != null) {
                // A second custom view while one is showing is told it is hidden at once. The
                // flags above have still been set.
                callback.onCustomViewHidden();
                return;
            }

            customView = view;
            customViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView())
                    .addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setVisibility(View.GONE);

            // At this point isVideoFullscreen is true only if the view-tree scan matched. A match
            // found by script applies orientation later through task code 0.
            if (act != null && act.isVideoFullscreen) {
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        private void checkVideoFullscreen(MainActivity act, View fsView) {
            if (isVideoView(fsView)) {
                act.isVideoFullscreen = true;
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;
            }

            // Runs when the view tree shows no video surface, by asking the page whether a video
            // element is in fullscreen.
            act.webView.evaluateJavascript(
                    "document.querySelector('video:-webkit-full-screen') !== null",
                    rawJs -> {
                        // evaluateJavascript returns a JSON-encoded result, so a boolean true
                        // arrives as the string "true".
                        if ("true".equals(rawJs)) {
                            act.isVideoFullscreen = true;
                            // The script callback may run outside this flow, so the orientation
                            // change is posted to the UI thread as task code 0.
                            act.runOnUiThread(new MainTask(act, 0));
                        }
                    });
        }

        static void setLandscapeOrientation(MainActivity act) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        /**
         * A depth-first scan that matches any descendant whose class name contains "VideoSurface".
         * The root view itself is not checked.
         */
        private boolean isVideoView(View v) {
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View child = g.getChildAt(i);
                    if (child.getClass().getName().contains("VideoSurface")) return true;
                    if (child instanceof ViewGroup && isVideoView(child)) return true;
                }
            }
            return false;
        }

        @Override
        public void onHideCustomView() {
            MainActivity act = activityReference.get();
            if (act != null) {
                act.isFullscreen = false;
                // Returns orientation to the system's choice. The flags are reset even when no
                // custom view is attached.
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                act.isVideoFullscreen = false;
            }

            if (customView == null) return;
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;
            // The WebView is told only after the view is removed and the field is cleared, so a
            // new onShowCustomView from this call is not refused.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPermissionRequest(PermissionRequest req) {
            List<String> perms = Arrays.asList(req.getResources());
            boolean needCam = perms.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            boolean needMic = perms.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            // Camera granted with no mic: video is granted here. Camera granted with mic: the mic
            // branch below grants both. Camera not granted: the request waits and the mic is
            // handled after the camera result.
            if (needCam) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    if (!needMic) req.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else {
                    // 麦克风在相机结果之后再请求，请求只应答一次
                    mWebCameraRequest = req;
                    webCameraLauncher.launch(android.Manifest.permission.CAMERA);
                    return;
                }
            }
            if (needMic) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // The camera was already checked above, so grantedMediaResources may grant
                    // video together with audio.
                    req.grant(grantedMediaResources(req));
                } else {
                    mWebMicrophoneRequest = req;
                    webMicrophoneLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
                }
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The third argument false means the WebView does not remember the decision, so
                // later requests ask again.
                cb.invoke(origin, true, false);
            } else {
                mGeoCallback = cb;
                mGeoOrigin = origin;
                locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        @Override
        public boolean onJsAlert(WebView v, String url, String msg, JsResult r) {
            // Alert and confirm share one dialog. The positive button confirms, and the negative
            // button or cancel cancels. Returning true tells the WebView the app will complete the
            // result.
            showSecureDialog("", msg, null, r, null);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView v, String url, String msg, JsResult r) {
            showSecureDialog("", msg, null, r, null);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView v, String url, String msg, String def, JsPromptResult r) {
            // Passing r::confirm as the consumer makes the dialog show a text field and return its
            // text as the prompt answer.
            showSecureDialog("", msg, def, r, r::confirm);
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams params) {
            // The module's boolean tells the WebView whether it will invoke the callback.
            return uploadModule.onShowFileChooser(cb, params);
        }

        /**
         * Errors from completing the result are dropped, so a dialog listener cannot crash the UI
         * thread.
         */
        private void safeCancel(JsResult r) { 
            try { 
                r.cancel(); 
            } catch (Exception ignored) {} 
        }

        private void safeConfirm(JsResult r) { 
            try { 
                r.confirm(); 
            } catch (Exception ignored) {} 
        }

        private void safeAccept(Consumer<String> c, String v) {
            try { 
                // Runs the consumer only on API 24 and above, where java.util.function is
                // available.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) c.accept(v); 
            } catch (Exception ignored) {}
        }

        /**
         * Static bridges that forward to the private cancel helpers.
         */
        static void onSecureDialogCancel(MyWebChromeClient client, JsResult res, DialogInterface d, int w) {
            client.safeCancel(res);
        }

        static void onSecureDialogDismiss(MyWebChromeClient client, JsResult res, DialogInterface d) {
            client.safeCancelResult(res);
        }

        /**
         * A null-safe form of safeCancel, used where the result may be absent.
         */
        private void safeCancelResult(JsResult r) {
            if (r != null) {
                try {
                    r.cancel();
                } catch (Exception ignored) {}
            }
        }

        private String safeText(String t, int max) {
            if (t == null) return "";
            // Removes carriage returns, trims, then truncates. For example, "  hi\r\n" becomes
            // "hi", and a 600-character message with max 500 keeps its first 500 characters. Null
            // gives an empty string.
            t = t.replace("", "").replace("\r", "").trim();
            return t.substring(0, Math.min(t.length(), max));
        }

        private void showSecureDialog(String title, String msg, String def,
                                      JsResult res, Consumer<String> cb) {
            MainActivity act = activityReference.get();
            // A JavaScript dialog blocks the page until its result is completed, so with no live
            // activity the result is cancelled instead.
            if (act == null || act.isFinishing() || act.isDestroyed()) {
                safeCancelResult(res);
                return;
            }

            // Length caps: title 50, message 500, default prompt text 100 characters.
            final String finalTitle = safeText(title, 50);
            final String finalMsg = safeText(msg, 500);
            final String finalDef = safeText(def, 100);

            act.runOnUiThread(() -> {
                // Checked again because the activity may have started finishing before this
                // runnable ran.
                if (act.isFinishing() || act.isDestroyed()) return;

                AlertDialog.Builder b = new AlertDialog.Builder(act);
                // Back and outside taps do not close the dialog, so the user must choose a button.
                b.setCancelable(false);
                b.setTitle(TextUtils.isEmpty(finalTitle) ? "" : finalTitle);

                // Only the prompt passes a consumer, so only the prompt gets an input field,
                // filled with the default text.
                EditText in = cb != null ? new EditText(act) : null;
                b.setMessage(finalMsg);
                if (in != null) {
                    in.setText(finalDef);
                    b.setView(in);
                }

                b.setPositiveButton("", (d, w) -> {
                    if (cb != null) safeAccept(cb, in.getText().toString());
                    else safeConfirm(res);
                });

                // The negative button and the cancel listener are added only when there is a
                // result to cancel.
                if (res != null) {
                    b.setNegativeButton("", new DialogClickHandler(this, 2, res));
                    b.setOnCancelListener(d -> safeCancel(res));
                }
                b.setOnDismissListener(new DialogDismissHandler(this, res));

                b.create().show();
            });
        }
    }

    private void initPermissionLaunchers() {
        // PermissionCallback codes: 2 for location, 1 for camera, 0 for microphone. The code
        // decides which result method the callback reaches.
        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new PermissionCallback(this, 2)
        );

        webCameraLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new PermissionCallback(this, 1)
        );

        webMicrophoneLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new PermissionCallback(this, 0)
        );
    }

    /**
     * Static forwarders from the permission callbacks to the private result handlers.
     */
    static void onLocationPermissionResult(MainActivity activity, Boolean result) {
        activity.runOnLocationPermissionResult(result);
    }

    static void onCameraPermissionResult(MainActivity activity, Boolean granted) {
        activity.runOnCameraPermissionResult(granted);
    }

    static void onMicrophonePermissionResult(MainActivity activity, Boolean result) {
        activity.runOnMicrophonePermissionResult(result);
    }

    private void runOnCameraPermissionResult(boolean granted) {
        if (mWebCameraRequest != null) {
            // Denied: the whole request is denied and the mic is never asked. Granted with audio
            // also requested: the request moves to the mic slot, and a mic grant then grants both.
            // Otherwise only video is granted.
            if (!granted) mWebCameraRequest.deny();
            else if (Arrays.asList(mWebCameraRequest.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                mWebMicrophoneRequest = mWebCameraRequest;
                webMicrophoneLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
            } else mWebCameraRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            // Cleared in every branch. A request moved to the mic slot is still held there.
            mWebCameraRequest = null;
        }
    }

    /** 麦克风已允许时应答的资源：同时请求的相机已在此之前允许，一并授予 */
    private static String[] grantedMediaResources(PermissionRequest req) {
        // For example, resources {video, audio} give both, and {audio} gives audio only.
        return Arrays.asList(req.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                ? new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE}
                : new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE};
    }

    private void runOnMicrophonePermissionResult(boolean granted) {
        if (mWebMicrophoneRequest != null) {
            // The parked request is answered once and then cleared, so a late or repeated result
            // does nothing.
            if (granted) mWebMicrophoneRequest.grant(grantedMediaResources(mWebMicrophoneRequest));
            else mWebMicrophoneRequest.deny();
            mWebMicrophoneRequest = null;
        }
    }

    private void runOnLocationPermissionResult(boolean granted) {
        if (mGeoCallback != null) {
            mGeoCallback.invoke(mGeoOrigin, granted, false);
            // The WebView callback gets the result either way, and a denial also shows a short
            // toast.
            if (!granted) showToast("");
        }
    }

    @SuppressLint("JavascriptInterface")
    public static class JavaScriptInterface {
        private final WeakReference<MainActivity> activityRef;

        public JavaScriptInterface(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @JavascriptInterface
        public void downloadBase64(String base64Data) {
            MainActivity act = activityRef.get();
            if (act != null && !act.isFinishing() && !act.isDestroyed() && act.downloadModule != null) {
                act.runOnUiThread(new ScriptTask(act, base64Data, 1));
            }
        }

        static void saveBase64Download(MainActivity act, String base64Data) {
            act.downloadModule.handleBase64Download(base64Data);
        }

        @JavascriptInterface
        public void onImageLongPress(String imageUrl) {
            MainActivity act = activityRef.get();
            if (act != null && !act.isFinishing() && !act.isDestroyed()) {
                act.runOnUiThread(() -> new ImageProcessingModule(act).showImageOptions(imageUrl));
            }
        }

        @JavascriptInterface
        public void retryLoad() {
            MainActivity act = activityRef.get();
            if (act != null && !act.isFinishing() && !act.isDestroyed()) {
                // Posts task code 3 to the UI thread.
                act.runOnUiThread(new MainTask(act, 3));
            }
        }

        static void reloadPage(MainActivity act) {
            // Loads the start address again, or the error page when that address is empty.
            if (!TextUtils.isEmpty(act.mBaseUrl)) act.webView.loadUrl(act.mBaseUrl);
            else act.webView.loadUrl("file:///android_asset/error_page.html");
        }
    }

    private void setupFloatingButton() {
        // The module is given the button and the WebView it controls.
        new FloatingButtonModule(this, fab, webView).setupFloatingButton();
    }

    private void reloadWebView() {
        if (webView != null) {
            webView.reload();
            // After the reload, task code 2 runs 2000 ms later on the looper of the thread that
            // called this method.
            new Handler().postDelayed(new MainTask(this, 2), 2000);
        }
    }

    static void stopSwipeRefresh(MainActivity activity) {
        if (activity.swipeRefreshLayout != null && activity.swipeRefreshLayout.isRefreshing())
            activity.swipeRefreshLayout.setRefreshing(false);
    }

    private void updateSwipeEnabled() {
        // Allows pull-to-refresh only when the page is scrolled to the very top.
        if (webView != null)
            swipeRefreshLayout.setEnabled(webView.getScrollY() == 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The SplashScreen API must be installed before super.onCreate. Below Android 12 the app
        // theme is set directly instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SplashScreen splash = SplashScreen.installSplashScreen(this);
            // 启动页在超时前保持显示
            splash.setKeepOnScreenCondition(new PermissionCallback(this, 1));
        } else {
            setTheme(AppResources.style.AppTheme);
        }

        super.onCreate(savedInstanceState);

        // The screen stays on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mBaseUrl = SecurityUtils.decryptUrl(ENCRYPTED_URL);

        setContentView(AppResources.layout.activity_main);

        swipeRefreshLayout = findViewById(AppResources.id.swipeRefreshLayout);
        webView = findViewById(AppResources.id.webView);
        fab = findViewById(AppResources.id.fab);

        // 初始化下载模块
        downloadModule = new DownloadModule(this);

        uploadModule = new FileUploadModule(this);

        // The modules exist before configureWebView so its listeners and bridge can use them. The
        // launchers are registered before the activity starts. The splash timer starts before the
        // first load.
        configureSwipeRefresh();
        initPermissionLaunchers();
        configureWebView();
        setupFloatingButton();
        setupBackPressHandler();
        setupSplashTimeout();
        checkNetworkBeforeLoad();
    }

    private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connectivityManager) {
                return false;
            }

            // On Android 6 and above, the active network must report the INTERNET capability. That
            // only means the network claims internet access, not that it was validated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if (null == network) {
                    return false;
                }
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }

            // Older releases fall back to the deprecated NetworkInfo. A network that is still
            // connecting also counts as available.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    private void loadMainUrl() {
        if (!TextUtils.isEmpty(mBaseUrl)) webView.loadUrl(mBaseUrl);
        else showErrorPage();
    }

    private void handleBlobDownload(String blobUrl) {
        // Fetches the blob inside the page and converts it with FileReader to a data URL, then
        // calls Android.downloadBase64. Any failure sends 'error:' plus the message instead.
        String js = "(function(blobUrl) {" +
                "  try {" +
                "    fetch(blobUrl)" +
                "      .then(response => response.blob())" +
                "      .then(blob => {" +
                "        const reader = new FileReader();" +
                "        reader.onloadend = function() {" +
                "          Android.downloadBase64(reader.result);" +
                "        };" +
                "        reader.readAsDataURL(blob);" +
                "      })" +
                "      .catch(error => {" +
                "        console.error('下载失败:', error);" +
                "        Android.downloadBase64('error:' + error.message);" +
                "      });" +
                "  } catch(e) {" +
                "    console.error('Blob错误:', e);" +
                "    Android.downloadBase64('error:' + e.message);" +
                "  }" +
                "})(" + JSONObject.quote(blobUrl) + ")";

        // evaluateJavascript must be called on the UI thread, so the script is run through
        // ScriptTask code 0.
        runOnUiThread(new ScriptTask(this, js, 0));
    }

    static void evaluateScript(MainActivity activity, String js) {
        activity.webView.evaluateJavascript(js, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView pauses and resumes together with the activity.
        if (webView != null) webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    public void onDestroy() {
        if (isDestroyed) return;
        isDestroyed = true;
        super.onDestroy();
        // 清理Handler和Runnable
        if (mainHandler != null) {
            // Removes every pending runnable on this handler, including the splash timeout.
            mainHandler.removeCallbacksAndMessages(null);
            splashTimeoutTask = null;
        }

        // 清理全屏视频
        if (isFullscreen) {
            // Tears down a fullscreen view that is still showing so it does not stay attached to
            // the decor view.
            if (customView != null) {
                ((FrameLayout) getWindow().getDecorView()).removeView(customView);
                customView = null;
            }
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            isFullscreen = false;
        }

        // 清理模块资源
        if (downloadModule != null) {
            downloadModule.cleanup();
        }
        if (uploadModule != null) {
            uploadModule.cleanup();
        }

        // 清理SwipeRefreshLayout
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout = null;
        }

        // 清理WebView
        if (webView != null) {
            webView.stopLoading();
            // Plain clients replace the custom ones so any late callbacks do not reach fields that
            // are being nulled.
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            webView.removeJavascriptInterface("Android");
            // The WebView is detached from its parent before destroy is called.
            if (webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }

        // 清理其他资源
        mGeoCallback = null;
        mWebCameraRequest = null;
        mWebMicrophoneRequest = null;
        fab = null;
    }
}
