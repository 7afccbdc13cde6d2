/*
 * Maps between string UUID notification ids and the int ids Android notifications use, and tracks
 * scheduled ids in a lazily created ScheduledNotificationIdsStore shared by every method here. The
 * int sits in the last four bytes of the UUID, lowest byte first, with all other bytes zero, so
 * internalIdToUuid and uuidToInternalId invert each other for UUIDs of that form. An id counts as
 * scheduled only when its pending intent exists and the store holds its UUID; it counts as in use
 * when scheduled or among the active notifications.
 */
package com.cydero.notification.utils;

import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.cydero.notification.local.LocalNotificationUtils;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

public class NotificationIdUtils
{
    private static final int UUID_SIZE = 16;

    private static volatile ScheduledNotificationIdsStore scheduledIdsStore;

    public static void addScheduledNotificationIdToPrefs(Context context, String notificationId)
    {
        // A false result means the id was already stored; it is logged and otherwise ignored.
        boolean added = getScheduledIdsStore(context).add(notificationId);

        if (!added) {
            Log.w("[NOTIFICATION-SDK]", "Attempted to add an existing id (" + notificationId + ") to prefs. Skipping addition.");
        }
    }

    public static void clearScheduledNotificationIdFromPrefs(Context context)
    {
        getScheduledIdsStore(context).clear();
    }

    public static String[] getAllScheduledNotificationIdFromPrefs(Context context)
    {
        return getScheduledIdsStore(context).getAll();
    }

    private static ScheduledNotificationIdsStore getScheduledIdsStore(Context context)
    {
        // Uses double-checked locking for lazy initialization
        ScheduledNotificationIdsStore store = scheduledIdsStore;

        if (store == null)
        {
            // Double-checked locking on the volatile field creates the store once; the context of
            // the first caller builds it and later contexts are ignored.
            synchronized (NotificationIdUtils.class)
            {
                store = scheduledIdsStore;

                if (store == null)
                {
                    store = new ScheduledNotificationIdsStore(context);
                    scheduledIdsStore = store;
                }
            }
        }

        return store;
    }

    public static String internalIdToUuid(int intId)
    {
        byte[] bytes = new byte[UUID_SIZE];

        // Convert int to byte array manually
        bytes[12] = (byte) (intId);
        bytes[13] = (byte) (intId >> 8);
        bytes[14] = (byte) (intId >> 16);
        bytes[15] = (byte) (intId >> 24);

        // Create a UUID from our byte array
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        long mostSigBits = buffer.getLong();
        long leastSigBits = buffer.getLong();

        UUID uuid = new UUID(mostSigBits, leastSigBits);
        return uuid.toString();
    }

    public static boolean isIdScheduled(Context context, String notificationId)
    {
        // Strings that are not UUIDs are reported as not scheduled instead of letting
        // UUID.fromString throw below.
        if (!isValidUuid(notificationId))
        {
            return false;
        }

        final int intId = uuidToInternalId(notificationId);
        return isInternalIdScheduled(context, intId);
    }

    public static boolean isInternalIdDelivered(Context context, final int id)
    {
        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        final List<StatusBarNotification> activeNotifications = notificationManagerCompat.getActiveNotifications();
        // Only the numeric id is compared; the tag of an active notification is not checked.
        for (StatusBarNotification item : activeNotifications)
        {
            if (item.getId() == id)
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isInternalIdOnUse(Context context, final int id)
    {
        return isInternalIdScheduled(context, id) || isInternalIdDelivered(context, id);
    }

    public static boolean isInternalIdScheduled(Context context, final int id)
    {
        // Only ids whose pending intent still exists count as scheduled.
        if (LocalNotificationUtils.getExistingScheduledPendingIntent(context, id) == null)
        {
            return false;
        }

        final String uuid = internalIdToUuid(id);
        return getScheduledIdsStore(context).contains(uuid);
    }

    public static boolean isValidUuid(String uuid)
    {
        try
        {
            UUID.fromString(uuid);
            return true;
        }
        catch (IllegalArgumentException exception)
        {
            return false;
        }
    }

    public static void removeScheduledNotificationIdFromPrefs(Context context, String notificationId)
    {
        boolean removed = getScheduledIdsStore(context).remove(notificationId);

        if (!removed) {
            Log.w("[NOTIFICATION-SDK]", "Attempted to remove non existing id (" + notificationId + ") from prefs. Skipping removal.");
        }
    }

    public static int uuidToInternalId(String uuidString)
    {
        final UUID uuid = UUID.fromString(uuidString);

        // Get the most significant and least significant bits
        long mostSigBits = uuid.getMostSignificantBits();
        long leastSigBits = uuid.getLeastSignificantBits();

        // Convert the bits to a byte array
        ByteBuffer buffer = ByteBuffer.allocate(UUID_SIZE);
        buffer.putLong(mostSigBits);
        buffer.putLong(leastSigBits);
        byte[] bytes = buffer.array();

        // Only bytes 12 to 15 are read, so any other UUID loses its first twelve bytes and
        // different UUIDs can map to the same int.
        return (bytes[15] & 0xFF) << 24 |
                (bytes[14] & 0xFF) << 16 |
                (bytes[13] & 0xFF) << 8 |
                (bytes[12] & 0xFF);
    }
}
