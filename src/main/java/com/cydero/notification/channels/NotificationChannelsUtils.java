/*
 * Registers the app's Android notification channels and picks the channel each notification should
 * post to. createNotificationChannels is the entry point. On API 26 and above it removes a
 * "cydero_local" channel if one exists and creates the general "cydero_remote" channel. It then
 * reads a raw resource named notification_channels as a JSON array, parses it into
 * CyderoNotificationChannel objects and creates each of them through createNotificationChannel,
 * which resolves names and descriptions through string resources. The getChannelId overloads take
 * an id from a payload and fall back to "cydero_remote" when it is missing or names no existing
 * channel; the static Gson is built on first parse and reused.
 */
package com.cydero.notification.channels;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cydero.notification.NotificationUtils;
import com.cydero.notification.models.PayloadData;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

public class NotificationChannelsUtils {
    /**
     * Name of the string resource looked up for the general channel's label; if the app defines no
     * such string, "General notifications" is used instead.
     */
    private static final String DEFAULT_NOTIFICATIONS_RESOURCE_GENERAL_CHANNEL_NAME = "sp_notification_remote_channel_name";
    /**
     * Id of the general channel, created on each createNotificationChannels call and used as the
     * fallback whenever a requested id is empty or names no existing channel.
     */
    private static final String GENERAL_NOTIFICATION_CHANNEL = "cydero_remote";
    private static Gson gson;

    /**
     * Key read from a JSON payload by getChannelId.
     */
    public static final String PAYLOAD_CHANNEL_ID = "channelId";

    /**
     * Treats text as a possible string resource name: when the app package has a string resource
     * with exactly that name, its localized value is returned. Otherwise, and for null or empty
     * text, the input comes back unchanged, so "Sales" with no matching resource stays "Sales".
     */
    private static String GetLocalizedString(@Nullable String text, @NonNull Context context) {
        if (!TextUtils.isEmpty(text)) {
            Resources res = context.getResources();
            // getIdentifier returns 0 when no resource matches, which keeps the raw text.
            int nameResourceId = res.getIdentifier(text, "string", context.getApplicationInfo().packageName);
            if (nameResourceId != 0) {
                text = res.getString(nameResourceId);
            }
        }
        return text;
    }

    /**
     * Creates the configured channels in array order. A read or parse failure is logged and leaves
     * the list null, so no extra channels are made, while the general channel created earlier by
     * the caller stays.
     */
    private static void configureNotificationChannels(@NonNull Context context, @NonNull NotificationManagerCompat notificationManager) {
        if (context != null) {
            List<CyderoNotificationChannel> notificationChannelsFromGSON = null;

            try {
                String notificationChannelsJSON = getChannelsResource(context);
                // The TypeToken keeps the generic element type, so Gson builds
                // CyderoNotificationChannel objects instead of maps; an empty resource string
                // yields null, which the check below handles.
                notificationChannelsFromGSON = getGson().fromJson(notificationChannelsJSON, new TypeToken<List<CyderoNotificationChannel>>() {
                }.getType());
            } catch (Exception e) {
                Log.e("[NOTIFICATION-SDK]", "Error parsing the Notification Channels", e);
            }

            if (notificationChannelsFromGSON != null) {
                for (CyderoNotificationChannel channel : notificationChannelsFromGSON) {
                    // Null elements in the JSON array parse to null entries and are skipped.
                    if (channel == null) {
                        continue;
                    }

                    createNotificationChannel(context, channel, notificationManager);
                }
            }
        }
    }

