/*
 * Static entry points called from Unity that forward to the local notification, live update and
 * permission utilities, using UnityPlayer.currentActivity wherever an Android context is needed.
 * Most methods delegate in one call; live notification support is gated on API level 36, and the
 * permission request runs only from Android 13 (Tiramisu) onward. The permission request goes
 * through a launcher held by NotificationFragment.instance and is skipped while that launcher is
 * null.
 */
package com.cydero.notification.unity;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;

import com.cydero.notification.NotificationFragment;
import com.cydero.notification.NotificationUtils;
import com.cydero.notification.liveupdates.LiveUpdatesRegistry;
import com.cydero.notification.liveupdates.LiveUpdatesUtils;
import com.cydero.notification.local.LocalNotificationUtils;
import com.unity3d.player.UnityPlayer;

public class NotificationUnityProxy
{
    public static boolean areLiveNotificationsEnabled()
    {
        return LiveUpdatesUtils.canReceiveLiveUpdates(UnityPlayer.currentActivity);
    }

    public static void clearDeliveredNotifications()
    {
        LocalNotificationUtils.clearDeliveredNotifications();
    }

    public static void clearLocalNotification(String notificationId)
    {
        LocalNotificationUtils.clearNotification(notificationId);
    }

    public static void clearLocalNotifications()
    {
        LocalNotificationUtils.clearPendingNotifications();
    }

    public static String[] getLiveNotificationsRegisteredTemplateIds()
    {
        return LiveUpdatesRegistry.getRegisteredTemplateIds();
    }

    public static int getLocalNotificationStatus(String notificationId)
    {
        // The Unity side receives the enum's position, not a name, so reordering that enum's
        // constants changes the numbers callers see.
        return NotificationUtils.getNotificationStatus(UnityPlayer.currentActivity, notificationId).ordinal();
    }

    public static boolean isLiveNotificationsSupported()
    {
        // Live notifications need API level 36 or higher; this checks only the OS version, not
        // whether the user enabled them, which areLiveNotificationsEnabled covers.
        return Build.VERSION.SDK_INT >= 36;
    }

    public static boolean isLocalLiveNotificationsSupported()
    {
        // Locally scheduled live notifications are reported as unsupported on every Android
        // version.
        return false;
    }

    public static boolean isPushNotificationPermissionGranted() {
        return NotificationUtils.isPushNotificationPermissionGranted(UnityPlayer.currentActivity);
    }

    public static void scheduleLocalNotification(String notificationId, String title, String text, int secondsFromNow, String richPush, String[] intentUrls, String[] intentTexts)
    {
        Activity context = UnityPlayer.currentActivity;
        // Without a current activity the title cannot be resolved, so the call returns silently
        // and nothing is scheduled.
        if (context == null) return;
        final String resolvedTitle = NotificationUtils.resolveNotificationTitle(context, title);
        LocalNotificationUtils.scheduleNotification(notificationId, resolvedTitle, text, secondsFromNow, true, richPush, intentUrls, intentTexts);
    }

    public static int shouldShowRequestPermissionRationale()
    {
        Activity activity = UnityPlayer.currentActivity;
        return NotificationUtils.shouldShowRequestPermissionRationale(activity);
    }

    public static void tryToApproveNotifications()
    {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so on older versions no
        // request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            ActivityResultLauncher<String> requestLauncher = NotificationFragment.instance.requestPermissionLauncher;
            if (requestLauncher != null)
            {
                requestLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    public static boolean wasNotificationPermissionRequested()
    {
        return NotificationUtils.wasNotificationPermissionRequested();
    }
}
