/*
 * Static integer resource identifiers grouped into nested classes by resource type, read elsewhere
 * as AppResources.<type>.<name>, for example AppResources.layout.menu_layout when
 * FloatingButtonModule inflates its menu. The fields are public static but not final, so they are
 * not compile-time constants: they cannot serve as switch case labels, and they can be reassigned
 * at run time.
 */
package com.fenrofen.browser;

/**
 * 资源 ID 常量
 */
public final class AppResources {

    /**
     * Private constructors here and in every nested class prevent instantiation; the classes exist
     * only to group fields.
     */
    private AppResources() {}

    public static final class layout {
        /**
 * 主活动布局
 */
public static int activity_main = 2131427356;
/**
 * 菜单布局
 */
public static int menu_layout = 2131427392;

        private layout() {}
    }

    public static final class color {
        /**
 * 基础黑色
 */
public static int black = 2131034145;
public static int material_blue_500 = 2131034619;
public static int material_green_500 = 2131034692;
public static int material_grey_100 = 2131034693;
public static int material_red_500 = 2131034766;
public static int material_yellow_500 = 2131034778;
/**
 * 主色调 - 深色
 */
public static int primary_dark = 2131034836;
/**
 * 基础白色
 */
public static int white = 2131034859;

        private color() {}
    }

    public static final class string {
        /**
 * 应用程序名称
 */
public static int app_name = 2131755036;

        private string() {}
    }

    /**
     * View IDs looked up with findViewById; the six menu_* entries are each bound to a click
     * handler in FloatingButtonModule.initMenuPopup, inside the inflated menu_layout view.
     */
    public static final class id {
        /**
     * 悬浮控制按钮
     */
    public static int fab = 2131230901;
    /**
     * 菜单：后退按钮
     */
    public static int menu_back = 2131230985;
    /**
     * 菜单：清理缓存按钮
     */
    public static int menu_clear_cache = 2131230986;
    /**
     * 菜单：退出程序按钮
     */
    public static int menu_exit = 2131230987;
    /**
     * 菜单：前进按钮
     */
    public static int menu_forward = 2131230988;
    /**
     * 菜单：返回首页按钮
     */
    public static int menu_home = 2131230989;
    /**
     * 菜单：刷新按钮
     */
    public static int menu_refresh = 2131230990;
    public static int root_layout = 2131231089;
    public static int swipeRefreshLayout = 2131231154;
    /**
     * 核心 Web 渲染组件 (WebView 容器)
     */
    public static int webView = 2131231215;

        private id() {}
    }

    public static final class drawable {
        /**
 * 背景底色
 */
public static int ic_launcher_background = 2131165325;
/**
 * 图标前景层
 */
public static int ic_launcher_foreground = 2131165326;
public static int ic_menu = 2131165330;
    public static int logo = 2131165337;
    public static int splash_layer = 2131165410;

        private drawable() {}
    }

    public static final class mipmap {
public static int ic_launcher = 2131558400;
public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class style {
public static int AppTheme = 2131820555;
public static int Base_Theme_Groovy = 2131820634;
public static int SplashTheme = 2131820956;
public static int Theme_Groovy = 2131821105;
public static int WindowTransition = 2131821673;

        private style() {}
    }

    public static final class xml {
public static int backup_rules = 2131951616;
public static int data_extraction_rules = 2131951617;
public static int file_paths = 2131951618;
public static int network_security_config = 2131951619;

        private xml() {}
    }

    public static final class raw {
    public static int shang1 = 2131689472;
    public static int shang2 = 2131689473;

    private raw() {}
    }

    public static final class dimen {
        /**
         * Read with getDimensionPixelSize in FloatingButtonModule.toggleMenuPopup as the extra
         * upward shift, in pixels, applied when the menu popup is shown.
         */
        public static int popup_menu_vertical_offset = 2131100435;
        private dimen() {}
    }
}
