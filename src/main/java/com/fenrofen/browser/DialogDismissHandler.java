/*
 * Dismiss listener that passes the closed dialog, together with the chrome client and JsResult
 * captured when the listener was built, to the client's static dismiss handler.
 */
package com.fenrofen.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogDismissHandler implements DialogInterface.OnDismissListener {
    public final MainActivity.MyWebChromeClient client;
    public final JsResult result;

    public DialogDismissHandler(MainActivity.MyWebChromeClient client, JsResult result) {
        this.client = client;
        this.result = result;
    }

    @Override
    public final void onDismiss(DialogInterface di) {
        MainActivity.MyWebChromeClient.onSecureDialogDismiss(client, result, di);
    }
}
