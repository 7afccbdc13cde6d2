package com.cydero.notification.liveupdates;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydero.unity.PendingEventManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns live notification events into JSON and queues them for the Unity layer through
 * PendingEventManager. On a JSON error the failure is logged and the event is dropped; nothing is
 * thrown to the caller.
 */
public class LiveUpdateEventDispatcher {
    /**
     * These names identify each event to the Unity layer. Renaming one changes what that layer
     * receives.
     */
    private static final String HANDLE_LIVE_NOTIFICATION_RECEIVED = "HandleLiveNotificationReceived";
    private static final String HANDLE_LIVE_NOTIFICATION_CLICKED = "HandleLiveNotificationClicked";
    private static final String HANDLE_LIVE_NOTIFICATION_DISMISSED = "HandleLiveNotificationDismissed";

    /**
     * Dispatches a live notification received event to Unity.
     * Builds a JSON object with all event parameters and sends it via {@link PendingEventManager#addEventsForUnity}.
     * If JSON building fails, the error is logged and the event is dropped.
     *
     * @param templateId The template ID.
     * @param liveNotificationId The notification instance ID.
     * @param actionType The action type.
     * @param executionId The execution ID from the server. Nullable.
     * @param campaignId The campaign ID from the server. Nullable.
     * @param errorId The error ID from the server. Nullable.
     * @param errorDesc The error description from the server. Nullable.
     * @param hasLocalActionType Whether the action type is a local or remote type.
     * @param notificationReceivedTime Timestamp in milliseconds when the live notification was received.
     */
    public static void dispatchReceivedEvent(@NonNull String templateId,
                                             @NonNull String liveNotificationId,
                                             @NonNull String actionType,
                                             @Nullable String executionId,
                                             @Nullable String campaignId,
                                             @Nullable String errorId,
                                             @Nullable String errorDesc,
                                             boolean hasLocalActionType,
                                             long notificationReceivedTime) {
        try {
            // error_id and error_desc are always present, as "" when null. execution_id and
            // campaign_id below are left out when null, so readers must handle those keys being
            // absent.
            JSONObject eventParams = new JSONObject()
                    .put("action_type", actionType)
                    .put("live_notification_type", templateId)
                    .put("live_notification_id", liveNotificationId)
                    .put("error_id", errorId == null ? "" : errorId)
                    .put("error_desc", errorDesc == null ? "" : errorDesc)
                    .put("is_local_action_type", hasLocalActionType)
                    .put("received_time_ms", notificationReceivedTime);

            if (executionId != null) {
                eventParams.put("execution_id", executionId);
            }

            if (campaignId != null) {
                eventParams.put("campaign_id", campaignId);
            }

            // Received and dismissed events pass true as the last argument; the clicked event uses
            // the three-argument form.
            PendingEventManager.addEventsForUnity("NotificationNativeBridge", HANDLE_LIVE_NOTIFICATION_RECEIVED,
                    eventParams.toString(), true);
        } catch (JSONException e) {
            Log.e("[NOTIFICATION-SDK]", "Error parsing received event to json.");
        }
    }

    /**
     * Dispatches a live notification clicked event to Unity.
     *
     * @param templateId         The template ID.
     *                           Identifies which Live Notification type was clicked.
     * @param liveNotificationId The notification instance ID.
     */
    public static void dispatchClickedEvent(@NonNull String templateId,
                                            @NonNull String liveNotificationId) {
        try {
            JSONObject eventParams = new JSONObject()
                    .put("live_notification_type", templateId)
                    .put("live_notification_id", liveNotificationId);


            // Unlike the received and dismissed events, this one carries no timestamp.
            PendingEventManager.addEventsForUnity(
                    "NotificationNativeBridge",
                    HANDLE_LIVE_NOTIFICATION_CLICKED,
                    eventParams.toString()
            );
        } catch (JSONException e) {
            Log.e("[NOTIFICATION-SDK]",
                    "Error parsing received event to json.");
        }
    }

    /**
     * Dispatches a live notification dismissed event to Unity.
     * Called from {@link LiveUpdateDismissalReceiver} when the deleteIntent of the notification fires.
     *
     * @param templateId The template ID.
     * @param liveNotificationId The notification instance ID.
     * @param dismissalTimeMs Timestamp in milliseconds when the dismissal was received.
     */
    public static void dispatchDismissedEvent(@NonNull String templateId,
                                              @NonNull String liveNotificationId,
                                              long dismissalTimeMs) {
        try {
            JSONObject eventParams = new JSONObject()
                    .put("live_notification_type", templateId)
                    .put("live_notification_id", liveNotificationId)
                    .put("dismissal_time_ms", dismissalTimeMs);


            PendingEventManager.addEventsForUnity(
                    "NotificationNativeBridge",
                    HANDLE_LIVE_NOTIFICATION_DISMISSED,
                    eventParams.toString(),
                    true);
        } catch (JSONException e) {
            Log.e("[NOTIFICATION-SDK]",
                    "Error parsing dismissed event to json.");
        }
    }
}
