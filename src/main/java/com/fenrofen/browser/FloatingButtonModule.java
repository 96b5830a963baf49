/*
 * Turns a floating action button into a draggable control that opens a popup menu driving a
 * WebView. setupFloatingButton must run first: per gesture it decides between drag and tap,
 * snapping the button to a side edge after a drag and routing a tap through performClick to the
 * listener that toggles the popup. The popup is built lazily on the first tap and reused, and each
 * menu action works on the WebView and then dismisses it. Exit and cache clearing go through
 * confirmation dialogs.
 */
package com.fenrofen.browser;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

/**
 * 浮动按钮功能模块
 */
public class FloatingButtonModule {
    /**
     * Supplies resources, inflation and dialog context; the home action needs it to be a
     * MainActivity to read the base URL.
     */
    private final AppCompatActivity activity;
    private final FloatingActionButton fab;
    private final WebView webView;
    /**
     * Null until the first toggleMenuPopup call; the menu handlers dismiss it without a null
     * check, relying on their listeners being attached only in initMenuPopup, which assigns it.
     */
    private PopupWindow actionMenuPopup;
    
    // 拖动与点击判定阈值
    private static final int TOUCH_SLOP = 8;

    public FloatingButtonModule(AppCompatActivity activity, FloatingActionButton fab, WebView webView) {
        this.activity = activity;
        this.fab = fab;
        this.webView = webView;
    }
    
    /**
     * 设置浮动按钮功能
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupFloatingButton() {
        // Single-element arrays give the lambda mutable state, since it can capture only
        // effectively final locals; they hold the touch-down positions and the drag flag, reset on
        // each ACTION_DOWN.
        final int[] downOrigin = new int[2];
        final float[] downRaw = new float[2];
        final boolean[] dragged = new boolean[]{false};

        fab.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downOrigin[0] = (int) fab.getX();
                    downOrigin[1] = (int) fab.getY();
                    downRaw[0] = event.getRawX();
                    downRaw[1] = event.getRawY();
                    dragged[0] = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRaw[0];
                    float dy = event.getRawY() - downRaw[1];
                    // TOUCH_SLOP is compared with raw screen-pixel deltas per axis. Example: down
                    // at raw (100, 200) with the FAB at (40, 500), then a move to (130, 205) gives
                    // dx 30 > 8, so the FAB moves to (70, 505); a move of (5, 3) leaves it in
                    // place and still counts as a tap.
                    if (Math.abs(dx) > TOUCH_SLOP || Math.abs(dy) > TOUCH_SLOP) {
                        dragged[0] = true;
                        // 拖动时：仅移动 FAB 自身（未做约束/吸附）
                        fab.setX(downOrigin[0] + dx);
                        fab.setY(downOrigin[1] + dy);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragged[0]) {
                        // 靠边2个静止点吸附（仅对 FAB 自身）
                        performEdgeSnap();
                    } else {
                        // This listener consumes down, move and up itself, so the view's own click
                        // detection does not run; this call is how a touch tap reaches the click
                        // listener.
                        v.performClick();
                    }
                    return true;
                // Cancel and other actions are not consumed and trigger neither snap nor click, so
                // a cancelled drag leaves the FAB where it was moved.
                default:
                    return false;
            }
        });

        fab.setOnClickListener(new ViewClickDispatcher(this, 6));
    }

    static void onFabClicked(FloatingButtonModule module, View view) {
        module.toggleMenuPopup();
    }
    
    /**
     * 靠边2个静止点吸附（仅对 FAB 自身）
     */
    private void performEdgeSnap() {
        // Snaps only horizontally against the full display width; Y stays where the drag left it.
        // Each branch picks 0 or w - fabW, whichever edge is nearer the centre. Example: w 1080,
        // fabW 168, threshold 270; a centre at 600 is not below 540, so targetX is 912.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        float fabW = fab.getWidth();
        float centerX = fab.getX() + fabW / 2f;
        float threshold = w / 4f; // 使用四分之一屏宽作为阈值

        float targetX;
        if (centerX < threshold) {
            // 吸附到左边
            targetX = 0;
        } else if (centerX > w - threshold) {
            // 吸附到右边
            targetX = w - fabW;
        } else {
            // 中间区域，回到最近的边
            targetX = (centerX < w / 2f) ? 0 : (w - fabW);
        }

        fab.animate().x(targetX).setDuration(280L).start();
    }

/**
     * 切换菜单弹窗显示状态
     */
    private void toggleMenuPopup() {
        // The menu layout is inflated and wired only once, on the first tap; later taps reuse the
        // same window.
        if (actionMenuPopup == null) {
            initMenuPopup();
        }
        if (actionMenuPopup.isShowing()) {
            actionMenuPopup.dismiss();
        } else {
            // 显示在按钮上方
            int offset = activity.getResources().getDimensionPixelSize(AppResources.dimen.popup_menu_vertical_offset);
            // showAsDropDown puts the popup's top at the anchor's bottom plus yoff, so yoff =
            // -height - offset lifts it to offset pixels above the FAB's top before any on-screen
            // adjustment; height 168 and offset 24 give -192.
            actionMenuPopup.showAsDropDown(fab, 0, -fab.getHeight() - offset);
        }
    }
    
