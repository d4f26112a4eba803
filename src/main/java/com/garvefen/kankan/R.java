package com.garvefen.kankan;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_bg = 0x7f03000b;
    }
    public static final class drawable {
        private drawable() {}
        public static int app_logo = 0x7f050003;
        public static int ic_launcher = 0x7f05005d;
        public static int ic_launcher_background = 0x7f05005e;
        public static int ic_launcher_foreground = 0x7f05005f;
        public static int ic_launcher_foreground_logo = 0x7f050060;
        public static int ic_launcher_monochrome = 0x7f050061;
        public static int tv_banner = 0x7f0500bc;
    }
    public static final class font {
        private font() {}
        public static int ionicons = 0x7f060000;
        public static int materialdesignicons = 0x7f060001;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }
    public static final class style {
        private style() {}
        public static int Theme_Xjk = 0x7f0d0039;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
        public static int network_security_config = 0x7f0f0001;
    }
}
