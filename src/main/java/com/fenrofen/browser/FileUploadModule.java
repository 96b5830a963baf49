/*
 * Answers a WebView page's file-input request with files picked in a system chooser or with a
 * photo just taken. onShowFileChooser stores the page's callback and params, starts a timeout, and
 * then either opens the chooser at once or first asks for the camera permission and, below Android
 * 13, the storage permission. The answer to that request decides whether a camera option is
 * offered. Each ending, whether a chooser result, a timeout, a new request, a failed launch or
 * cleanup, goes through deliver, which clears the stored state and answers a given callback at
 * most once.
 */
package com.fenrofen.browser;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 文件上传功能模块：网页 <input type=file> 选择文件或拍照
 */
public class FileUploadModule {
    // 回调超时未应答时交回 null，网页才能再次选择
    private static final long UPLOAD_TIMEOUT_MS = 5 * 60 * 1000L;

    private final AppCompatActivity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so that deliver can remove the very Runnable that was posted.
     */
    private final Runnable uploadTimeoutTask = new DeferredModuleTask(1, this);
    private final ActivityResultLauncher<Intent> fileChooserLauncher;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private ValueCallback<Uri[]> filePathCallback;
    private WebChromeClient.FileChooserParams chooserParams;
    private Uri cameraUri;

    public FileUploadModule(AppCompatActivity activity) {
        this.activity = activity;
        fileChooserLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ResultDispatcher(0, this));
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new ResultDispatcher(1, this));
    }

    /**
     * Any earlier callback that is still open is answered with null before the new one is taken,
     * so only one request is live at a time. Returning true tells WebView that the callback will
     * be answered later.
     */
    public boolean onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        deliver(null);
        filePathCallback = callback;
        chooserParams = params;
        mainHandler.postDelayed(uploadTimeoutTask, UPLOAD_TIMEOUT_MS);

        List<String> missing = new ArrayList<>();
        if (!isGranted(Manifest.permission.CAMERA)) missing.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && !isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (missing.isEmpty()) {
            openChooser(true);
        } else {
            permissionLauncher.launch(missing.toArray(new String[0]));
        }
        return true;
    }

    static void dispatchPermissionResult(FileUploadModule module, Map<String, Boolean> result) {
        // The camera is offered if this answer grants it or if it is already held. A refused
        // storage permission does not stop the chooser from opening.
        module.openChooser(Boolean.TRUE.equals(result.get(Manifest.permission.CAMERA))
                || module.isGranted(Manifest.permission.CAMERA));
    }

    static void onFileChooserActivityResult(FileUploadModule module, ActivityResult result) {
        Uri[] uris = null;
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK) {
            // A multiple selection arrives as ClipData and a single pick as getData. When the
            // result has neither, the photo written to cameraUri is used, since a camera given
            // EXTRA_OUTPUT may return no data. Any result other than RESULT_OK, such as a cancel,
            // answers null.
            ClipData clip = data == null ? null : data.getClipData();
            if (clip != null) {
                uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) {
                uris = new Uri[]{data.getData()};
            } else if (module.cameraUri != null) {
                uris = new Uri[]{module.cameraUri};
            }
        }
        module.deliver(uris);
    }

    static void runUploadTimeout(FileUploadModule module) {
        module.deliver(null);
    }

    /**
     * 打开文件选择器；已获相机权限时一并提供拍照
     */
    private void openChooser(boolean withCamera) {
        // The callback may already have been answered, for example by the timeout while the
        // permission dialog was open. In that case nothing is launched.
        if (filePathCallback == null) return;
        Intent chooser = Intent.createChooser(chooserParams.createIntent(), "选择文件");
        cameraUri = null;
        if (withCamera) {
            File dir = new File(activity.getCacheDir(), "camera");
            if (dir.isDirectory() || dir.mkdirs()) {
                // The authority must match a FileProvider declared as the package name plus
                // ".fileprovider". The photo goes to cache/camera/IMG_<millis>.jpg.
                cameraUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                        new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
                Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
            }
        }
        try {
            fileChooserLauncher.launch(chooser);
        } catch (ActivityNotFoundException e) {
            deliver(null);
        }
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 应答网页回调，每个回调只应答一次
     */
    private void deliver(Uri[] uris) {
        // The fields are cleared before the callback runs. A callback that opens a new chooser is
        // therefore not wiped afterwards, and a second deliver finds nothing to answer.
        mainHandler.removeCallbacks(uploadTimeoutTask);
        ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        chooserParams = null;
        if (callback != null) callback.onReceiveValue(uris);
    }

    /**
     * 释放资源
     */
    public void cleanup() {
        deliver(null);
    }
}
