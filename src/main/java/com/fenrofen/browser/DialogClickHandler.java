/*
 * Dialog click listener that carries a target plus one extra argument, a String for the image
 * actions or a JsResult for the page dialog, and routes each click by kind.
 */
package com.fenrofen.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * The parameter order differs from the field order: target comes first, then kind, then
     * argument.
     */
    public DialogClickHandler(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        switch (kind) {
            case 0 -> ImageProcessingModule.onQrResultCopyClicked((ImageProcessingModule) target, (String) argument, di, i);
            case 1 -> ImageProcessingModule.onImageOptionSelected((ImageProcessingModule) target, (String) argument, di, i);
            // Kinds 0 and 1 need an ImageProcessingModule target with a String argument; any other
            // kind expects the chrome client and its JsResult, and a mismatch makes the casts
            // throw.
            default -> MainActivity.MyWebChromeClient.onSecureDialogCancel((MainActivity.MyWebChromeClient) target, (JsResult) argument, di, i);
        }
    }
}
