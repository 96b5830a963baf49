package com.fenrofen.browser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts the app as its launcher does and waits for work that the modules run off the main thread. */
final class TestSupport {
    private TestSupport() {}

    static MainActivity launch() {
        // setup() runs create, start, resume and makes the activity visible, as a launch from the
        // launcher would.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(AppResources.id.webView);
    }

    static MainActivity.JavaScriptInterface page(MainActivity activity) {
        // The page reaches the bridge under the name "Android", so the cast only holds while it is
        // registered with that name.
        return (MainActivity.JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time because the awaited work runs on real background
        // threads, not on the paused looper clock.
        long end = System.currentTimeMillis() + 5000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Sleeping lets background threads make progress; each idle() then runs whatever they
            // posted to the main thread.
            Thread.sleep(10);
            idle();
        }
    }
}
