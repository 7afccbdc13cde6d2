/*
 * Builds a live-update notification in two stages. createCommonBuilder sets the channel, title,
 * extras, intents, ongoing flag and timing. The subclass's tryApplyStyleBuilder then adds its
 * style to the same builder, and build turns that builder into a Notification. If either stage
 * fails, build returns LiveUpdateBuildResult.FAILURE; otherwise it passes on the missing remote
 * asset names from the style stage.
 */
package com.cydero.notification.liveupdates.builders;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cydero.notification.NotificationUtils;
import com.cydero.notification.channels.NotificationChannelsUtils;
import com.cydero.notification.liveupdates.LiveUpdatesUtils;
import com.cydero.notification.models.LiveUpdateData;
import com.cydero.notification.models.PayloadData;

public abstract class LiveUpdateBuilder {

    /**
     * Margin before the countdown end. A countdown is rendered only when at least this much time
     * remains, and the timeout fires this much before the end date.
     */
    protected static final long TIMEOUT_RENDER_GRACE_MS = 1000;

    public final LiveUpdateBuildResult build(Context context, LiveUpdateData data, String notificationId, PayloadData payloadData) {
        NotificationCompat.Builder commonBuilder = createCommonBuilder(context, data, notificationId, payloadData);
        if (commonBuilder == null) {
            return LiveUpdateBuildResult.FAILURE;
        }

        LiveUpdateApplyResult liveUpdateApplyResult = tryApplyStyleBuilder(commonBuilder, context, data);
        if (!liveUpdateApplyResult.success) {
            Log.w("[NOTIFICATION-SDK]", "Tried to apply notification style, but something went wrong.");
            return LiveUpdateBuildResult.FAILURE;
        }

        final Notification newNotification = commonBuilder.build();
        return new LiveUpdateBuildResult(newNotification, liveUpdateApplyResult.missingRemoteAssets);
    }

    public abstract LiveUpdateApplyResult tryApplyStyleBuilder(NotificationCompat.Builder builder, Context context, LiveUpdateData data);

    /**
     * Stores the live notification id under live_notification_id. When the metadata holds a Long
     * timestamp, that value is copied under the same key. clearDeliveredNotifications reads
     * live_notification_id to keep live notifications.
     */
    private Bundle getExtras(LiveUpdateData data) {

        Bundle extraBundle = new Bundle();

        extraBundle.putString("live_notification_id", data.getLiveNotificationId());
        String timeStampKey = LiveUpdateData.SolrolorMetadataKeys.TIMESTAMP.getKey();
        Long timestampMetadataValue = data.getSolrolorMetadataValue(timeStampKey, Long.class);
        if (timestampMetadataValue != null) {
            extraBundle.putLong(timeStampKey, timestampMetadataValue);
        }
        return extraBundle;
    }

    /**
     * Returns null instead of throwing when any step inside the try fails, for example creating
     * the channel id or the intents. build treats null as failure.
     */
    public final NotificationCompat.Builder createCommonBuilder(Context context, LiveUpdateData data, String notificationId, PayloadData payloadData) {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            String channelId = NotificationChannelsUtils.getChannelId(notificationManager, payloadData);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

            String title = data.getTitle();
            builder.setContentTitle(title);

            Bundle extras = getExtras(data);
            builder.setExtras(extras);

            // Auto-cancel is off and ongoing is on, so tapping the notification leaves it in place
            // and it is not dismissed by a normal swipe.
            builder.setAutoCancel(false);

            NotificationUtils.setNotificationSound(context, builder);
            NotificationUtils.setNotificationIcon(context, builder);

            PendingIntent contentIntent = LiveUpdatesUtils.getContentIntent(context, data.getLiveNotificationTemplateId(), data.getLiveNotificationId(),
                    data.getDeeplink());
            builder.setContentIntent(contentIntent);

            PendingIntent deleteIntent = LiveUpdatesUtils.createDeleteIntent(context, data.getLiveNotificationTemplateId(), data.getLiveNotificationId());
            builder.setDeleteIntent(deleteIntent);
            builder.setOngoing(true);

            boolean isSamsung = "samsung".equalsIgnoreCase(Build.MANUFACTURER);
            // On API 36 and above, except on Samsung devices, the builder asks through an extras
            // key to be promoted as an ongoing notification.
            if (Build.VERSION.SDK_INT >= 36 && !isSamsung) {
                builder.getExtras().putBoolean("android.requestPromotedOngoing", true);

                if (Build.VERSION.SDK_INT < 36) {
                    builder.getExtras().putString("android.shortCriticalText", null);
                }
            }

            long now = System.currentTimeMillis();

            Long countdownEndDate = data.getCountdownEndDate();

            // Show a countdown chronometer only while at least the grace period is left
            if (countdownEndDate != null && countdownEndDate - now >= TIMEOUT_RENDER_GRACE_MS ) {
                builder.setWhen(countdownEndDate);
                builder.setShowWhen(true);
                builder.getExtras().putBoolean("android.chronometerCountDown", true);
                builder.setUsesChronometer(true);
            } else if (countdownEndDate != null) {
                builder.setUsesChronometer(false);
            } else {
                builder.setWhen(now);
                builder.setUsesChronometer(true);
            }

            // Example: an end date 5000 ms ahead gives a timeout of 4000 ms. When 1000 ms or less
            // remain, no timeout is set.
            if (countdownEndDate != null) {
                long timeoutMs = countdownEndDate - now;
                timeoutMs = timeoutMs - TIMEOUT_RENDER_GRACE_MS;

                if (timeoutMs > 0) {
                    builder.setTimeoutAfter(timeoutMs);
                }
            }

            return builder;
        } catch (Exception e) {
            Log.e("[NOTIFICATION-SDK]", "Error while creating Live update common settings", e);
            return null;
        }
    }
}
