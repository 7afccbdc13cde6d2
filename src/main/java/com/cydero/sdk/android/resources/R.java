package com.cydero.sdk.android.resources;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_banner = 2131165263;
        public static int app_icon = 2131165264;
        public static int flags = 2131165315;
        public static int notifications_icon = 2131165342;
        public static int pancakes_racers_flag = 2131165344;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623970;
        public static int gochat_account_type = 2131624028;
    }

    public static final class style {
        private style() {}

        public static int UnityThemeSelector = 2131689763;
    }

    public static final class xml {
        private xml() {}

        public static int gochat_account_authenticator = 2131820547;
    }
}
