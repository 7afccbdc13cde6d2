package com.cydero.sdk.notification;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int solrolorNotificationBackground = 2131230909;
        public static int solrolorNotificationBigPicture = 2131230910;
        public static int solrolorNotificationBodyText = 2131230911;
        public static int solrolorNotificationBotTitleImage = 2131230912;
        public static int solrolorNotificationLargeIcon = 2131230913;
        public static int solrolorNotificationMainLinearLayout = 2131230914;
        public static int solrolorNotificationRootLayout = 2131230915;
        public static int solrolorNotificationTitleText = 2131230916;
        public static int solrolorNotificationTopTitleImage = 2131230917;
    }

    public static final class layout {
        private layout() {}

        public static int rich_notification_collapsed = 2131427391;
        public static int rich_notification_expanded = 2131427392;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131820546;
    }
}
