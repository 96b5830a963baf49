/*
 * Offers two actions on a web image given as a network URL or a data:image URL: saving it to the
 * gallery or reading a barcode from it. showImageOptions opens a list dialog whose item index
 * picks the action; fetching and barcode decoding run on one background thread, while dialogs and
 * toasts go to the main thread through a main-looper Handler. Saving re-encodes the bitmap as JPEG
 * and stores it through MediaStore on Android 10 and later, or as a file in the public Pictures
 * directory before that. Decoded barcode text appears in a dialog whose positive button copies it
 * to the clipboard.
 */
package com.fenrofen.browser;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片处理功能模块
 */
public class ImageProcessingModule {
    /**
     * Used for dialogs, toasts, the content resolver, the clipboard and broadcasts; AlertDialog
     * needs a context that can show windows, such as an Activity.
     */
    private final Context context;
    /**
     * One worker thread, so downloads and decodes run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    
    public ImageProcessingModule(Context context) {
        this.context = context;
    }
    
    /**
     * 显示图片操作选项对话框
     */
    public void showImageOptions(final String url) {
        // Item order matters: position 0 saves and position 1 scans, as onImageOptionSelected
        // reads it.
        ArrayList<String> options = new ArrayList<>();
        options.add("");
        options.add("");
        String[] array = options.toArray(new String[0]);
        
        new AlertDialog.Builder(context)
            .setTitle("")
            .setItems(array, new DialogClickHandler(this, 1, url))
            .show();
    }
    
    static void onImageOptionSelected(ImageProcessingModule module, String url, DialogInterface dialog, int which) {
        module.onImageOptionSelected(url, dialog, which);
    }

    /**
     * 处理图片操作选项选择
     */
    private void onImageOptionSelected(String url, DialogInterface dialog, int which) {
        if (which == 0) {
            saveImage(url);
        } else if (which == 1) {
            recognizeQRCode(url);
        }
    }
    
    /**
     * 保存图片
     */
    private void saveImage(String url) {
        // The case-sensitive data:image prefix marks an inline image, decoded on the calling
        // thread without the executor; any other string is fetched in the background.
        if (url.startsWith("data:image")) {
            saveBase64Image(url);
        } else {
            saveImageFromUrl(url);
        }
    }
    
    /**
     * 从URL保存图片
     */
    private void saveImageFromUrl(String url) {
        executor.execute(new ImageTask(this, url, 3));
    }

    static void onSaveImageRequested(ImageProcessingModule module, String url) {
        module.downloadAndSaveImage(url);
    }
    
