package com.cydero.monopolygo;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int unity_static_splash = 2131165348;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int app_icon = 2131492864;
        public static int app_icon_round = 2131492865;
        public static int ic_launcher_background = 2131492866;
        public static int ic_launcher_foreground = 2131492867;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623970;
        public static int default_web_client_id = 2131624020;
        public static int firebase_database_url = 2131624025;
        public static int gcm_defaultSenderId = 2131624027;
        public static int gochat_account_type = 2131624028;
        public static int google_api_key = 2131624029;
        public static int google_app_id = 2131624030;
        public static int google_crash_reporting_api_key = 2131624031;
        public static int google_storage_bucket = 2131624032;
        public static int project_id = 2131624037;
    }
}