    /**
     * 初始化菜单
     */
    private void initMenuPopup() {
        // Passing the content view as parent with attachToRoot false lets the menu's root layout
        // params resolve without adding it to the activity's views.
        View menuView = LayoutInflater.from(activity).inflate(
                AppResources.layout.menu_layout,
                activity.findViewById(android.R.id.content), false);
        
        // 设置菜单点击事件
        menuView.findViewById(AppResources.id.menu_refresh).setOnClickListener(new ViewClickDispatcher(this, 0));
        menuView.findViewById(AppResources.id.menu_home).setOnClickListener(new ViewClickDispatcher(this, 1));
        menuView.findViewById(AppResources.id.menu_back).setOnClickListener(new ViewClickDispatcher(this, 2));
        menuView.findViewById(AppResources.id.menu_forward).setOnClickListener(new ViewClickDispatcher(this, 3));
        menuView.findViewById(AppResources.id.menu_exit).setOnClickListener(new ViewClickDispatcher(this, 4));
        menuView.findViewById(AppResources.id.menu_clear_cache).setOnClickListener(new ViewClickDispatcher(this, 5));

        // Focusable, so the popup takes input; with a background drawable and outside touch
        // enabled, a tap outside or the back key dismisses it.
        actionMenuPopup = new PopupWindow(
                menuView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        actionMenuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionMenuPopup.setOutsideTouchable(true);
        // 确保阴影
        actionMenuPopup.setElevation(16f);
    }
    
    static void onRefreshClicked(FloatingButtonModule module, View view) {
        module.onRefreshClicked(view);
    }

    static void onHomeClicked(FloatingButtonModule module, View view) {
        module.onHomeClicked(view);
    }

    static void onBackClicked(FloatingButtonModule module, View view) {
        module.onBackClicked(view);
    }

    static void onForwardClicked(FloatingButtonModule module, View view) {
        module.onForwardClicked(view);
    }

    static void onExitClicked(FloatingButtonModule module, View view) {
        module.onExitClicked(view);
    }

    static void onClearCacheClicked(FloatingButtonModule module, View view) {
        module.onClearCacheClicked(view);
    }

    /**
     * 刷新页面
     */
    private void onRefreshClicked(View view) {
        webView.reload();
        actionMenuPopup.dismiss();
    }
    
    /**
     * 返回主页
     */
    private void onHomeClicked(View view) {
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            webView.loadUrl(mainActivity.getBaseUrl());
        }
        actionMenuPopup.dismiss();
    }
    
    /**
     * 返回上一页或退出应用
     */
    private void onBackClicked(View view) {
        // With no history left, back becomes an exit prompt; the dialog is its own window, so
        // dismissing the popup next does not close it.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            showExitConfirmation();
        }
        actionMenuPopup.dismiss();
    }
    
    /**
     * 前进到下一页
     */
    private void onForwardClicked(View view) {
        if (webView.canGoForward()) {
            webView.goForward();
        }
        actionMenuPopup.dismiss();
    }
    
    /**
     * 退出应用确认
     */
    private void onExitClicked(View view) {
        showExitConfirmation();
        actionMenuPopup.dismiss();
    }
   
    /**
     * 清除应用缓存
     */
    private void onClearCacheClicked(View view) {
        clearAppCache();
        actionMenuPopup.dismiss();
    }
    
    /**
     * 显示退出确认对话框
     */
    private void showExitConfirmation() {
        new AlertDialog.Builder(activity)
            .setTitle("")
            .setMessage("确定要退出应用吗？")
            .setPositiveButton("", new DialogClickDispatcher(0, this))
            .setNegativeButton("", null)
            .show();
    }
    
    static void onExitConfirmed(FloatingButtonModule module, DialogInterface dialog, int which) {
        // Finishes the activity and also removes its task from the recents list.
        module.activity.finishAndRemoveTask();
    }

    /**
     * 清除应用缓存
     */
    private void clearAppCache() {
        new AlertDialog.Builder(activity)
            .setTitle("")
            .setMessage("确定要清除应用缓存吗？")
            .setPositiveButton("", new DialogClickDispatcher(1, this))
            .setNegativeButton("", null)
            .show();
    }
    
    static void onClearCacheConfirmed(FloatingButtonModule module, DialogInterface dialog, int which) {
        module.onClearCacheConfirmed(dialog, which);
    }

    /**
     * 确认清除缓存
     */
    private void onClearCacheConfirmed(DialogInterface dialog, int which) {
        // WebView cache first, with true including its disk files, then the app cache directories
        // and all WebStorage data, then the toast.
        webView.clearCache(true);
        clearCacheDirs();
        showToast("");
    }
    
    /**
     * 清除缓存目录
     */
    private void clearCacheDirs() {
        deleteDir(activity.getCacheDir());
        File extCache = activity.getExternalCacheDir();
        if (extCache != null) {
            deleteDir(extCache);
        }
        WebStorage.getInstance().deleteAllData();
    }
    
    /**
     * 递归删除目录
     */
    private boolean deleteDir(File dir) {
        // Depth-first: children go before their directory, and the first failed deletion returns
        // false at once, leaving the remaining entries; the directory passed in is removed too.
        // Null and non-existent paths return false.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        }
        return false;
    }
    
    /**
     * 显示提示消息
     */
    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