    /**
     * 在后台线程下载图片并保存
     */
    private void downloadAndSaveImage(String url) {
        HttpURLConnection conn = null;
        try {
            // Runs on the executor thread. A scheme whose connection is not an HttpURLConnection
            // fails the cast and lands in the catch, as do malformed URLs and I/O errors; a status
            // other than 200 stops with a toast before reading.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                showToast("下载图片失败");
                return;
            }
            try (InputStream is = conn.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                if (bitmap != null) {
                    saveImageToGallery(bitmap);
                } else {
                    showToast("");
                }
            }
        } catch (Exception e) {
            showToast("" + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
    
    /**
     * 保存Base64图片
     */
    private void saveBase64Image(String url) {
        try {
            // Example: data:image/png;base64,AAAA splits into the header and the payload, and
            // parts[1] is decoded; a string without a comma returns with no message. Invalid
            // Base64 throws IllegalArgumentException, caught below.
            String[] parts = url.split(",");
            if (parts.length < 2) return;
            
            byte[] decodedBytes = Base64.decode(parts[1], Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            
            // Undecodable bytes give a null bitmap, which saveImageToGallery ignores silently.
            saveImageToGallery(bitmap);
        } catch (Exception e) {
            showToast("" + e.getMessage());
        }
    }
    
    /**
     * 保存图片到相册
     */
    private void saveImageToGallery(Bitmap bitmap) {
        if (bitmap == null) return;
        
        try {
            // 创建文件名
            String timeStamp = new SimpleDateFormat("", 
                    Locale.getDefault()).format(new Date());
            String imageFileName = "IMG_" + timeStamp + ".jpg";
            
            // 保存图片，失败时内部已提示
            boolean saved;
            // Only a true result shows the success toast; failure messages come from the save
            // helpers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saved = saveUsingMediaStore(bitmap, imageFileName);
            } else {
                saved = saveToExternalStorage(bitmap, imageFileName);
            }
            
            if (saved) showToast("图片已保存到相册");
        } catch (Exception e) {
            showToast("" + e.getMessage());
        }
    }
    
    /**
     * 使用MediaStore保存图片（Android 10+）
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean saveUsingMediaStore(Bitmap bitmap, String fileName) {
        // Inserting the row with RELATIVE_PATH Pictures creates the gallery entry first, then the
        // JPEG bytes go to the returned URI; a null output stream returns false with no message.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, 
                Environment.DIRECTORY_PICTURES);
        
        Uri uri = context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        
        if (uri != null) {
            try (OutputStream fos = context.getContentResolver().openOutputStream(uri)) {
                if (fos != null) {
                    fos.write(bitmapToBytes(bitmap));
                    return true;
                }
            } catch (IOException e) {
                showToast("" + e.getMessage());
            }
        } else {
            showToast("无法保存图片");
        }
        return false;
    }
    
    /**
     * 保存到外部存储（Android 9及以下）
     */
    private boolean saveToExternalStorage(Bitmap bitmap, String fileName) {
        // Writes a real file in the shared Pictures directory; FileOutputStream truncates and
        // overwrites an existing file of the same name.
        File picturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        if (!picturesDir.exists()) {
            if (!picturesDir.mkdirs()) {
                showToast("无法创建目录");
                return false;
            }
        }
        
        File imageFile = new File(picturesDir, fileName);
        
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            fos.write(bitmapToBytes(bitmap));
            
            // 通知系统媒体库
            Intent mediaScanIntent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(imageFile));
            context.sendBroadcast(mediaScanIntent);
            return true;
        } catch (IOException e) {
            showToast("" + e.getMessage());
            return false;
        }
    }
    
    /**
     * 识别二维码
     */
    private void recognizeQRCode(String url) {
        executor.execute(new ImageTask(this, url, 0));
    }

    static void onRecognizeQRCodeRequested(ImageProcessingModule module, String url) {
        module.recognizeQRCodeInBackground(url);
    }
    
    /**
     * 在后台线程加载图片并识别二维码，结果交回主线程
     */
    private void recognizeQRCodeInBackground(String url) {
        try {
            // Runs on the executor thread. A null result from decodeQRCode is still posted, and
            // showQRCodeResult turns it into the not-found toast; a null bitmap or any exception
            // gives a toast here.
            Bitmap bitmap = getBitmapFromUrl(url);
            if (bitmap != null) {
                String result = decodeQRCode(bitmap);
                new Handler(Looper.getMainLooper()).post(new ImageTask(this, result, 2));
            } else {
                showToast("未识别到二维码");
            }
        } catch (Exception e) {
            showToast("");
        }
    }
    
    static void onQrCodeRecognized(ImageProcessingModule module, String result) {
        module.onQrCodeRecognized(result);
    }

    /**
     * 处理二维码识别结果
     */
    private void onQrCodeRecognized(String result) {
        showQRCodeResult(result);
    }
    
    /**
     * 显示二维码识别结果
     */
    private void showQRCodeResult(String result) {
        if (result == null) {
            showToast("未发现二维码");
            return;
        }
        
        // The message is the raw decoded text; the negative button has no listener and only closes
        // the dialog.
        new AlertDialog.Builder(context)
            .setTitle("")
            .setMessage(result)
            .setPositiveButton("", new DialogClickHandler(this, 0, result))
            .setNegativeButton("", null)
            .show();
    }
    
    static void onQrResultCopyClicked(ImageProcessingModule module, String result, DialogInterface dialog, int which) {
        module.onQrResultCopyClicked(result, dialog, which);
    }

