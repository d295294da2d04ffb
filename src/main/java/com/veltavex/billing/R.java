package com.veltavex.billing;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {}
        public static int webview = 2131231163;
        public static int progressBar = 2131231036;
    }

    public static final class color {
        private color() {}
        public static int orange = 2131034858;
        public static int orange_dark = 2131034859;
        public static int white = 2131034882;
    }

    public static final class style {
        private style() {}
        public static int Theme_VeltaVexBilling = 2131755559;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165322;
        public static int ic_launcher_foreground_png = 2131165323;
    }
}
