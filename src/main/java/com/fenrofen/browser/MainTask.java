/*
 * Runnable that holds only a MainActivity and a kind, and runs one of four argument-free actions:
 * landscape orientation, splash dismissal, stopping swipe refresh or a page reload.
 */
package com.fenrofen.browser;

public final class MainTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> MainActivity.MyWebChromeClient.setLandscapeOrientation(activity);
            case 1 -> MainActivity.dismissSplash(activity);
            case 2 -> MainActivity.stopSwipeRefresh(activity);
            // Kind 3 and any unlisted kind reload the page.
            default -> MainActivity.JavaScriptInterface.reloadPage(activity);
        }
    }
}
