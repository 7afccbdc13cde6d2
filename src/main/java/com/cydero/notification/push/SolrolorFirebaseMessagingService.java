package com.cydero.notification.push;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.cydero.notification.NotificationUtils;
import com.cydero.unity.PendingEventManager;
import com.cydero.unity.UnityActivityManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles solrolor pushes that carry no Live Update.
 */
public class SolrolorFirebaseMessagingService {

    public static final String SOLROLOR_ORIGIN = "solrolor";
    private static final String HANDLE_NATIVE_NOTIFICATION_RECEIVED = "HandleNativeRemoteNotificationReceived";

    private SolrolorFirebaseMessagingService() {}

    public static void onMessageReceived(Map<String, String> data, String payload, RemoteMessage message, Context context) {
        // Forward the notification to unity as well via messaging
        // Note we do this regardless of whether the notification is shown in status bar or not
        PendingEventManager.addEventsForUnity("NotificationNativeBridge", HANDLE_NATIVE_NOTIFICATION_RECEIVED, payload, true);
        // Create notification if the app is not in the foreground
        if (UnityActivityManager.getInstance().isInForeground()) {
            return;
        }

        String message_title = null;
        String message_text = null;
        String message_message = null;
        // Create notification if the required params are present
        if (data.containsKey("Message")) {
            message_message = data.get("Message");
        } else if (data.containsKey("message")) {
            message_message = data.get("message");
        }

        if (message_message == null) {
            message_title = data.get("title");
            message_text = data.get("body");
        } else {
            try {
                // Parse the message into a JSON object
                JSONObject jsonObject = new JSONObject(message_message);
                // Parse the title of the notification
                if (jsonObject.has("AndroidTitle") && !jsonObject.isNull("AndroidTitle") && !"null".equals(jsonObject.getString("AndroidTitle")) && !jsonObject.getString("AndroidTitle").isEmpty()) {
                    message_title = jsonObject.getString("AndroidTitle");
                } else if (jsonObject.has("Title") && !jsonObject.isNull("Title") && !"null".equals(jsonObject.getString("Title")) && !jsonObject.getString("Title").isEmpty()) {
                    message_title = jsonObject.getString("Title");
                }
                // Parse the text of the notification
                if (jsonObject.has("AndroidText") && !jsonObject.isNull("AndroidText") && !"null".equals(jsonObject.getString("AndroidText")) && !jsonObject.getString("AndroidText").isEmpty()) {
                    message_text = jsonObject.getString("AndroidText");
                } else if (jsonObject.has("Text") && !jsonObject.isNull("Text") && !"null".equals(jsonObject.getString("Text")) && !jsonObject.getString("Text").isEmpty()) {
                    message_text = jsonObject.getString("Text");
                }
            } catch (JSONException e) {
                // message_text stays null after this, so no notification is created.
                Log.w("[NOTIFICATION-SDK]", "Unable to parse Message element of received GCM message - ignoring");
            }
        }

        String resolvedTitle = NotificationUtils.resolveNotificationTitle(context, message_title);

        // Finally, create the actual notification
        if (resolvedTitle != null && message_text != null
                && !resolvedTitle.equals("null")
                && !message_text.equals("null")) {
            Log.d("[NOTIFICATION-SDK]", "Creating notification from game-specific GCM message");
            NotificationUtils.createNotification(context,
                    null,
                    resolvedTitle,
                    message_text,
                    payload,
                    false);
        }
    }

}
