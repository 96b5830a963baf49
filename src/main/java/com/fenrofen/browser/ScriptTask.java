/*
 * Runnable that pairs a MainActivity with one string, which is then either evaluated as a script
 * or handed to the base64 download saver, depending on kind.
 */
package com.fenrofen.browser;

public final class ScriptTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String argument;

    public ScriptTask(MainActivity activity, String argument, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> MainActivity.evaluateScript(activity, argument);
            // Any kind other than 0 treats the argument as base64 download data instead of script
            // source.
            default -> MainActivity.JavaScriptInterface.saveBase64Download(activity, argument);
        }
    }
}
