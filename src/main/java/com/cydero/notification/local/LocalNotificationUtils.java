/*
 * Schedules, cancels and clears local notifications from the current Unity activity.
 * scheduleNotification sets an AlarmManager alarm whose broadcast PendingIntent targets
 * LocalNotificationReceiver. The alarm is keyed by a request code derived from the message UUID,
 * and the UUID is recorded in stored preferences. Clearing looks up the same PendingIntent by that
 * code. A background check removes stored ids whose alarm no longer exists, and a shared flag
 * keeps it to one queued run at a time.
 */
package com.cydero.notification.local;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.cydero.notification.liveupdates.LiveUpdatesUtils;
import com.cydero.notification.utils.NotificationIdUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocalNotificationUtils {
    /**
     * Pause after each removed entry during the integrity check. A check that removes N stale ids
     * therefore takes at least N × 10 ms.
     */
    private static final int INTEGRITY_CLEANUP_DELAY_MS = 10;

    private static final String INTENT_ACTION = LocalNotificationReceiver.class.getCanonicalName();
    public static final String INTENT_CHANNEL_ID = "channelId";

    /**
     * A single worker thread, so integrity checks queued here never run in parallel with each
     * other.
     */
    private static final ExecutorService INTEGRITY_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean INTEGRITY_EXECUTOR_IS_RUNNING = new AtomicBoolean(false);

    public static void runStorageIntegrityCheck(Context context) {
        checkStorageIntegrityNow(context);
    }

    /**
     * Returns at once while a check is queued or running. checkStorageIntegrityNow clears the flag
     * in its finally block once the check ends.
     */
    public static void checkStorageIntegrity(Context context) {
        if (!INTEGRITY_EXECUTOR_IS_RUNNING.compareAndSet(false, true)) {
            return;
        }

        Context appContext = context.getApplicationContext();
        INTEGRITY_EXECUTOR.execute(() -> runStorageIntegrityCheck(appContext));
    }

    public static void clearDeliveredNotifications() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
            // Below API 36 every notification is cancelled. From 36 on, each active one is
            // cancelled except the live update, which is identified by the shared live-update id
            // together with a live_notification_id extra.
            if (Build.VERSION.SDK_INT < 36) {
                notificationManager.cancelAll();
            } else {
                for (StatusBarNotification activeNotification : notificationManager.getActiveNotifications()) {
                    int id = activeNotification.getId();
                    String liveNotificationId = activeNotification.getNotification().extras.getString("live_notification_id", null);
                    if (id == LiveUpdatesUtils.LIVE_UPDATE_NOTIFICATION_ID && liveNotificationId != null) {
                        // we don't allow to delete live notifications ( they have id 0)
                        continue;
                    }
                    notificationManager.cancel(null, activeNotification.getId());
                }
            }

        }
    }

    public static void clearNotification(String notificationId) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || notificationId == null || !NotificationIdUtils.isValidUuid(notificationId)) {
            return;
        }
        // The UUID maps to the int used as the alarm's request code. The same int is passed as the
        // notification id to cancel.
        int internalNotificationId = NotificationIdUtils.uuidToInternalId(notificationId);
        try {
            clearPendingNotification(activity, internalNotificationId);
            // Clear current notification, because not all notifications are cleared by clearing
            // the pending list.
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
            notificationManager.cancel(null, internalNotificationId);
        } catch (Exception e) {
            Log.e("[NOTIFICATION-SDK]", "Error clearing notification with id " + notificationId + "(" + internalNotificationId + ").", e);
        } finally {
            // The stored id is removed in finally, so it is dropped even when cancelling throws.
            NotificationIdUtils.removeScheduledNotificationIdFromPrefs(activity, notificationId);
        }
    }

    /**
     * Does nothing when no matching PendingIntent exists; otherwise both the alarm and the
     * PendingIntent itself are cancelled.
     */
    private static void clearPendingNotification(Context context, int internalId) {
        PendingIntent intent = getExistingScheduledPendingIntent(context, internalId);
        if (intent == null) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(intent);
        intent.cancel();
    }

    public static void clearPendingNotifications() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        // Ids that fail the UUID check are skipped, yet the whole stored set is cleared afterwards
        // regardless.
        String[] ids = NotificationIdUtils.getAllScheduledNotificationIdFromPrefs(activity);
        for (String id : ids) {
            if (NotificationIdUtils.isValidUuid(id)) {
                int intentId = NotificationIdUtils.uuidToInternalId(id);
                clearPendingNotification(activity, intentId);
            }
        }
        NotificationIdUtils.clearScheduledNotificationIdFromPrefs(activity);
    }

    /**
     * FLAG_NO_CREATE makes this return null instead of creating a PendingIntent when none is
     * registered for this request code and action. To be found, the intent must match the one
     * built in scheduleNotification, extras aside.
     */
    public static PendingIntent getExistingScheduledPendingIntent(Context context, int internalNotificationId) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.setAction(INTENT_ACTION);

        return PendingIntent.getBroadcast(
                context,
                internalNotificationId,
                intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static void checkStorageIntegrityNow(Context context) {
        long startTime = SystemClock.elapsedRealtime();

        try {
            String[] ids = NotificationIdUtils.getAllScheduledNotificationIdFromPrefs(context);
            int cleanedUpEntries = 0;
            for (String id : ids) {
                // Each stored id whose alarm no longer exists is removed, and the sleep spaces out
                // the removals.
                if (!NotificationIdUtils.isIdScheduled(context, id)) {
                    NotificationIdUtils.removeScheduledNotificationIdFromPrefs(context, id);
                    cleanedUpEntries++;
                    Thread.sleep(INTEGRITY_CLEANUP_DELAY_MS);
                }
            }

            long elapsedMs = SystemClock.elapsedRealtime() - startTime;
            Log.d("[NOTIFICATION-SDK]", "Scheduled notification integrity check completed. "
                    + "checked=" + ids.length + ", "
                    + "removed=" + cleanedUpEntries + ", "
                    + "durationMs=" + elapsedMs);
        } catch (InterruptedException e) {
            // Restores the interrupt status so the executor thread still sees the interrupt.
            Thread.currentThread().interrupt();
            Log.w("[NOTIFICATION-SDK]", "Scheduled notification integrity check was interrupted.", e);
        } catch (Exception e) {
            Log.e("[NOTIFICATION-SDK]", "Error checking the integrity of ids in shared prefs.", e);
        } finally {
            INTEGRITY_EXECUTOR_IS_RUNNING.set(false);
        }
    }

    public static void scheduleNotification(String messageIdentifier, String title, String body, int seconds, boolean isLocal, String channelId, String[] keys, String[] values) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        try {
            // Example: seconds = 60 gives a trigger time of now plus 60 000 ms of wall-clock time.
            // RTC_WAKEUP wakes the device at that time.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, seconds);

            // Scheduling again with the same UUID yields the same request code.
            // FLAG_UPDATE_CURRENT then replaces the earlier extras, and set replaces the earlier
            // alarm for that PendingIntent.
            int internalId = NotificationIdUtils.uuidToInternalId(messageIdentifier);

            // Create the intent to be triggered in the future and put all the extras there.
            Intent notificationIntent = new Intent(activity, LocalNotificationReceiver.class);
            notificationIntent.setAction(INTENT_ACTION);

            notificationIntent.putExtra("Title", title);
            notificationIntent.putExtra("Message", body);
            notificationIntent.putExtra("IsLocalNotif", isLocal);
            notificationIntent.putExtra("NotificationId", messageIdentifier);

            if (!TextUtils.isEmpty(channelId)) {
                notificationIntent.putExtra(INTENT_CHANNEL_ID, channelId);
            }

            // Add extras fields passed from Unity
            if (keys != null && keys.length > 0 && values != null && values.length == keys.length) {
                for (int i = 0; i < keys.length; i++) {
                    if (keys[i] != null && values[i] != null) {
                        notificationIntent.putExtra("APP_EXTRA:" + keys[i], values[i]);
                    }
                }
            }

            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, internalId, notificationIntent, flags);
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

            // Schedule the notification
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            // Persist the notificationId so we can properly cleanup the alarm once it has been delivered.
            NotificationIdUtils.addScheduledNotificationIdToPrefs(activity, messageIdentifier);
        } catch (Exception e) {
            // Any failure is only logged, so the id is not stored when scheduling fails before the
            // last step.
            Log.e("[NOTIFICATION-SDK]", "Error scheduling notification.", e);
        }
    }
}
