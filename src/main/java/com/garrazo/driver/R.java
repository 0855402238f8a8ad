package com.garrazo.driver;

public final class R {
    private R() {}

    public static final class color {
        public static int colorPrimary = 0x7f060036;
        public static int colorPrimaryDark = 0x7f060037;
        public static int notification_icon_color = 0x7f0603ce;
        public static int splashscreen_background = 0x7f0603de;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f080108;
        public static int rn_edit_text_material = 0x7f0801de;
        public static int splashscreen_logo = 0x7f0801e8;
        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0b004a;
        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_round = 0x7f100001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f13001d;
        public static int expo_runtime_version = 0x7f1300bc;
        public static int react_native_dev_server_ip = 0x7f130171;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f14000d;
        public static int Theme_App_SplashScreen = 0x7f1402bd;
        private style() {}
    }
}
