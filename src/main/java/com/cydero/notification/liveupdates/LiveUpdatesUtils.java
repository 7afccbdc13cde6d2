package com.cydero.notification.liveupdates;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.app.NotificationManagerCompat;

import com.cydero.notification.NotificationUtils;
import com.cydero.notification.models.LiveUpdateData;

/**
 * Helpers for Live Update notifications: the capability check, the content and delete intents, and
 * lookups of the active notification by tag.
 */
public class LiveUpdatesUtils {
    /**
     * Extra keys on the delete intent, read by LiveUpdateDismissalReceiver.
     */
    public static final String NOTIFICATION_EXTRA_LIVE_NOTIFICATION_ID = "liveNotificationId";
    public static final String NOTIFICATION_EXTRA_TEMPLATE_ID = "templateId";
    /**
     * Extra keys on the content intent built by getContentIntent.
     */
    public static final String INTENT_EXTRA_LIVE_NOTIFICATION_ID = "live_notification_id";
    public static final String INTENT_EXTRA_TEMPLATE_ID = "live_notification_type";
    public static final String INTENT_EXTRA_IS_LIVE_UPDATE = "is_live_update";
    /**
     * Every Live Update is posted with this id and told apart by its tag. The active checks below
     * match both id and tag.
     */
    public static final int LIVE_UPDATE_NOTIFICATION_ID = 0;

    /**
     * Checks if the device can receive Live Updates (Live Notifications).
     *
     * <p>A device can receive Live Updates if:
     * <ul>
     *   <li>Push notification permission is granted</li>
     *   <li>The device supports Android 16 (Baklava) or higher</li>
     *   <li>The notification manager reports Live Update support</li>
     * </ul>
     *
     * @param context Application context
     * @return true if the device can receive and display Live Updates, false otherwise
     * @see NotificationUtils#isPushNotificationPermissionGranted(Context)
     */
    public static boolean canReceiveLiveUpdates(@NonNull Context context) {
        // Checked first, so the capability query only runs when permission is granted.
        boolean isPushPermissionGranted = NotificationUtils.isPushNotificationPermissionGranted(context);

        if (!isPushPermissionGranted) {
            return false;
        }

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // 36 is the Android 16 API level. The && keeps the capability call from running on older
        // releases.
        return Build.VERSION.SDK_INT >= 36
                && manager.canPostPromotedNotifications();
    }

    /**
     * Creates a PendingIntent that triggers when the user dismisses a Live Update notification.
     * This intent is meant to be set as the deleteIntent on the notification builder.
     *
     * @param context Application context
     * @param templateId The template ID of the Live Update.
     * @param liveNotificationId The Notification Instance ID .
     * @see LiveUpdateDismissalReceiver
     */
    public static PendingIntent createDeleteIntent(Context context, String templateId, String liveNotificationId) {
        Intent deleteIntent = new Intent(context, LiveUpdateDismissalReceiver.class)
                .putExtra(NOTIFICATION_EXTRA_TEMPLATE_ID, templateId)
                .putExtra(NOTIFICATION_EXTRA_LIVE_NOTIFICATION_ID, liveNotificationId);

        // Use epoch milliseconds as request code for uniqueness across notifications
        int TIMESTAMP = Long.valueOf(System.currentTimeMillis()).intValue();

        // intValue keeps only the low 32 bits of the clock, so the code can be negative:
        // 1,700,000,000,000 ms gives -807,049,216. FLAG_IMMUTABLE is required for PendingIntents
        // when targeting API 31 and above.
        return PendingIntent.getBroadcast(
                context,
                TIMESTAMP,
                deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Creates a PendingIntent that is triggered when the user clicks a Live Update notification.
     * This intent is meant to be set as the contentIntent on the notification builder.
     *
     * @param context Application context
     * @param templateId     The notification template ID.
     * @param liveNotificationId Notification instance identifier.
     * @param targetIntent      Optional target to launch.
     * @return PendingIntent configured as contentIntent for the notification builder.
     * @throws ClassNotFoundException If the targetIntent class cannot be found.
     * @see NotificationUtils#createTargetIntent(Context, String)
     */
    public static PendingIntent getContentIntent(
            @NonNull Context context,
            @NonNull String templateId,
            @NonNull String liveNotificationId,
            @Nullable String targetIntent
    ) throws ClassNotFoundException {
        // A ClassNotFoundException from createTargetIntent propagates to the caller.
        Intent contentIntent = NotificationUtils.createTargetIntent(context, targetIntent)
                .putExtra(INTENT_EXTRA_TEMPLATE_ID, templateId)
                .putExtra(INTENT_EXTRA_LIVE_NOTIFICATION_ID, liveNotificationId)
                .putExtra(INTENT_EXTRA_IS_LIVE_UPDATE, true);
        // Use epoch milliseconds as request code for uniqueness across notifications
        int TIMESTAMP = Long.valueOf(System.currentTimeMillis()).intValue();

        return PendingIntent.getActivity(
                context,
                TIMESTAMP,
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    public static boolean isLiveNotificationActive(@NonNull Context context, @NonNull String liveNotificationTag) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Returns on the first active notification with id 0 and the given tag.
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            int notificationId = notification.getId();
            String tag = notification.getTag();

            if (notificationId == LIVE_UPDATE_NOTIFICATION_ID &&
                    tag != null && tag.equals(liveNotificationTag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when a matching notification is active and the given timestamp is strictly
     * newer than the one stored in its extras; equal timestamps give false. A null timestamp
     * reduces to isLiveNotificationActive.
     */
    public static boolean isLiveNotificationActiveAndOutdated(@NonNull Context context, @NonNull String liveNotificationTag, @Nullable Long timestamp) {
        if (timestamp == null) {
            return isLiveNotificationActive(context, liveNotificationTag);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            int notificationId = notification.getId();
            String tag = notification.getTag();

            if (notificationId == LIVE_UPDATE_NOTIFICATION_ID &&
                    tag != null && tag.equals(liveNotificationTag)) {
                // getLong returns 0 when the key is missing, so any positive timestamp counts as
                // newer than such a notification.
                long activeTimeStampValue = notification.getNotification().extras.getLong(LiveUpdateData.SolrolorMetadataKeys.TIMESTAMP.getKey());
                return timestamp > activeTimeStampValue;
            }
        }

        // No active notification with that tag gives false.
        return false;
    }
}
