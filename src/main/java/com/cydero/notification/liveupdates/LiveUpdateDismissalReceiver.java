package com.cydero.notification.liveupdates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * Handles the delete intent fired when a Live Notification is dismissed.
 *
 * This receiver extracts the {@code templateId} (which Live Notification) and
 * {@code liveNotificationId} (which notification instance) from the intent extras, and
 * forwards a "HandleLiveNotificationDismissed" event to the Unity layer via
 * {@link LiveUpdateEventDispatcher}. If either field is null or empty, the intent is
 * skipped with a log message.
 *
 * This class is not expected to be invoked directly, it will be created and sent via
 * {@link LiveUpdatesUtils#createDeleteIntent(Context, String, String)}.
 *
 * @see LiveUpdateEventDispatcher#dispatchDismissedEvent(String, String, long)
 * @see LiveUpdatesUtils#createDeleteIntent(Context, String, String)
 */
public class LiveUpdateDismissalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // These keys must match the ones createDeleteIntent writes (NOTIFICATION_EXTRA_*), not the
        // INTENT_EXTRA_* keys used on the content intent.
        String templateId = intent.getStringExtra(LiveUpdatesUtils.NOTIFICATION_EXTRA_TEMPLATE_ID);
        String liveNotificationId = intent.getStringExtra(LiveUpdatesUtils.NOTIFICATION_EXTRA_LIVE_NOTIFICATION_ID);
        // Taken when the broadcast arrives; this is the dismissal time reported to Unity.
        long dismissalTimeMs = System.currentTimeMillis();

        // Both ids are required. An intent with either missing produces no event.
        if (TextUtils.isEmpty(templateId) || TextUtils.isEmpty(liveNotificationId)) {
            Log.w("[NOTIFICATION-SDK]",
                "Tried to process a Live Notification delete intent with templateId or liveNotificationId empty. Skipping intent.");
            return;
        }

        LiveUpdateEventDispatcher.dispatchDismissedEvent(templateId, liveNotificationId, dismissalTimeMs);
    }
}
