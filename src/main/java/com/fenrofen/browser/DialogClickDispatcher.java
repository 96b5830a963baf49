/*
 * Dialog click listener that forwards the dialog and the clicked button index to one of three
 * static handlers, chosen by kind and applied to an untyped target.
 */
package com.fenrofen.browser;

import android.content.DialogInterface;

public final class DialogClickDispatcher implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        switch (kind) {
            case 0 -> FloatingButtonModule.onExitConfirmed((FloatingButtonModule) target, di, i);
            case 1 -> FloatingButtonModule.onClearCacheConfirmed((FloatingButtonModule) target, di, i);
            // Any kind other than 0 or 1 lands here, so the target must then be a MainActivity; a
            // target of the wrong type fails with ClassCastException only when the button is
            // clicked.
            default -> MainActivity.confirmExit((MainActivity) target, di, i);
        }
    }
}
