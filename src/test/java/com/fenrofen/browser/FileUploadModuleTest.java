/*
 * Drives the WebView file chooser in a launched MainActivity and checks what the page's file input
 * receives for each outcome. Each test calls onShowFileChooser through chooseFile, then acts as
 * the system: it answers the started chooser, answers the camera permission request, or does
 * nothing. FileInput records every callback value, so a test can check how many answers came and
 * what they were. A pick or capture gives a one-element Uri array, while a cancel, a superseded
 * request or a timeout gives null.
 */
package com.fenrofen.browser;

import static com.fenrofen.browser.TestSupport.launch;
import static com.fenrofen.browser.TestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileUploadModuleTest {

    /** The page's file input: it records each answer that it gets. */
    static class FileInput implements ValueCallback<Uri[]> {
        /**
         * A list rather than a single slot, so a second answer would show up; a null answer is
         * stored as a null entry.
         */
        final List<Uri[]> answers = new ArrayList<>();

        @Override
        public void onReceiveValue(Uri[] value) {
            answers.add(value);
        }
    }

    static final WebChromeClient.FileChooserParams PARAMS = new WebChromeClient.FileChooserParams() {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        }
    };

    private static FileInput chooseFile(MainActivity activity) {
        WebView webView = webView(activity);
        FileInput input = new FileInput();
        // True means the chrome client keeps the callback and will answer it later.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, input, PARAMS));
        return input;
    }

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps its roots in a static cache; each test has its own data dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, hence setAccessible and get(null).
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static MainActivity launchWithCamera() {
        MainActivity activity = launch();
        // With CAMERA granted up front, the module opens the chooser at once with a capture
        // option; tests using plain launch() meet a permission request first.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return activity;
    }

    @Test
    public void pickedFileReachesThePage() {
        MainActivity activity = launchWithCamera();
        FileInput input = chooseFile(activity);

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        Uri picked = Uri.parse("content://com.example.files/document/7");
        // RESULT_OK with the picked URI as data is a picker's answer; the module must pass on just
        // that URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(1, input.answers.size());
        assertArrayEquals(new Uri[]{picked}, input.answers.get(0));
    }

    @Test
    public void cameraCaptureHandsTheCapturedFile() {
        MainActivity activity = launchWithCamera();
        FileInput input = chooseFile(activity);

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera intent comes as the chooser's first initial intent; its EXTRA_OUTPUT is the
        // file URI the module made through its FileProvider authority.
        Intent capture = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class))[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.fenrofen.browser.fileprovider", output.getAuthority());
        // A capture returns no data intent, so the module has to fall back on the output URI it
        // chose earlier.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        assertArrayEquals(new Uri[]{output}, input.answers.get(0));
    }

    @Test
    public void cancelledChooserHandsNull() {
        MainActivity activity = launchWithCamera();
        FileInput input = chooseFile(activity);

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        assertEquals(1, input.answers.size());
        assertNull(input.answers.get(0));
    }

    @Test
    public void secondRequestAnswersTheFirstWithNull() {
        MainActivity activity = launchWithCamera();
        FileInput first = chooseFile(activity);
        // Asking again before the first chooser returns must release the first callback with null
        // and leave the second one open.
        FileInput second = chooseFile(activity);

        assertEquals(1, first.answers.size());
        assertNull(first.answers.get(0));
        assertTrue(second.answers.isEmpty());
    }

    @Test
    public void deniedCameraOpensTheChooserWithoutCapture() {
        MainActivity activity = launch();
        // Without CAMERA granted, choosing a file first asks for the permission.
        chooseFile(activity);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The test denies the request itself, reusing the request code the activity chose.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    @Test
    public void unansweredRequestGetsNullAtTheTimeout() {
        MainActivity activity = launch();
        FileInput input = chooseFile(activity);

        // Five minutes of looper time pass with the permission request unanswered; the module's
        // timeout must fire within that span and answer null exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        assertEquals(1, input.answers.size());
        assertNull(input.answers.get(0));
    }
}
