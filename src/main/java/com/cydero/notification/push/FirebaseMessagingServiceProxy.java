package com.cydero.notification.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cydero.notification.NotificationUtils;
import com.cydero.unity.PendingEventManager;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for every incoming push. It adds local fields to the payload, applies the channel
 * check, then routes by "origin".
 */
public class FirebaseMessagingServiceProxy extends FirebaseMessagingService {

    private static final String HANDLE_NATIVE_NOTIFICATION_RECEIVED = "HandleNativeRemoteNotificationReceived";

    /**
     * When false, every message is dropped before any other work.
     */
    private static boolean isNotificationEnabled = true;

    public void onMessageReceived(RemoteMessage message) {
        if (!isNotificationEnabled) return;

        if (message == null) {
            Log.w("[NOTIFICATION-SDK]", "Received empty message");
            return;
        }

        // The data map leaves out the keys reserved by Google and Firebase and non-string values.
        final Map<String, String> data = message.getData();
        if (data == null || data.isEmpty()) {
            Log.w("[NOTIFICATION-SDK]", "Received empty payload");
            return;
        }

        final String originName = data.get("origin");
        // A copy of the map. The fields added below go into the payload only, not into data.
        final JSONObject jsonObject = new JSONObject(data);
        Log.d("[NOTIFICATION-SDK]", "Message data payload: " + data);

        try {
            // Mark as being from remote GCM
            jsonObject.put("notification_type",
                    "remote");
            jsonObject.put("SPLaunchedFromNotification", true);
            jsonObject.put("received_time_ms", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e("[NOTIFICATION-SDK]", "Error adding notification_type" +
                    " and SPLaunchedFromNotification" +
                    " to JSON payload:" +
                    e.getMessage());
        }

        final String payload = jsonObject.toString();
        final Context context = getApplicationContext();
        // Checked before routing, so a disabled channel stops every origin, Live Updates included.
        final boolean canReceiveNotification = NotificationUtils.canReceiveNotification(context, jsonObject);

        if (!canReceiveNotification) {
            Log.d("[NOTIFICATION-SDK]", "Notification not created because the notification channel is disabled");
            return;
        }

        // A missing or empty origin counts as solrolor. A non-empty "LiveUpdate" value sends the
        // push to the Live Update path instead of a plain notification.
        if ("solrolor".equals(originName) || TextUtils.isEmpty(originName)) {
            if (!TextUtils.isEmpty(data.get("LiveUpdate"))) {
                SolrolorLiveUpdatesService.onMessageReceived(payload, context);
            } else {
                SolrolorFirebaseMessagingService.onMessageReceived(data, payload, message, context);
            }
            return;
        }
        // originName is non-empty here, because the empty case returned above.
        resolveUnknownOrigin(originName, data, payload, message, context);
    }

    /**
     * Returns true only when the origin's handler was found and invoked.
     */
    public boolean resolveUnknownOrigin(String originName, Map<String, String> data, String payload, RemoteMessage message, Context context) {
        // Forward the notification to unity as well via messaging
        PendingEventManager.addEventsForUnity("NotificationNativeBridge", HANDLE_NATIVE_NOTIFICATION_RECEIVED, payload);

        // The origin's own messaging service is looked up by name
        String originFirstCapital = originName.substring(0, 1).toUpperCase() + originName.substring(1).toLowerCase();
        // Origin "foO" gives "com.cydero.foO.push.FooFirebaseMessagingService". Only the
        // class-name part is recased.
        String serviceName = "com.cydero." + originName + ".push." + originFirstCapital + "FirebaseMessagingService";
        // Check if remote messaging service has a handler defined.
        try {
            Class<?> serviceClass = Class.forName(serviceName);
            Method method = serviceClass.getMethod("onMessageReceived", Map.class, String.class, RemoteMessage.class, Context.class);
            if (method != null) {
                // A null target means the handler must be static.
                method.invoke(null, data, payload, message, context);
                return true;
            }
            return false;
        } catch (Throwable t) {
            Log.e("[NOTIFICATION-SDK]", "Can't find the origin " + serviceName + " that can handle it", t);
            return false;
        }
    }
}
