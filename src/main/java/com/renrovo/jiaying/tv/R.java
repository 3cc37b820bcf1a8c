package com.renrovo.jiaying.tv;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_green = 0x7f030002;
        public static int paper = 0x7f03000c;

        private color() {}
    }

    public static final class drawable {
        public static int splash_background = 0x7f05005d;
        public static int tv_banner = 0x7f05005e;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0000;
        public static int load_error_detail = 0x7f0c0035;
        public static int loading_site = 0x7f0c0036;
        public static int login_required = 0x7f0c0037;
        public static int native_ready = 0x7f0c0038;
        public static int network_error = 0x7f0c0039;
        public static int offline_download_channel = 0x7f0c003a;
        public static int offline_download_channel_description = 0x7f0c003b;
        public static int page_start_error = 0x7f0c003c;
        public static int recovering_page = 0x7f0c003d;
        public static int secure_connection_error = 0x7f0c003e;

        private string() {}
    }

    public static final class style {
        public static int Theme_ShangMengHuHui = 0x7f0d0025;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;

        private xml() {}
    }
}
