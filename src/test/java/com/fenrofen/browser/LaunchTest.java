/*
 * Launches MainActivity through its full lifecycle and checks the first screen. The refresh
 * layout, floating button and WebView must exist, and the WebView must have loaded the bundled
 * error page with mixed content in compatibility mode. The splash must stay up only until its
 * timeout.
 */
package com.fenrofen.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsErrorPageOfflineAndKeepsSplashUntilTimeout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(AppResources.id.swipeRefreshLayout));
        assertNotNull(activity.findViewById(AppResources.id.fab));
        WebView webView = activity.findViewById(AppResources.id.webView);
        assertEquals("file:///android_asset/error_page.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());

        View content = activity.findViewById(android.R.id.content);
        // dispatchOnPreDraw returns true when a pre-draw listener cancels the draw, which is how
        // the splash stays on screen.
        assertTrue("splash kept before the timeout", content.getViewTreeObserver().dispatchOnPreDraw());
        // Two seconds of looper time must be enough for the splash timeout to release drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse("splash released after the timeout", content.getViewTreeObserver().dispatchOnPreDraw());
    }
}
