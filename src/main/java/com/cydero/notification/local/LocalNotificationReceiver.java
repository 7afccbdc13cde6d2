/*
 * Handles a scheduled local-notification broadcast. It removes the delivered id from the stored
 * scheduled ids and turns the intent extras into JSON. When the channel allows it, it queues a
 * received event for Unity and posts a notification. Nothing happens unless the extras are present
 * and IsLocalNotif is true.
 */
package com.cydero.notification.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import com.cydero.notification.NotificationUtils;
import com.cydero.notification.utils.NotificationIdUtils;
import com.cydero.unity.PendingEventManager;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String HANDLE_NATIVE_NOTIFICATION_RECEIVED = "HandleNativeLocalNotificationReceived";

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseBundle extras = intent.getExtras();

        if (extras == null || extras.isEmpty()) {
            return;
        }
        boolean isLocalNotif = extras.getBoolean("IsLocalNotif", false);
        if (!isLocalNotif) {
            return;
        }

        String notificationID = extras.getString("NotificationId");
        // The stored id is removed so that the integrity check and clearPendingNotifications no
        // longer treat this alarm as pending.
        if (notificationID != null && NotificationIdUtils.isValidUuid(notificationID))
            NotificationIdUtils.removeScheduledNotificationIdFromPrefs(context, notificationID);

        JSONObject remoteMessageJObj = new JSONObject();

        Set<String> extraKeys = extras.keySet();
        try {
            for (String key : extraKeys) {
                // Keys set by scheduleNotification carry an APP_EXTRA: prefix. Stripping it puts
                // app extras under their plain names, so an app key equal to a built-in key such
                // as Title collides with it, and whichever key is iterated later wins.
                String jsonKey = key.replace("APP_EXTRA:", "");
                remoteMessageJObj.put(jsonKey, NotificationUtils.wrap(extras.get(key)));
            }
            remoteMessageJObj.put("notification_type", "local");
        } catch (JSONException e) {
            Log.e("[NOTIFICATION-SDK]", "Error creating json from the notification:", e);
        }

        // The channel check runs on the finished JSON, so a disabled channel stops both the Unity
        // event and the notification.
        if (!NotificationUtils.canReceiveNotification(context, remoteMessageJObj)) {
            Log.d("[NOTIFICATION-SDK]", "Notification not created because the notification channel is disabled");
            return;
        }

        // The Unity event is sent before Message, SPLaunchedFromNotification and channelId are
        // added. It therefore carries only the flattened extras plus notification_type.
        PendingEventManager.addEventsForUnity("NotificationNativeBridge",
                HANDLE_NATIVE_NOTIFICATION_RECEIVED, remoteMessageJObj.toString(), true);

        String title = extras.getString("Title");
        String body = extras.getString("Message");
        String payloadString;

        try {
            JSONObject message = new JSONObject();
            message.put("Title", title);
            message.put("Text", body);
            remoteMessageJObj.put("Message", message);

            remoteMessageJObj.put("SPLaunchedFromNotification", true);
            String channelId = extras.getString("channelId");
            remoteMessageJObj.put("channelId", channelId);
        } catch (JSONException e) {
            Log.e("[NOTIFICATION-SDK]", "Failed creating local notification JSON payload:" + e.getMessage());
        }
        payloadString = remoteMessageJObj.toString();

        // Only show a notification when both title and body are present
        if (title != null && !title.isEmpty() && body != null && !body.isEmpty()) {
            Log.d("[NOTIFICATION-SDK]", "Handling custom push intent. " + notificationID + " | " + title + " | " + body);
            NotificationUtils.createNotification(context, notificationID, title, body, payloadString, true);
        }
    }
}
