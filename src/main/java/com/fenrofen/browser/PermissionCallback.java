/*
 * Binds a MainActivity to a kind and routes a permission result to the microphone, location or
 * camera handler; the same object also answers the splash screen's keep-on-screen query.
 */
package com.fenrofen.browser;

import androidx.core.splashscreen.SplashScreen;

/**
 * Serves both as a permission result callback and as the splash keep-on-screen condition through
 * shouldKeepOnScreen().
 */
public final class PermissionCallback implements androidx.activity.result.ActivityResultCallback, SplashScreen.KeepOnScreenCondition {
    public final int kind;
    public final MainActivity activity;

    public PermissionCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public boolean shouldKeepOnScreen() {
        // Kind is ignored here, so any instance can act as the splash condition; the splash stays
        // visible while this returns true.
        return MainActivity.isSplashPending(activity);
    }

    @Override
    public void onActivityResult(Object o) {
        switch (kind) {
            case 0 -> MainActivity.onMicrophonePermissionResult(activity, (Boolean) o);
            case 2 -> MainActivity.onLocationPermissionResult(activity, (Boolean) o);
            // Kind 1, like every kind other than 0 and 2, reaches the camera handler; the result
            // must be a Boolean or the cast throws.
            default -> MainActivity.onCameraPermissionResult(activity, (Boolean) o);
        }
    }
}
