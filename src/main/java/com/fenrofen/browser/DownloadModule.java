/*
 * Saves files for a WebView page into the public Downloads folder, either by handing a URL to the
 * system DownloadManager or by decoding a base64 data: URL and writing the bytes itself. The
 * public entry points check the input or the storage permission on the caller's thread, then queue
 * the real work on one background executor, while user messages go back to the main looper through
 * mainHandler. Below Android 10, startDownload parks the URL in pendingUrl until the permission
 * answer reaches onStoragePermissionResult. Cross-thread work is wrapped in DownloadTask and
 * DeferredModuleTask objects built with this module and an integer code, and cleanup stops all of
 * it.
 */
package com.fenrofen.browser;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 下载功能模块：系统下载管理器下载文件，Base64 数据直接写入下载目录
 */
public class DownloadModule {
    /**
     * Group 1 is the MIME type, possibly empty, and group 2 the payload after ";base64,". Any
     * parameters in between are skipped: for "data:text/plain;charset=utf-8;base64,aGk=" group 1
     * is "text/plain" and group 2 is "aGk=". DOTALL lets the payload span line breaks.
     */
    private static final Pattern DATA_URL = Pattern.compile("^data:([^;,]*)(?:;[^,]*)?;base64,(.*)$", Pattern.DOTALL);

    private final AppCompatActivity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ActivityResultLauncher<String> storagePermissionLauncher;
    /**
     * Holds only one URL, so a second download asked for before the permission answer replaces the
     * first.
     */
    private String pendingUrl;

    public DownloadModule(AppCompatActivity activity) {
        this.activity = activity;
        storagePermissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), new ResultDispatcher(2, this));
    }

    /**
     * 下载文件（Android 10 以下先申请存储权限）
     */
    public void startDownload(String url) {
        // From Android 10 on no permission is checked, because enqueue and the MediaStore branch
        // of saveDataUrl write to Downloads without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingUrl = url;
            mainHandler.post(new DeferredModuleTask(0, this));
            return;
        }
        executor.execute(new DownloadTask(this, url, 0));
    }

    static void runStoragePermissionRequest(DownloadModule module) {
        module.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The pending URL is read and cleared first, so a repeated or late answer finds null and does
     * nothing. A null granted value counts as a refusal.
     */
    static void onStoragePermissionResult(DownloadModule module, Boolean granted) {
        String url = module.pendingUrl;
        module.pendingUrl = null;
        if (url == null) return;
        if (Boolean.TRUE.equals(granted)) {
            module.executor.execute(new DownloadTask(module, url, 0));
        } else {
            module.showToast("没有存储权限，无法下载");
        }
    }

    /**
     * 处理网页传来的 Base64 数据（data:<mime>;base64,<数据> 或 error:<信息>）
     */
    public void handleBase64Download(String data) {
        // For an "error:" value the toast shows only the text after the prefix: "error:Failed to
        // fetch" yields "Failed to fetch". Null gives an empty reason, and nothing is written in
        // either case.
        if (data == null || data.startsWith("error:")) {
            showToast("下载失败：" + (data == null ? "" : data.substring("error:".length())));
        } else if (!DATA_URL.matcher(data).matches()) {
            showToast("下载失败：无效的数据");
        } else {
            executor.execute(new DownloadTask(this, data, 0));
        }
    }

    /**
     * 在后台线程执行下载：data: 地址解码后写入文件，其余交给系统下载管理器
     */
    static void runDownloadFile(DownloadModule module, String url) {
        // Runs on the executor thread. Any exception, for example an IllegalArgumentException from
        // DownloadManager.Request or from Base64 decoding, becomes a toast and does not end the
        // worker.
        try {
            if (url.startsWith("data:")) {
                module.saveDataUrl(url);
            } else {
                module.enqueue(url);
            }
        } catch (Exception e) {
            module.showToast("下载失败：" + e.getMessage());
        }
    }

    static void runShowToast(DownloadModule module, String message) {
        Toast.makeText(module.activity, message, Toast.LENGTH_SHORT).show();
    }

    private void enqueue(String url) {
        String fileName = URLUtil.guessFileName(url, null, null);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        showToast("开始下载：" + fileName);
    }

    private void saveDataUrl(String dataUrl) throws IOException {
        Matcher m = DATA_URL.matcher(dataUrl);
        if (!m.matches()) return;
        String mimeType = m.group(1).isEmpty() ? "application/octet-stream" : m.group(1);
        byte[] bytes = Base64.decode(m.group(2), Base64.DEFAULT);
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // The extension comes from the MIME type, so "image/png" is saved as download_<millis>.png
        // and a type MimeTypeMap does not know is saved as download_<millis>.bin.
        String fileName = "download_" + System.currentTimeMillis() + "." + (extension == null ? "bin" : extension);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            ContentResolver resolver = activity.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("无法创建文件");
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) throw new IOException("无法写入文件");
                out.write(bytes);
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("无法创建目录");
            try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                out.write(bytes);
            }
        }
        showToast("文件已保存到下载目录：" + fileName);
    }

    private void showToast(String message) {
        mainHandler.post(new DownloadTask(this, message, 1));
    }

    /**
     * 释放资源
     */
    public void cleanup() {
        // Drops every queued main-thread post, including pending toasts and a deferred permission
        // request. shutdownNow interrupts the running job and discards queued ones, and the
        // executor refuses new work afterwards, so nothing may be started after cleanup.
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        pendingUrl = null;
    }
}