    /**
     * 处理复制结果按钮点击
     */
    private void onQrResultCopyClicked(String result, DialogInterface dialog, int which) {
        copyToClipboard(result);
    }
    
    /**
     * 复制到剪贴板
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) 
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
        showToast("已复制到剪贴板");
    }
    
    /**
     * 显示Toast消息
     */
    private void showToast(String message) {
        // Toasts need the main thread, so calls from the executor are reposted through a
        // main-looper Handler; on the main thread the toast shows at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onToastRequested(this, message);
        } else {
            new Handler(Looper.getMainLooper()).post(new ImageTask(this, message, 1));
        }
    }

    static void onToastRequested(ImageProcessingModule module, String message) {
        Toast.makeText(module.context, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 从URL或Base64获取Bitmap
     */
    private Bitmap getBitmapFromUrl(String url) throws IOException {
        // Unlike downloadAndSaveImage, no status check: for HTTP error statuses getInputStream
        // throws an IOException, and a failed cast for other schemes throws too; the caller
        // catches both.
        if (url.startsWith("data:image")) {
            return decodeBase64Image(url);
        }
        
        URL imageUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
        conn.connect();
        
        try (InputStream is = conn.getInputStream()) {
            return BitmapFactory.decodeStream(is);
        } finally {
            conn.disconnect();
        }
    }
    
    /**
     * 解码Base64图片
     */
    private Bitmap decodeBase64Image(String url) {
        String[] parts = url.split(",");
        // Same comma split as saveBase64Image, but returns null so the caller can show a toast.
        if (parts.length < 2) return null;
        
        byte[] decodedBytes = Base64.decode(parts[1], Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
    
    /**
     * 解码二维码，未找到时返回 null
     */
    private String decodeQRCode(Bitmap bitmap) {
        try {
            // getPixels fills one ARGB int per pixel, row-major with stride equal to the width, so
            // a 1000 × 1000 image needs a million-entry array.
            int[] intArray = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, 
                    bitmap.getWidth(), bitmap.getHeight());
            
            LuminanceSource source = new RGBLuminanceSource(
                    bitmap.getWidth(), bitmap.getHeight(), intArray);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            
            try {
                // MultiFormatReader without hints tries several barcode formats, not only QR; a
                // missing code surfaces as NotFoundException, mapped to null.
                Result result = new MultiFormatReader().decode(binaryBitmap);
                return result.getText();
            } catch (NotFoundException e) {
                return null;
            }
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
    
    /**
     * 将Bitmap转换为字节数组
     */
    private byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 gives the largest JPEG output; alpha is not kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }
    
    /**
     * 自定义RGB亮度源
     */
    public static class RGBLuminanceSource extends LuminanceSource {
        /**
         * One 8-bit luminance value per pixel, row-major, indexed like the pixel array.
         */
        private final byte[] luminances;
        private final int width;
        
        /**
         * Luminance is the plain average of red, green and blue, ignoring alpha. Example:
         * 0xFF336699 gives (51 + 102 + 153) / 3 = 102. Values above 127 become negative Java
         * bytes, which ZXing reads as unsigned.
         */
        public RGBLuminanceSource(int width, int height, int[] pixels) {
            super(width, height);
            this.width = width;
            this.luminances = new byte[width * height];
            
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * width + x;
                    int c = pixels[index];
                    int r = (c >> 16) & 0xff;
                    int g = (c >> 8) & 0xff;
                    int b = c & 0xff;
                    luminances[index] = (byte) ((r + g + b) / 3);
                }
            }
        }
        
        @Override
        public byte[] getMatrix() {
            // Returns the internal array without copying, so callers must not modify it.
            return luminances;
        }
        
        @Override
        public byte[] getRow(int y, byte[] row) {
            // A caller's row buffer is reused when long enough, otherwise a new one is allocated;
            // width bytes are copied from offset y × width.
            if (row == null || row.length < width) {
                row = new byte[width];
            }
            System.arraycopy(luminances, y * width, row, 0, width);
            return row;
        }
    }

}
