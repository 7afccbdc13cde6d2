/*
 * Handles a push routed to the Live Update path. It checks that the app may show live updates,
 * reads the payload into PayloadData, requires a live notification id and a template id, and reads
 * actionType from the metadata. The start, update and end handlers each return a
 * NotificationActionResult; only a successful one leads to a received event, which reports any
 * missing remote assets as an error. The three handlers are static synchronized, so they share the
 * class monitor and run one at a time.
 */
package com.cydero.notification.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.cydero.notification.liveupdates.LiveUpdateEventDispatcher;
import com.cydero.notification.liveupdates.LiveUpdatesUtils;
import com.cydero.notification.liveupdates.builders.LiveUpdateBuildResult;
import com.cydero.notification.liveupdates.builders.LiveUpdateBuilderFactory;
import com.cydero.notification.models.LiveUpdateData;
import com.cydero.notification.models.PayloadData;
import com.cydero.notification.utils.PayloadDataReader;

public class SolrolorLiveUpdatesService {

    /**
     * Error code put on the received event when the built notification lacked some remote assets.
     */
    static final String MISSING_REMOTE_ASSET_ERROR_CODE = "MISSING_REMOTE_ASSET";

    private SolrolorLiveUpdatesService() {}

    private static NotificationActionResult createLiveNotification(Context context, LiveUpdateData data, String payload, PayloadData payloadData) {
        // The factory picks a builder from the live update data; start and update share this path.
        LiveUpdateBuildResult liveUpdateBuildResult = LiveUpdateBuilderFactory.getLiveUpdateBuilder(data)
                .build(context, data, payload, payloadData);
        if (liveUpdateBuildResult.notification == null) {
            Log.w("[NOTIFICATION-SDK]", "Error while building the Live Notification");
            return NotificationActionResult.FAILURE;
        }

        // Create the notification
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        // Posted with the live notification id as tag and one shared numeric id. A second post
        // with the same tag replaces the shown notification, while different ids stay side by
        // side.
        managerCompat.notify(data.getLiveNotificationId(), LiveUpdatesUtils.LIVE_UPDATE_NOTIFICATION_ID, liveUpdateBuildResult.notification);
        return new NotificationActionResult(true, liveUpdateBuildResult.missingRemoteAssets);
    }

    private static synchronized NotificationActionResult endLiveNotification(Context context, LiveUpdateData data) {
        // Ending an inactive notification returns FAILURE, so onMessageReceived sends no received
        // event for it.
        if (!LiveUpdatesUtils.isLiveNotificationActive(context, data.getLiveNotificationId())) {
            Log.d("[NOTIFICATION-SDK]", "Skipping attempt to end non active Live Notification");
            return NotificationActionResult.FAILURE;
        }

        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        managerCompat.cancel(data.getLiveNotificationId(), LiveUpdatesUtils.LIVE_UPDATE_NOTIFICATION_ID);

        long completedTimestamp = System.currentTimeMillis();
        // The dismissed event carries the time the cancel was issued.
        LiveUpdateEventDispatcher.dispatchDismissedEvent(data.getLiveNotificationTemplateId(), data.getLiveNotificationId(), completedTimestamp);
        return NotificationActionResult.SUCCESS;
    }

