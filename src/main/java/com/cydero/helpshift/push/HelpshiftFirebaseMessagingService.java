/*
 * Routes push data whose "origin" entry is "helpshift" to HelpshiftUnity.handlePush and ignores
 * any other data. It also looks up notification icon and sound resource IDs by name in the current
 * Unity activity's package.
 */
package com.cydero.helpshift.push;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.unityproxy.HelpshiftUnity;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class HelpshiftFirebaseMessagingService {

    public static void onMessageReceived(Map<String, String> messageData
            , String payload, RemoteMessage remoteMessage, Context applicationContext) {
        String origin = messageData.get("origin");
        // The null check first keeps a missing "origin" key from throwing.
        if (origin != null && origin.equals("helpshift")) {
            HelpshiftUnity.handlePush(applicationContext, messageData);
        }
    }
    public static int getNotificationsIconResourceIdentifier() {
        Context context = UnityPlayer.currentActivity;
        // getIdentifier returns 0 when no resource has that name. A null currentActivity throws
        // here.
        return context.getResources().getIdentifier("notifications_icon", "drawable", context.getPackageName());
    }
    public static int getNotificationsSoundResourceIdentifier() {
        Context context = UnityPlayer.currentActivity;
        return context.getResources().getIdentifier("cydero_notification", "raw", context.getPackageName());
    }
}
