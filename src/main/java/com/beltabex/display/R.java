package com.beltabex.display;

/**
 * Resource IDs of the display app.
 */
public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int beltabex_logo = 0x7f070123;
        public static int control_button_bg = 0x7f070084;
        public static int ic_fullscreen = 0x7f070096;
        public static int ic_volume = 0x7f0700a4;
        public static int ic_volume_up = 0x7f0700a7;
        public static int ic_volume_down = 0x7f0700a5;
        public static int ic_volume_off = 0x7f0700a6;
        public static int ic_rotate_cw = 0x7f0700a2;
        public static int ic_rotate_ccw = 0x7f0700a1;
        public static int ic_reload = 0x7f0700a0;
        public static int ic_clear_cache = 0x7f070094;
        public static int ic_logout = 0x7f070098;
        public static int ic_autostart = 0x7f07008b;
        public static int ic_autostart_on = 0x7f07008c;
        public static int control_button_autostart_on = 0x7f070083;
        public static int button_primary = 0x7f070081;
        public static int input_background = 0x7f0700a8;
        public static int card_background = 0x7f070082;
    }

    public static final class color {
        private color() {}
        public static int background_dark = 0x7f05001e;
        public static int surface_dark = 0x7f05033b;
        public static int card_dark = 0x7f05002f;
        public static int border_dark = 0x7f050024;
        public static int primary = 0x7f05032a;
        public static int primary_dark = 0x7f05032b;
        public static int accent = 0x7f050019;
        public static int text_primary = 0x7f050343;
        public static int text_secondary = 0x7f050344;
        public static int text_muted = 0x7f050342;
        public static int control_bg = 0x7f050034;
        public static int control_button = 0x7f050035;
        public static int success = 0x7f05033a;
        public static int error = 0x7f050060;
        public static int white = 0x7f050347;
        public static int black = 0x7f050023;
    }

    public static final class id {
        private id() {}
        public static int rootContainer = 0x7f09021f;
        public static int displayWebView = 0x7f0900e3;
        public static int loginContainer = 0x7f090182;
        public static int logoImage = 0x7f090185;
        public static int usernameInput = 0x7f0902a3;
        public static int passcodeInput = 0x7f090203;
        public static int loginButton = 0x7f090181;
        public static int loginError = 0x7f090183;
        public static int loadingOverlay = 0x7f09017f;
        public static int loadingText = 0x7f090180;
        public static int statusText = 0x7f090262;
        public static int offlineBanner = 0x7f0901e6;
        public static int controlBar = 0x7f0900b3;
        public static int btnFullscreen = 0x7f090083;
        public static int btnVolumeUp = 0x7f09008a;
        public static int btnVolumeDown = 0x7f090089;
        public static int btnMute = 0x7f090085;
        public static int btnRotateCW = 0x7f090088;
        public static int btnRotateCCW = 0x7f090087;
        public static int btnReload = 0x7f090086;
        public static int btnClearCache = 0x7f090082;
        public static int btnLogout = 0x7f090084;
        public static int btnAutoStart = 0x7f090081;
        public static int autoStartToggleLogin = 0x7f090064;
        public static int autoStartLabelLogin = 0x7f090063;
        public static int autoStartIconLogin = 0x7f090062;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
        public static int screen_username = 0x7f1100d4;
        public static int screen_passcode = 0x7f1100d3;
        public static int login_button = 0x7f110062;
        public static int login_title = 0x7f110064;
        public static int login_subtitle = 0x7f110063;
        public static int connecting = 0x7f110032;
        public static int auth_failed = 0x7f11001e;
        public static int retry_connecting = 0x7f1100d2;
        public static int offline_mode = 0x7f1100cb;
        public static int temporary_offline = 0x7f1100dc;
        public static int no_cache = 0x7f1100ca;
        public static int clear_cache_confirm = 0x7f110030;
        public static int cache_cleared = 0x7f110025;
        public static int logout_confirm = 0x7f110065;
        public static int loading_content = 0x7f110061;
    }

    public static final class style {
        private style() {}
        public static int Theme_BeltabexDisplay = 0x7f120299;
    }
}
