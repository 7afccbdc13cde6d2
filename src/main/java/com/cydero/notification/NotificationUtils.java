/*
 * Builds and posts Android notifications for local and remote messages, and answers permission and
 * delivery-status queries. The public createNotification overloads read a PayloadData from the
 * payload JSON, override its text and image fields, and delegate to the core overload. The core
 * overload assigns an id if none is given, strips images and rich data from local notifications,
 * picks the rich or plain builder, and posts the result. Each builder attaches a PendingIntent
 * from getIntent, whose "id", "NotificationLaunch", "payload" and IsLocalNotif extras are what
 * NotificationFragment reads when the notification is tapped. Icon and sound resource ids are
 * looked up by name once and cached in static fields. The permission-requested flag is kept in the
 * same shared-preferences file that the fragment uses.
 */
package com.cydero.notification;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cydero.ActivityManagerFactory;
import com.cydero.notification.channels.NotificationChannelsUtils;
import com.cydero.notification.models.PayloadData;
import com.cydero.notification.utils.NotificationBitmapUtils;
import com.cydero.notification.utils.NotificationIdUtils;
import com.cydero.notification.utils.PayloadDataReader;
import com.cydero.notification.utils.RichPushNotificationUtils;
import com.cydero.unity.CyderoUnityActivity;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationUtils {
  /**
   * Preferences file shared with NotificationFragment, which also stores "last_intent_id" here.
   */
  public static final String NOTIFICATIONS_PREFS_NAME = "notification_prefs";
  /**
   * Only the presence of this key is checked, never its value.
   */
  public static final String PLAYER_PREFS_WAS_PERMISSION_REQUESTED = "was_notification_permission_requested";
  public static final String INTENT_EXTRA_DATA_PREFIX = "APP_EXTRA:";
  public static final String INTENT_TITLE_KEY = "Title";
  public static final String INTENT_MESSAGE_KEY = "Message";
  public static final String INTENT_NOTIFICATION_ID_KEY = "NotificationId";
  public static final String LARGE_ICON_URL_KEY = "LargeIconUrl";
  /**
   * Boolean extra set by getIntent for local notifications; NotificationFragment uses it to choose
   * between the local-open and remote-open Unity events.
   */
  public static final String INTENT_LOCAL_NOTIF_KEY = "IsLocalNotif";



  /**
   * Cached resource lookups: null means not yet looked up; 0 means the resource was not found, and
   * that result is cached as well, so the lookup is not repeated.
   */
  private static Integer cyderoNotificationIconResId;
  private static Integer cyderoNotificationSoundResId;


  /**
   * On API 26 and above, both the app-level switch and the channel chosen from the payload must be
   * enabled; getNotificationStatus passes a null payload. Any exception yields false.
   */
  public static boolean canReceiveNotification(Context context, JSONObject payloadData) {
    try {
      NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
      if (VERSION.SDK_INT >= VERSION_CODES.O) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationChannelId = NotificationChannelsUtils.getChannelId(notificationManagerCompat, payloadData);
        return notificationManager.areNotificationsEnabled() && NotificationChannelsUtils.isChannelEnabled(notificationManagerCompat, notificationChannelId);
      } else {
        // Permission to post is granted when app-level notifications is enabled
        return notificationManagerCompat.areNotificationsEnabled();
      }
    } catch (Exception e) {
      Log.e(NotificationFragment.NOTIFICATION_TAG, "Error determining if the notification channel is enabled", e);
      return false;
    }
  }

  public static void createNotification(
          Context context,
          String notificationId,
          String payload,
          PayloadData payloadData,
          boolean isLocal) {

    // Without an id, the current millisecond time is cast to int, keeping its low 32 bits. If that
    // id is in use, its negation is taken without a second check; for example, 5000 in use gives
    // -5000. The result is converted to a UUID so every path posts through uuidToInternalId.
    if (notificationId == null) {
      int internalId = (int) System.currentTimeMillis();
      if (NotificationIdUtils.isInternalIdOnUse(context, internalId)) {
        internalId = -internalId;
      }
      notificationId = NotificationIdUtils.internalIdToUuid(internalId);
    }

    // Local notifications are dropped while the app is in the foreground. Otherwise their image
    // and rich fields are cleared, so they always take the plain builder with no images.
    if (isLocal) {
      if (ActivityManagerFactory.isInForeground()) {
        return;
      }
      payloadData.setRichPushData(null);
      payloadData.setBigPictureUrl(null);
      payloadData.setLargeIconUrl(null);
    }

    NotificationCompat.Builder pushNotificationBuilder;
    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
    // The rich builder falls back to the plain one on any exception, so rich data never blocks
    // posting.
    if (payloadData.getRichPushData() != null) {
      pushNotificationBuilder = individualRichNotification(context, payload, payloadData, isLocal);
    } else {
      pushNotificationBuilder = individualNotification(context, payload, payloadData, isLocal);
    }

    // A null builder means construction failed and was already logged, so nothing is posted. The
    // tag is null, so posting again under the same UUID replaces the earlier notification.
    if (pushNotificationBuilder != null) {
      notificationManagerCompat.notify(null, NotificationIdUtils.uuidToInternalId(notificationId), pushNotificationBuilder.build());
    }
  }

  /**
   * A non-empty deep link becomes an ACTION_VIEW intent; otherwise an explicit intent is built for
   * the package's launcher activity class. ClassNotFoundException from Class.forName reaches the
   * caller.
   */
  public static Intent createTargetIntent(Context context, String uriDeepLink) throws ClassNotFoundException {
    Intent intent;
    if (!TextUtils.isEmpty(uriDeepLink)) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriDeepLink));
    } else {
      String packageName = context.getPackageName();
      Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
      String className = launchIntent.getComponent().getClassName();
      intent = new Intent(context, Class.forName(className));
    }

    return intent;
  }

  private static String getAppName(Context context) {
    try {
      ApplicationInfo applicationInfo = context.getApplicationInfo();
      int stringId = applicationInfo.labelRes;
      // A labelRes of 0 means the label is a literal, so nonLocalizedLabel is cast to String; any
      // exception returns null.
      return stringId == 0 ? (String) applicationInfo.nonLocalizedLabel : context.getString(stringId);
    } catch (Exception exception) {
      return null;
    }
  }

  public static PendingIntent getIntent(
      Context context,
      String payload,
          String uriDeepLink,
          boolean isLocal) throws ClassNotFoundException {

    Intent intent = createTargetIntent(context, uriDeepLink);

    // The current millisecond time, cut to its low 32 bits, serves as both the request code and
    // the "id" extra. Separate request codes keep taps on different notifications from sharing one
    // PendingIntent and its extras.
    int intentId = Long.valueOf(System.currentTimeMillis()).intValue();
    intent.putExtra("id", intentId);
    intent.putExtra("NotificationLaunch", true);
    intent.putExtra("payload", payload);

    if (isLocal) {
      intent.putExtra(INTENT_LOCAL_NOTIF_KEY, true);
    }

    // FLAG_IMMUTABLE declares mutability, which Android requires from API 31. FLAG_UPDATE_CURRENT
    // replaces the extras only if the same request code is reused.
    return PendingIntent.getActivity(
            context,
            intentId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static int getNotificationIconResId(Context context) {
    if (cyderoNotificationIconResId == null) {
      Resources resources = context.getResources();
      // Looks up the drawable named "notifications_icon"; getIdentifier returns 0 when it does not
      // exist.
      cyderoNotificationIconResId = resources.getIdentifier("notifications_icon", "drawable", context.getPackageName());
    }
    return cyderoNotificationIconResId;
  }

  /*
    Provides the sound of the notification saved in res/raw. File name has to be "cydero_notification"
     */
  public static Uri getNotificationSoundUri(Context context) {
    if (cyderoNotificationSoundResId == null) {
      Resources resources = context.getResources();
      cyderoNotificationSoundResId = resources.getIdentifier("cydero_notification", "raw", context.getPackageName());
    }

    if (cyderoNotificationSoundResId > 0) {
      return Uri.parse(
              ContentResolver.SCHEME_ANDROID_RESOURCE
                      + "://"
                      + context.getPackageName()
                      + "/"
                      + cyderoNotificationSoundResId);
    } else { return null; }
  }

  public static NotificationStatus getNotificationStatus(Context context, String uuid) {
    // Returns UNKNOWN whenever notifications are blocked; the scheduled check runs before the
    // delivered check, so an id in both reports SCHEDULED.
    if (!canReceiveNotification(context, null))
      return NotificationStatus.UNKNOWN;

    int notificationId = NotificationIdUtils.uuidToInternalId(uuid);

    if (NotificationIdUtils.isInternalIdScheduled(context, notificationId))
      return NotificationStatus.SCHEDULED;
    if (NotificationIdUtils.isInternalIdDelivered(context, notificationId))
      return NotificationStatus.DELIVERED;

    return NotificationStatus.UNKNOWN;
  }

  /**
   * Constructs a builder for a notification with a single body text or with a big picture under the notification message.
   */
  private static NotificationCompat.Builder individualNotification(Context context,
                                                                  String payload,
                                                                  PayloadData payloadData,
                                                                  boolean isLocal) {

    try {
      NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

      PendingIntent intent = NotificationUtils.getIntent(context, payload, payloadData.getUriDeepLink(), isLocal);

      String title = payloadData.getTitle();
      String body = payloadData.getBody();
      String largeIconUrl = payloadData.getLargeIconUrl();
      String bigPictureUrl = payloadData.getBigPictureUrl();
      boolean showBigPicture = payloadData.isShowBigPicture();


      String channelId = NotificationChannelsUtils.getChannelId(
              notificationManagerCompat,
              payloadData);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
      // The ticker joins title and body with a space; a null field appears as the text "null".
      builder.setTicker(title + " " + body);
      builder.setContentTitle(title);
      builder.setContentText(body);
      builder.setContentIntent(intent);
      NotificationCompat.BigTextStyle style;
      style = new NotificationCompat.BigTextStyle();
      // BigTextStyle lets the full body show when the notification is expanded.
      style.bigText(body);

      builder.setStyle(style);
      builder.setAutoCancel(true);

      // Does nothing for an empty URL; a failed fetch is logged and the notification keeps no
      // large icon.
      setNotificationLargeIcon(context, builder, largeIconUrl);

      if (showBigPicture) {
        // On a failed download setStyle is not called again, so the text style above stays the
        // last one set.
        setNotificationBigPicture(context, builder, bigPictureUrl, largeIconUrl);
      }
      // The custom sound applies only below API 26; from API 26 on, the channel decides the sound.
      setNotificationSound(context, builder);
      setNotificationIcon(context, builder);

      return builder;

    } catch (Exception e) {
      Log.e(NotificationFragment.NOTIFICATION_TAG,
              String.format("Error while creating the notification: %s", e));
    }
    return null;
  }

  /**
   * Constructs a builder for a notification with the custom layouts built by RichPushNotificationUtils:
   * the primary view is used when the notification is expanded and the secondary view when it is collapsed.
   * Falls back to a default notification when the custom layouts can't be built.
   */
  private static NotificationCompat.Builder individualRichNotification(Context context,
                                                                      String payload,
                                                                      PayloadData payloadData,
                                                                      boolean isLocal) {
    try {
      NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
      PendingIntent intent = NotificationUtils.getIntent(context, payload, payloadData.getUriDeepLink(), isLocal);
      String channelId = NotificationChannelsUtils.getChannelId(notificationManagerCompat, payloadData);

      String packageName = context.getPackageName();
      String title = payloadData.getTitle();
      String body = payloadData.getBody();

      Pair<RemoteViews, RemoteViews> customLayoutViews = RichPushNotificationUtils.createCustomLayoutViews(context, packageName, payloadData);

      // The pair's first view is the collapsed layout and its second is the expanded layout, hence
      // the names secondary and primary.
      RemoteViews secondary = customLayoutViews.first;
      RemoteViews primary = customLayoutViews.second;

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
      builder.setTicker(title + " " + body);
      builder.setContentTitle(title);
      builder.setContentText(body);
      builder.setContentIntent(intent);
      builder.setCustomBigContentView(primary);
      builder.setCustomContentView(secondary);
      // DecoratedCustomViewStyle keeps the system header and actions around the custom views.
      builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
      builder.setAutoCancel(true);

      setNotificationSound(context, builder);
      setNotificationIcon(context, builder);

      return builder;
    } catch (Exception exception) {
      Log.e(NotificationFragment.NOTIFICATION_TAG,
              String.format("Error while creating the rich notification. " +
                      "Creating default notification instead. Error: %s", exception));

      // The retry goes through the plain builder, which can still return null if the same step
      // fails again.
      return individualNotification(context, payload, payloadData, isLocal);
    }
  }

  /**
   * From API 33 the POST_NOTIFICATIONS runtime permission decides; below that, the app-level
   * notification switch does.
   */
  public static boolean isPushNotificationPermissionGranted(Context context) {
    try {
      if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
        return ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
      } else {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
      }
    } catch (Exception e) {
      Log.e(NotificationFragment.NOTIFICATION_TAG, "Error determining if push notifications are enabled", e);
      return false;
    }
  }

  public static String resolveNotificationTitle(Context context, String title) {
    // A null, empty or whitespace-only title is replaced by the app label, which can itself be
    // null.
    if (title == null || title.trim().isEmpty()
    ) {
      title = getAppName(context);
    }
    return title;
  }

  private static void setNotificationBigPicture(Context context, NotificationCompat.Builder builder, String url, String fallbackUrl) {
    // An empty big-picture URL falls back to the large-icon URL, so the same image can serve both
    // roles.
    String imageUrl = TextUtils.isEmpty(url) ? fallbackUrl : url;
    Bitmap bigPicture = NotificationBitmapUtils.getBigPictureFromUrl(context, imageUrl);
    if (bigPicture == null) {
      Log.w(NotificationFragment.NOTIFICATION_TAG, "Big image download failed for URL: " + imageUrl);
      return;
    }
    // Replaces the BigTextStyle set earlier, so the expanded view shows the picture instead of the
    // long text.
    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture));
  }

  public static void setNotificationIcon(Context context, NotificationCompat.Builder builder) {
    int iconId = getNotificationIconResId(context);
    // Without a found resource no small icon is set on the builder.
    if (iconId != 0) {
      builder.setSmallIcon(iconId);
    }
  }

  private static void setNotificationLargeIcon(Context context, NotificationCompat.Builder builder, String url) {
    if (!TextUtils.isEmpty(url)) {
      Bitmap largeIconBitmap = NotificationBitmapUtils.getLargeIconFromUrl(context, url);

      if (largeIconBitmap != null) {
        builder.setLargeIcon(largeIconBitmap);
      } else {
        Log.w(NotificationFragment.NOTIFICATION_TAG, "Large icon download failed for URL: " + url);
      }
    }
  }

  public static void setNotificationSound(Context context, NotificationCompat.Builder builder) {
    // SETTING THE SOUND IS AVAILABLE ONLY FOR VERSIONS LOWER THAN 26
    if (VERSION.SDK_INT < VERSION_CODES.O) {
      Uri sound = NotificationUtils.getNotificationSoundUri(context);
      if (sound != null) {
        try {
          builder.setSound(sound);
        } catch (Exception e) {
          Log.e(NotificationFragment.NOTIFICATION_TAG, "Error while setting the sound for the notification");
        }
      }
    }
  }

  public static void setWasNotificationPermissionRequested() {
    // Writes through CyderoUnityActivity's instance; the stored value 1 is arbitrary because only
    // the key's presence is read.
    Activity activity = CyderoUnityActivity.getInstance();
    activity.getSharedPreferences(NOTIFICATIONS_PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(PLAYER_PREFS_WAS_PERMISSION_REQUESTED, 1)
            .apply();
  }

  /**
   * Returns 1 or 0 on API 33 and above, and -1 on older APIs or on error. A context that is not an
   * Activity causes a ClassCastException inside the try, which also yields -1.
   */
  public static int shouldShowRequestPermissionRationale(Context context) {
    try {
      if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
        return ActivityCompat.shouldShowRequestPermissionRationale(
                (Activity) context,
                Manifest.permission.POST_NOTIFICATIONS) ? 1 : 0;
      } else {
        // Permission not needed on older APIs. Returns neutral value
        return -1;
      }
    } catch (Exception e) {
      Log.e(NotificationFragment.NOTIFICATION_TAG, "Error determining if should show rationale", e);
      return -1;
    }
  }


  public static boolean wasNotificationPermissionRequested() {
    Activity activity = CyderoUnityActivity.getInstance();
    // True once setWasNotificationPermissionRequested has run, whatever value is stored.
    return activity.getSharedPreferences(NOTIFICATIONS_PREFS_NAME, Context.MODE_PRIVATE)
            .contains(PLAYER_PREFS_WAS_PERMISSION_REQUESTED);
  }

  /**
   * Converts a value to a JSON-compatible form. Null becomes JSONObject.NULL; JSON types pass
   * through unchanged; collections and arrays become JSONArray, arrays element by element through
   * wrap; maps become JSONObject; boxed primitives and strings are returned as they are. For
   * example, int[]{1, 2} becomes [1,2].
   */
  public static Object wrap(Object o) {
    if (o == null) {
      return JSONObject.NULL;
    }
    if (o instanceof JSONArray || o instanceof JSONObject) {
      return o;
    }
    if (o.equals(JSONObject.NULL)) {
      return o;
    }
    try {
      if (o instanceof Collection) {
        return new JSONArray((Collection) o);
      } else if (o.getClass().isArray()) {
        JSONArray result = new JSONArray();
        int length = Array.getLength(o);
        for (int i = 0; i < length; ++i) {
          result.put(wrap(Array.get(o, i)));
        }
        return result;
      }
      if (o instanceof Map) {
        return new JSONObject((Map) o);
      }
      if (o instanceof Boolean
              || o instanceof Byte
              || o instanceof Character
              || o instanceof Double
              || o instanceof Float
              || o instanceof Integer
              || o instanceof Long
              || o instanceof Short
              || o instanceof String) {
        return o;
      }
      // Other classes from java.* packages, such as java.util.UUID, become their toString();
      // anything else, or any exception, gives null.
      if (o.getClass().getPackage().getName().startsWith("java.")) {
        return o.toString();
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * This method takes a string icon name and returns a valid Icon resource.
   *
   * @return valid if found the matching drawable name, otherwise null.
   */
  public static Icon getNotificationIconResId(Context context, String iconId) {
    // Unlike the cached lookup above, this overload resolves the drawable name on every call and
    // returns null when it is not found.
    if (TextUtils.isEmpty(iconId)) {
      return null;
    }
    Resources resources = context.getResources();
    int resId = resources.getIdentifier(iconId, "drawable", context.getPackageName());
    if (resId > 0) return Icon.createWithResource(context, resId);
    return null;
  }

  public static void createNotification(
      Context context,
      String id,
      String title,
      String message,
      String payload,
      boolean isLocal,
      String largeIcon,
      String bigPicture,
      boolean showBigPicture) {

    // Values parsed from the payload are overridden by the explicit arguments, and a null argument
    // also clears the parsed field.
    PayloadData payloadData = PayloadDataReader.getPayloadData(payload);
    payloadData.setTitle(title);
    payloadData.setBody(message);
    payloadData.setLargeIconUrl(largeIcon);
    payloadData.setBigPictureUrl(bigPicture);
    payloadData.setShowBigPicture(showBigPicture);
    createNotification(context, id, payload, payloadData, isLocal);
  }

  public static void createNotification(Context context, String id, String title, String message, String payload, boolean isLocal) {
    // Only title and body are overridden, so image settings come from the parsed payload.
    PayloadData payloadData = PayloadDataReader.getPayloadData(payload);
    payloadData.setTitle(title);
    payloadData.setBody(message);
    createNotification(context, id, payload, payloadData, isLocal);
  }

  public static void createNotification(Context context, String id, String title, String message, String payload, boolean isLocal, String largeIcon, boolean showBigPicture) {
    // Passes a null big-picture URL, so with showBigPicture true the large-icon URL is used as the
    // picture.
    createNotification(context, id, title, message, payload, isLocal, largeIcon, null, showBigPicture);
  }

  /**
   * Result of getNotificationStatus; UNKNOWN also covers notifications that are blocked.
   */
  public enum NotificationStatus {
    UNKNOWN,
    SCHEDULED,
    DELIVERED; // Successfully delivered to OS
  }
}