    /**
     * Create a Notification Channel using the Object `cyderoNotificationChannel`.
     *
     * @param context                 Context to get the application context and resources from
     * @param cyderoNotificationChannel Object with the data to create a Notification Channel
     * @param notificationManager     Notification Manager to create the channel
     * @return The created channel id is returned.
     */
    public static String createNotificationChannel(@NonNull Context context,
                                            @NonNull CyderoNotificationChannel cyderoNotificationChannel,
                                            @NonNull NotificationManagerCompat notificationManager) {

        // Returns null for missing arguments, a missing id or name, or anything thrown while
        // building the channel; the Throwable catch also covers errors raised by platform calls.
        if (context == null || cyderoNotificationChannel == null) return null;

        try {
            if (notificationManager == null) {
                Log.w("[NOTIFICATION-SDK]", "Notification manager is null");
                return null;
            }

            // Id and name are required, while the description, lights, vibration and group are
            // optional.
            if (TextUtils.isEmpty(cyderoNotificationChannel.getId()) || TextUtils.isEmpty(cyderoNotificationChannel.getName())) {
                Log.w("[NOTIFICATION-SDK]", "Invalid Notification Channel. Name and Id are mandatory to create a Notification Channel.");
                return null;
            }

            String localizedChannelName = GetLocalizedString(cyderoNotificationChannel.getName(), context);
            String localizedDescription = GetLocalizedString(cyderoNotificationChannel.getDescription(), context);

            String channelId = cyderoNotificationChannel.getId();
            NotificationChannel channel = new NotificationChannel(channelId, localizedChannelName, cyderoNotificationChannel.getImportance());


            if (!TextUtils.isEmpty(localizedDescription)) {
                channel.setDescription(localizedDescription);
            }

            // The light color is applied only when lights are enabled; otherwise the channel keeps
            // the platform default.
            if (cyderoNotificationChannel.isEnableLights()) {
                channel.enableLights(true);
                channel.setLightColor(cyderoNotificationChannel.getLightColor());
            }

            if (cyderoNotificationChannel.isEnableVibration()) {
                channel.enableVibration(true);
                // A null or zero-length pattern is not applied, leaving vibration enabled with the
                // default pattern.
                if (cyderoNotificationChannel.getVibrationPattern() != null && cyderoNotificationChannel.getVibrationPattern().length != 0) {
                    channel.setVibrationPattern(cyderoNotificationChannel.getVibrationPattern());
                }
            }


            if (!TextUtils.isEmpty(cyderoNotificationChannel.getGroupId())) {
                // The group takes its id from the object and the localized channel name as its
                // label, and it is registered before the channel that points to it.
                NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(cyderoNotificationChannel.getGroupId(), localizedChannelName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannelGroup(notificationChannelGroup);
                }
                channel.setGroup(cyderoNotificationChannel.getGroupId());
            }
            channel.setLockscreenVisibility(cyderoNotificationChannel.getLockscreenVisibility());
            channel.setBypassDnd(cyderoNotificationChannel.isBypassDnd());
            channel.setShowBadge(cyderoNotificationChannel.isShowBadge());

            // The same app-wide sound from NotificationUtils goes on every channel; when it
            // returns null the platform default sound stays.
            Uri soundNotification = NotificationUtils.getNotificationSoundUri(context);
            if (soundNotification != null) {
                channel.setSound(soundNotification,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build());
            }

            // On a channel id that already exists, the platform keeps most settings of the
            // existing channel and only updates fields such as the name and description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(channel);
            }

            // The id is returned as given; only the name and description are localized.
            return cyderoNotificationChannel.getId();
        } catch (Throwable e) {
            Log.w("[NOTIFICATION-SDK]", "Failed to create notification channel.");
        }