    public static void onMessageReceived(String payload, Context context) {
        if (!LiveUpdatesUtils.canReceiveLiveUpdates(context)) {
            Log.d("[NOTIFICATION-SDK]", "Live Notification not created because can't promote notifications");
            return;
        }

        PayloadData payloadData = PayloadDataReader.getPayloadData(payload);
        if (payloadData == null) {
            Log.d("[NOTIFICATION-SDK]", "Live Notification skipped because the payload is null");
            return;
        }

        LiveUpdateData liveUpdateData = payloadData.getLiveUpdateData();
        if (liveUpdateData == null) {
            Log.d("[NOTIFICATION-SDK]", "Live Notification skipped because LiveUpdateData is missing");
            return;
        }

        // Both ids are needed before any action, since the notification tag and the events use
        // them.
        if (TextUtils.isEmpty(liveUpdateData.getLiveNotificationId())) {
            Log.d("[NOTIFICATION-SDK]", "Skipping attempt to start Live Notification because liveNotificationId is missing");
            return;
        }

        if (TextUtils.isEmpty(liveUpdateData.getLiveNotificationTemplateId())) {
            Log.d("[NOTIFICATION-SDK]", "Skipping attempt to start Live Notification because templateId is missing");
            return;
        }

        String actionType = liveUpdateData.getSolrolorMetadataValue(
                LiveUpdateData.SolrolorMetadataKeys.ACTION_TYPE.getKey(), String.class);
        // Null covers every case where getSolrolorMetadataValue gives null, such as empty
        // metadata, a root that is not an object, or no actionType entry.
        if (actionType == null) {
            Log.d("[NOTIFICATION-SDK]", "Live Notification skipped because null actionType");
            return;
        }

        // Starts as FAILURE, so an unsupported actionType ends at the success check without an
        // event.
        NotificationActionResult result = NotificationActionResult.FAILURE;
        switch (actionType) {
            case "start":
                result = startLiveNotification(context, liveUpdateData, payload, payloadData);
                break;
            case "end":
                result = endLiveNotification(context, liveUpdateData);
                break;
            case "update":
                result = updateLiveNotification(context, liveUpdateData, payload, payloadData);
                break;
            default:
                Log.d("[NOTIFICATION-SDK]", "Unsupported actionType for received Live Notification: " + actionType);
        }

        if (!result.success) {
            return;
        }

        String errorCode = null;
        String errorDetail = null;
        // The shared SUCCESS and FAILURE results carry empty lists; only createLiveNotification
        // passes on the builder's list. With ["bg", "icon"], the detail reads "The remote assets
        // bg, icon were not found".
        if (!result.missingRemoteAssets.isEmpty()) {
            errorCode = MISSING_REMOTE_ASSET_ERROR_CODE;
            errorDetail = "The remote assets " + TextUtils.join(", ", result.missingRemoteAssets) + " were not found";
        }

        // executionId and campaignId are read from the metadata and may be null when absent.
        LiveUpdateEventDispatcher.dispatchReceivedEvent(liveUpdateData.getLiveNotificationTemplateId(),
                liveUpdateData.getLiveNotificationId(), actionType,
                liveUpdateData.getSolrolorMetadataValue(LiveUpdateData.SolrolorMetadataKeys.EXECUTION_ID.getKey(), String.class),
                liveUpdateData.getSolrolorMetadataValue(LiveUpdateData.SolrolorMetadataKeys.CAMPAIGN_ID.getKey(), String.class),
                errorCode, errorDetail, false, System.currentTimeMillis());
    }

    private static synchronized NotificationActionResult startLiveNotification(Context context, LiveUpdateData data, String payload, PayloadData payloadData) {
        // A start for an id that is already showing is refused, so a repeated start push cannot
        // rebuild it or send a second received event.
        if (LiveUpdatesUtils.isLiveNotificationActive(context, data.getLiveNotificationId())) {
            Log.d("[NOTIFICATION-SDK]", "Skipping attempt to start again the same Live Notification");
            return NotificationActionResult.FAILURE;
        }

        Long countdownEndDateInMillisec = data.getCountdownEndDate();
        if (countdownEndDateInMillisec != null) {
            // For a countdownEndDate of now + 5000 ms, the difference is 5000 and the start goes
            // on; an end time equal to now gives 0 and is refused.
            long timeDiff = countdownEndDateInMillisec - System.currentTimeMillis();
            if (timeDiff <= 0) {
                Log.d("[NOTIFICATION-SDK]", "Live Notification not created because the notification countdownEndDate is in the past");
                return NotificationActionResult.FAILURE;
            }
        }

        return createLiveNotification(context, data, payload, payloadData);
    }

    private static synchronized NotificationActionResult updateLiveNotification(Context context, LiveUpdateData data, String payload, PayloadData payloadData) {
        // Null when the metadata has no timestamp entry or the entry cannot be read as a Long; it
        // is passed on unchanged to the check below.
        Long timestamp = data.getSolrolorMetadataValue(LiveUpdateData.SolrolorMetadataKeys.TIMESTAMP.getKey(), Long.class);
        if (!LiveUpdatesUtils.isLiveNotificationActiveAndOutdated(context, data.getLiveNotificationId(), timestamp)) {
            Log.d("[NOTIFICATION-SDK]", "Skipping attempt to update non active Live Notification or push with outdated data");
            return NotificationActionResult.FAILURE;
        }

        // Rebuilding under the same tag and id replaces the shown notification instead of adding a
        // new one.
        return createLiveNotification(context, data, payload, payloadData);
    }
}
