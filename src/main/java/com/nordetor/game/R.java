package com.nordetor.game;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0700b9;
        public static int ic_launcher_foreground = 0x7f0700ba;
        public static int splash = 0x7f070114;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050071;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001e;
        public static int title_activity_main = 0x7f11022f;
        public static int package_name = 0x7f1100d3;
        public static int custom_url_scheme = 0x7f110048;
        public static int gcm_defaultSenderId = 0x7f110058;
        public static int default_web_client_id = 0x7f11004b;
        public static int google_api_key = 0x7f110059;
        public static int google_app_id = 0x7f11005a;
        public static int google_crash_reporting_api_key = 0x7f11005b;
        public static int google_storage_bucket = 0x7f11005c;
        public static int project_id = 0x7f1100d9;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110034;
    }

    public static final class style {
        private style() {}
        public static int AppTheme_NoActionBarLaunch = 0x7f12000b;
        public static int AppTheme_NoActionBar = 0x7f12000a;
        public static int AppTheme = 0x7f120009;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f140001;
        public static int file_paths = 0x7f140002;
    }
}
