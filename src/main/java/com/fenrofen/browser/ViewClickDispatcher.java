/*
 * View click listener that maps kind to one of seven FloatingButtonModule actions, so one class
 * can serve every floating button while passing the clicked view along.
 */
package com.fenrofen.browser;

import android.view.View;

public final class ViewClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final FloatingButtonModule module;

    public ViewClickDispatcher(FloatingButtonModule module, int kind) {
        this.kind = kind;
        this.module = module;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0 -> FloatingButtonModule.onRefreshClicked(module, view);
            case 1 -> FloatingButtonModule.onHomeClicked(module, view);
            case 2 -> FloatingButtonModule.onBackClicked(module, view);
            case 3 -> FloatingButtonModule.onForwardClicked(module, view);
            case 4 -> FloatingButtonModule.onExitClicked(module, view);
            case 5 -> FloatingButtonModule.onClearCacheClicked(module, view);
            // Kind 6, and any value outside 0 to 5, reaches onFabClicked, so a wrong kind quietly
            // runs this handler instead of failing.
            default -> FloatingButtonModule.onFabClicked(module, view);
        }
    }
}