        return null;
    }

    /**
     * Does nothing below API 26. The order is: delete the old local channel, then create the
     * general channel, then create the configured ones. A JSON entry with id "cydero_remote"
     * therefore lands on a channel that already exists.
     */
    public static void createNotificationChannels(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            Resources resources = context.getResources();

            NotificationChannel localCyderoNotificationChannel = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                localCyderoNotificationChannel = notificationManager.getNotificationChannel("cydero_local");
            }

            // When a channel with the id cydero_local exists, it is deleted.
            if (localCyderoNotificationChannel != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.deleteNotificationChannel("cydero_local");
                }
            }

            int generalChannelNameId = resources.getIdentifier(DEFAULT_NOTIFICATIONS_RESOURCE_GENERAL_CHANNEL_NAME, "string", context.getPackageName());
            // Uses a fixed English label when the app defines no resource.
            String generalChannelName = generalChannelNameId != 0 ? resources.getString(generalChannelNameId) : "General notifications";
            createNotificationChannel(context, new CyderoNotificationChannel(GENERAL_NOTIFICATION_CHANNEL, generalChannelName), notificationManager);
            configureNotificationChannels(context, notificationManager);
        }
    }

    /**
     * Gets the Channel Id from the payload.
     * Returns the default channel id if was not found.
     *
     * @param data Payload data from the notification.
     * @return Channel Id of the notification.
     */
    public static String getChannelId(@NonNull NotificationManagerCompat notificationManager, @Nullable JSONObject data) {
        // Starting from the general id means a missing key, a null payload or a thrown exception
        // all end on the default channel.
        String channelId = GENERAL_NOTIFICATION_CHANNEL;

        try {
            if (data != null && data.has(PAYLOAD_CHANNEL_ID)) {
                // Android's JSONObject.getString coerces non-string values, so a numeric id 5
                // becomes "5".
                channelId = data.getString(PAYLOAD_CHANNEL_ID);
            }
        } catch (Exception e) {
            Log.w("[NOTIFICATION-SDK]", "Problem retrieving the channel id from the payload. Using default channel.", e);
        }

        // Even an id taken from the payload must match an existing channel, or it is replaced by
        // the general id.
        return getValidChannelId(notificationManager, channelId);
    }

    /**
     * Returns the whole of res/raw/notification_channels as one string, or "" when the resource is
     * absent, empty or unreadable.
     */
    private static String getChannelsResource(Context context) {
        String notificationChannels = "";
        InputStream inputStream = null;
        Scanner scanner = null;

        try {

            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("notification_channels", "raw", context.getPackageName());

            // getIdentifier yields 0 when the app has no such raw resource, which leaves the empty
            // string.
            if (resourceId > 0) {
                inputStream = resources.openRawResource(resourceId);
                // The "\A" delimiter only matches at the start of input, so next() returns the
                // entire stream as a single token.
                scanner = new Scanner(inputStream).useDelimiter("\\A");

                if (scanner.hasNext()) {
                    notificationChannels = scanner.next();
                }
            }
        } catch (Exception e) {
            Log.e("[NOTIFICATION-SDK]", "Error reading the Notification Channels file", e);
        } finally {
            // Errors while closing are ignored, because the content has already been read or the
            // failure was already logged.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (scanner != null) {
                    scanner.close();
                }
            } catch (Throwable e) {
            }
        }
        return notificationChannels;
    }

    /**
     * Builds one default Gson instance lazily and reuses it for later parses.
     */
    private static Gson getGson() {
        if (gson == null)
            gson = new GsonBuilder().create();
        return gson;
    }

    /**
     * Check if the channelId is valid.
     * Valid id means that has a channel created.
     *
     * @param notificationManager Notification Manager from Notification Manager Wrapper
     * @param channelId           Channel Id to find
     */
    private static String getValidChannelId(@NonNull NotificationManagerCompat notificationManager, String channelId) {
        // Below API 26 the channel stays null, so every id maps to the general id. An id that was
        // never created or was deleted also falls back, with a warning that names it.
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = notificationManager.getNotificationChannel(channelId);
        }
        if (channel == null) {
            Log.w("[NOTIFICATION-SDK]", "Invalid Notification Channel ID: " + channelId);
            channelId = GENERAL_NOTIFICATION_CHANNEL;
        }

        return channelId;
    }

    /**
     * Verify if a Notification Channel is enabled.
     * Disabled means that the importance is set to NotificationManager.IMPORTANCE_NONE.
     *
     * @param notificationManager Notification Manager Wrapper to get the Notification Manager
     * @param channelId           Notification Channel Id to check
     * @return true if is enabled, false if is disabled.
     */
    public static boolean isChannelEnabled(@NonNull NotificationManagerCompat notificationManager, String channelId) {
        // Returns false below API 26, for unknown ids, and for channels the user has turned off,
        // which the platform reports as importance NONE.
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = notificationManager.getNotificationChannel(channelId);
        }
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Gets the Channel Id from the Notification Payload
     * Returns the default channel id if was not found.
     *
     * @param notificationManager Notification Manager Wrapper
     * @param data                Notification Payload to get the channel Id from.
     * @return The notification Channel Id.
     */
    public static String getChannelId(@NonNull NotificationManagerCompat notificationManager, @Nullable PayloadData data) {
        // Null data, a null id and an empty id all become the general id before the existence
        // check.
        String channelId = null;
        if (data != null) {
            channelId = data.getChannelId();
        }

        if (TextUtils.isEmpty(channelId)) {
            channelId = GENERAL_NOTIFICATION_CHANNEL;
        }

        return getValidChannelId(notificationManager, channelId);
    }
}
