package com.cydero.sdk;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static int banner_ad_layout = 2131427356;
    }

    public static final class raw {
        private raw() {}

        public static int cydero_notification = 2131558404;
    }

    public static final class string {
        private string() {}

        public static int notification_you_have_unread_messages = 2131624035;
    }
}
