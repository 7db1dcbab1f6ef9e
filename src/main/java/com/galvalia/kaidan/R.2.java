package com.galvalia.kaidan;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int brand_blue = 0x7f030002;
        public static int brand_blue_dark = 0x7f030003;
        public static int ic_launcher_background = 0x7f030011;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 0x7f05001b;
        public static int ic_launcher_foreground = 0x7f05001c;
        public static int ic_print = 0x7f05001d;
        public static int ic_scan = 0x7f05001e;
        public static int logo_citspos = 0x7f05001f;
        public static int logo_header = 0x7f050020;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Kaidan = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f0d0000;
        public static int file_paths = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0002;
    }
}
