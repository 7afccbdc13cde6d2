/*
 * Drives the notification module end to end as the host app and Unity would. Each test starts a
 * fresh process with an activity, a recording Unity receiver and NotificationFragment.start(),
 * after a few static fields are reset by reflection. Tests then schedule local notifications
 * through NotificationUnityProxy, fire their alarms or feed pushes straight into
 * FirebaseMessagingServiceProxy. They check what the shadow NotificationManager and AlarmManager
 * hold and which bridge messages Unity got. A local notification fired in the foreground is not
 * shown, so most tests background the activity first; images come from a loopback HTTP server.
 */
package com.cydero.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.cydero.notification.liveupdates.LiveUpdateDismissalReceiver;
import com.cydero.notification.liveupdates.LiveUpdatesUtils;
import com.cydero.notification.liveupdates.builders.LiveUpdateBuilderFactory;
import com.cydero.notification.local.LocalNotificationUtils;
import com.cydero.notification.models.LiveUpdateData;
import com.cydero.notification.push.FirebaseMessagingServiceProxy;
import com.cydero.notification.unity.NotificationUnityProxy;
import com.cydero.notification.utils.NotificationBitmapUtils;
import com.cydero.notification.utils.NotificationIdUtils;
import com.cydero.unity.CoreMessageBridge;
import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.ICoreAndroidMessage;
import com.cydero.unity.TestHost;
import com.cydero.unity.UnitySupport;
import com.cydero.sdk.notification.R;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
// Real graphics: in LEGACY mode images are written as PNG bytes and image URIs do not decode.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationJobsTest {
    /**
     * Game object and dot that start every notification message; receivedBy strips this prefix
     * plus the method name.
     */
    private static final String BRIDGE = "NotificationNativeBridge.";
    /**
     * Fixed local notification id; status lookups, alarms and clearing are keyed by it.
     */
    private static final String UUID = "00000000-0000-0000-0000-00002a000000";

    /**
     * Messages as gameObject.method:message, in arrival order.
     */
    private final List<String> received = new ArrayList<>();
    private ActivityController<CyderoUnityActivity> controller;
    private Application app;
    private NotificationManager notificationManager;
    private HttpServer server;
    /**
     * Synchronized because the HTTP server's handler threads add paths while tests read them.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<>());

    /** The Unity side: records each message as the C# proxy would get it. */
    private final ICoreAndroidMessage receiver = new ICoreAndroidMessage() {
        @Override public void AndroidMessage(String gameObject, String method, String message) {
            received.add(gameObject + "." + method + ":" + message);
        }
        @Override public void HandleNativeOpenUrl(String url) { }
        @Override public void AndroidTrimMessage(int trimLevel) { }
        @Override public void OnPermissionGranted(String permission) { }
        @Override public void OnPermissionDeniedShowRationale(String permission) { }
        @Override public void OnPermissionDenied(String permission) { }
        @Override public void OnEmulatorCheckNative(boolean isEmulator) { }
    };

    /** A fresh process for each test, then the host's start: the activity, Unity ready, start(). */
    @Before
    public void startAsHost() throws Exception {
        TestHost.freshProcess();
        set(NotificationFragment.class, null, "startExecuted", false);
        set(NotificationFragment.class, null, "onResumeExecuted", false);
        set(NotificationIdUtils.class, null, "scheduledIdsStore", null);

        app = RuntimeEnvironment.getApplication();
        notificationManager = app.getSystemService(NotificationManager.class);
        controller = Robolectric.buildActivity(CyderoUnityActivity.class).setup();
        // The receiver is installed and the platform marked ready before start(), so messages
        // start() produces, such as the push token error, reach received.
        CoreMessageBridge.setInterfaceImplementation(receiver);
        UnitySupport.setCyderoPlatformReady();
        NotificationFragment.start();
        // Runs work start() posted to the main looper.
        ShadowLooper.idleMainLooper();
        // start() runs the scheduled-id integrity check; waiting for it keeps it from overlapping
        // the test body.
        awaitIntegrityCheck();
    }

    /** Serves a 120x60 PNG at every path from 127.0.0.1 and records the paths asked for. */
    private String serveImages() throws Exception {
        // Port 0 lets the system choose a free loopback port, read back below for the base URL;
        // backlog 0 means the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Each request gets a freshly encoded, fully transparent 120x60 PNG whatever path it
            // asks for.
            ImageIO.write(new BufferedImage(120, 60, BufferedImage.TYPE_INT_ARGB), "png", png);
            // The exact body length is sent, so clients see a fixed-length response.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Only the image tests start a server, so server may be null.
        if (server != null) server.stop(0);
    }

    /** Waits while a scheduled-id integrity check is queued or running (one at a time, per process). */
    private static void awaitIntegrityCheck() throws Exception {
        Field running = LocalNotificationUtils.class.getDeclaredField("INTEGRITY_EXECUTOR_IS_RUNNING");
        running.setAccessible(true);
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 10 ms and returns after five seconds even if the flag is still set, without
        // failing.
        while (((AtomicBoolean) running.get(null)).get() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    /**
     * A null target sets a static field.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private void toBackground() {
        controller.pause().stop();
        // Advances the main looper by a second so work delayed after the stop runs before the test
        // continues.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void toForeground() {
        controller.start().resume();
        ShadowLooper.idleMainLooper();
    }

    private void push(String... keyValues) {
        // keyValues are taken in pairs as data entries, e.g. ("title", "T", "body", "B") gives two
        // entries; an odd count throws.
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        // A new service is built and created for each push, and onMessageReceived is called
        // directly on the test thread.
        Robolectric.buildService(FirebaseMessagingServiceProxy.class).create().get()
                .onMessageReceived(message.build());
        ShadowLooper.idleMainLooper();
    }

    private List<String> receivedBy(String method) {
        List<String> found = new ArrayList<>();
        for (String message : received) {
            // Keeps only messages for this method and returns their payload, e.g.
            // NotificationNativeBridge.HandleX:{...} gives {...}.
            if (message.startsWith(BRIDGE + method + ":")) found.add(message.substring(BRIDGE.length() + method.length() + 1));
        }
        return found;
    }

    private Notification onlyNotification() {
        List<Notification> all = shadowOf(notificationManager).getAllNotifications();
        // Fails unless exactly one notification is posted.
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void scheduledLocalNotificationFiresIsShownAndReachesUnity() throws Exception {
        NotificationUnityProxy.scheduleLocalNotification(UUID, "Daily bonus", "Spin now", 60, null,
                new String[]{"reward"}, new String[]{"dice"});
        // Status compares as the enum ordinal.
        assertEquals(NotificationUtils.NotificationStatus.SCHEDULED.ordinal(), NotificationUnityProxy.getLocalNotificationStatus(UUID));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm must sit about 60 s ahead, within five seconds of slack for test timing.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 60_000) < 5_000);

        toBackground();
        // Sends the alarm's PendingIntent directly, as the alarm would when it goes off in the
        // background.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        Notification notification = onlyNotification();
        assertEquals("Daily bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spin now", notification.extras.getString(Notification.EXTRA_TEXT));
        // Local notifications go out on the cydero_remote channel.
        assertEquals("cydero_remote", notification.getChannelId());
        assertEquals(NotificationUtils.NotificationStatus.DELIVERED.ordinal(), NotificationUnityProxy.getLocalNotificationStatus(UUID));

        // Delivers the notification's saved content intent to the activity, as a tap on the
        // notification would.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        toForeground();
        List<String> events = receivedBy("HandleNativeLocalNotificationReceived");
        assertEquals(1, events.size());
        // The event carries the data pairs and marks the notification as local.
        assertTrue(events.get(0), events.get(0).contains("\"reward\":\"dice\"") && events.get(0).contains("\"notification_type\":\"local\""));
        assertEquals(1, receivedBy("HandleNativeLocalNotificationOpen").size());
    }

    @Test
    public void plainPushIsPostedOnTheChannelItNamesAndReachesUnity() {
        toBackground();
        // Backgrounded first so the push is shown; the payload names the events channel.
        push("title", "Race started", "body", "Join now", "channelId", "cydero_events");

        Notification notification = onlyNotification();
        assertEquals("cydero_events", notification.getChannelId());
        assertEquals("Race started", notification.extras.getString(Notification.EXTRA_TITLE));
        // The body is read from the big-text extra, where this path puts it.
        assertEquals("Join now", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        // The received event reaches Unity once the app is back in the foreground.
        toForeground();
        List<String> events = receivedBy("HandleNativeRemoteNotificationReceived");
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains("\"notification_type\":\"remote\"")
                && events.get(0).contains("\"SPLaunchedFromNotification\":true") && events.get(0).contains("\"received_time_ms\":"));
    }

    @Test
    public void richPushIsPostedWithItsLayoutsAndImagesCachedBehindTheFileProvider() throws Exception {
        String base = serveImages();
        toBackground();
        push("title", "Big race", "body", "Win dice", "channelId", "cydero_events",
                "LargeIconUrl", base + "/icon.png", "BigPictureUrl", base + "/big.png",
                "RichPush", "{\"BackgroundColor\":\"#203040\",\"TextColor\":\"#FFFFFF\","
                        + "\"TitleUrl\":\"" + base + "/title.png\",\"BackgroundUrl\":\"" + base + "/bg.png\"}");

        Notification notification = onlyNotification();
        assertEquals("cydero_events", notification.getChannelId());
        assertEquals(R.layout.rich_notification_collapsed, notification.contentView.getLayoutId());
        assertEquals(R.layout.rich_notification_expanded, notification.bigContentView.getLayoutId());
        // containsAll checks that each of the four URLs was fetched, in any order.
        assertTrue(requested.containsAll(List.of("/icon.png", "/big.png", "/title.png", "/bg.png")));
        File cache = new File(app.getCacheDir(), "solrolor_notification_cache");
        // One cached file per image: icon, big picture, title and background.
        assertEquals(4, cache.list().length);
        for (String file : cache.list()) {
            Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".notification.fileprovider", new File(cache, file));
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                // A WebP file begins with a 12-byte RIFF header ending in WEBP, so each cached
                // file is WebP although PNG was served, and is readable through the FileProvider
                // authority.
                assertTrue(file, file.endsWith(".webp") && new String(in.readNBytes(12), StandardCharsets.US_ASCII).endsWith("WEBP"));
            }
        }

        // Inflates the expanded RemoteViews into a real view tree so its children can be
        // inspected.
        View expanded = notification.bigContentView.apply(app, new FrameLayout(app));
        TextView body = expanded.findViewById(R.id.solrolorNotificationBodyText);
        assertEquals("Win dice", body.getText().toString());
        // TextColor #FFFFFF becomes opaque white on the body text.
        assertEquals(Color.WHITE, body.getCurrentTextColor());
        // With a TitleUrl in the payload the title text is hidden and the title image shown
        // instead.
        assertEquals(View.GONE, expanded.findViewById(R.id.solrolorNotificationTitleText).getVisibility());
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.solrolorNotificationTopTitleImage).getVisibility());
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.solrolorNotificationBigPicture).getVisibility());
        assertNotNull(((ImageView) expanded.findViewById(R.id.solrolorNotificationLargeIcon)).getDrawable());
    }

    @Test
    public void channelsComeFromTheJson() {
        NotificationChannel events = notificationManager.getNotificationChannel("cydero_events");
        assertEquals("Game events", events.getName().toString());
        assertEquals("Events, rewards and races", events.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, events.getImportance());
        assertEquals("cydero_game", events.getGroup());
        assertTrue(events.shouldShowLights());
        // The light colour is opaque green, and the sound URI must end in the id of the raw
        // cydero_notification resource.
        assertEquals(0xFF00FF00, events.getLightColor());
        assertTrue(events.shouldVibrate());
        assertEquals(4, events.getVibrationPattern().length);
        assertTrue(events.getSound().toString().endsWith("/" + app.getResources().getIdentifier("cydero_notification", "raw", app.getPackageName())));
        assertEquals("Game events", notificationManager.getNotificationChannelGroup("cydero_game").getName().toString());
        assertEquals("General notifications", notificationManager.getNotificationChannel("cydero_remote").getName().toString());
        NotificationChannel unset = notificationManager.getNotificationChannel("cydero_reminders");
        // A channel that sets nothing gets the platform defaults for importance, lock-screen
        // visibility and badge.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, unset.getImportance());
        assertEquals(NotificationManager.VISIBILITY_NO_OVERRIDE, unset.getLockscreenVisibility());
        assertTrue(unset.canShowBadge());
    }

    @Test
    public void permissionAnswersAndADeniedRequestIsRemembered() {
        CyderoUnityActivity activity = controller.get();
        assertFalse(NotificationUnityProxy.isPushNotificationPermissionGranted());
        assertFalse(NotificationUnityProxy.wasNotificationPermissionRequested());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        // The rationale answer comes back as 1, an int, not a boolean.
        assertEquals(1, NotificationUnityProxy.shouldShowRequestPermissionRationale());

        NotificationUnityProxy.tryToApproveNotifications();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Answering with a denial is enough for the request to be remembered.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(NotificationUnityProxy.wasNotificationPermissionRequested());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The granted check reads the live permission state, so a later grant is seen at once.
        assertTrue(NotificationUnityProxy.isPushNotificationPermissionGranted());
    }

    @Test
    public void notificationOpenIsReportedOncePerIntent() {
        toBackground();
        push("title", "Race started", "body", "Join now", "reward", "7");
        Intent open = shadowOf(onlyNotification().contentIntent).getSavedIntent();
        controller.newIntent(open);
        toForeground();
        // A second pause and resume with the same intent must not report the open again.
        controller.pause().resume();

        List<String> opens = receivedBy("HandleNativeRemoteNotificationOpen");
        assertEquals(1, opens.size());
        assertTrue(opens.get(0), opens.get(0).contains("\"reward\":\"7\""));
        // A push is reported as a remote open, never as a local one.
        assertTrue(receivedBy("HandleNativeLocalNotificationOpen").isEmpty());
    }

    @Test
    public void liveUpdatePushIsRefusedAtSdk35() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The payload nests its metadata as a JSON string inside the JSON, hence the double
        // escaping.
        push("LiveUpdate", "{\"liveNotificationId\":\"race-1\",\"notificationType\":\"RaceCupV5\",\"title\":\"Race\","
                + "\"body\":\"Go\",\"solrolorMetadata\":\"{\\\"actionType\\\":\\\"start\\\"}\"}");

        // On this SDK level the live update is dropped whole: nothing posted and no event of any
        // kind.
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertTrue(receivedBy("HandleLiveNotificationReceived").isEmpty());
        assertTrue(receivedBy("HandleNativeRemoteNotificationReceived").isEmpty());
        assertFalse(NotificationUnityProxy.isLiveNotificationsSupported());
        assertFalse(NotificationUnityProxy.areLiveNotificationsEnabled());
        // The template ids are still returned, V5 before V4.
        assertArrayEquals(new String[]{"RaceCupV5", "RaceCupV4"}, NotificationUnityProxy.getLiveNotificationsRegisteredTemplateIds());
    }

    @Test
    public void clearingLocalNotificationsCancelsTheirAlarms() {
        String other = "00000000-0000-0000-0000-00002b000000";
        // Two ids at 60 and 90 s give two alarms.
        NotificationUnityProxy.scheduleLocalNotification(UUID, "A", "a", 60, null, null, null);
        NotificationUnityProxy.scheduleLocalNotification(other, "B", "b", 90, null, null, null);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());

        NotificationUnityProxy.clearLocalNotification(UUID);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // A cleared id reports status 0, while the other keeps its status 1.
        assertEquals(0, NotificationUnityProxy.getLocalNotificationStatus(UUID));
        assertEquals(1, NotificationUnityProxy.getLocalNotificationStatus(other));

        // Clearing all cancels the remaining alarm and resets its status too.
        NotificationUnityProxy.clearLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, NotificationUnityProxy.getLocalNotificationStatus(other));
    }

    @Test
    public void localNotificationFiredInForegroundReachesUnityWithoutBeingShown() throws Exception {
        NotificationUnityProxy.scheduleLocalNotification(UUID, "A", "a", 60, null, null, null);
        // Fired while still in the foreground: Unity gets the event but nothing is shown.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertEquals(1, receivedBy("HandleNativeLocalNotificationReceived").size());
    }

    @Test
    public void integrityCheckOnStartDropsIdsWhoseAlarmIsGone() throws Exception {
        String stale = "00000000-0000-0000-0000-00002b000000";
        NotificationUnityProxy.scheduleLocalNotification(UUID, "A", "a", 60, null, null, null);
        // Prefs now list the real id plus one with no alarm; commit writes synchronously before
        // start reads them.
        app.getSharedPreferences("CyderoPrefs", Context.MODE_PRIVATE).edit()
                .putString("ScheduledIds", UUID + "," + stale).commit();
        set(NotificationIdUtils.class, null, "scheduledIdsStore", null);
        set(NotificationFragment.class, null, "startExecuted", false);

        // The cached store and start flag were cleared above, so start() reloads the ids and runs
        // the check again; only the id whose alarm exists survives.
        NotificationFragment.start();
        awaitIntegrityCheck();
        assertArrayEquals(new String[]{UUID}, NotificationIdUtils.getAllScheduledNotificationIdFromPrefs(app));
    }

    @Test
    public void pushesOfOtherOriginsGoToTheirOwnHandlers() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures System.out, where that origin's handler prints, and restores it in finally even
        // if a push throws.
        System.setOut(new PrintStream(printed, true));
        try {
            push("origin", "helpshift", "alert", "New reply");
            push("origin", "unknown", "title", "T", "body", "B");
        } finally {
            System.setOut(out);
        }
        // The first push reaches its origin's handler with its data; both pushes are still
        // reported to Unity, and neither is posted.
        assertTrue(printed.toString(), printed.toString().contains("HelpshiftUnity.handlePush {") && printed.toString().contains("alert=New reply"));
        assertEquals(2, receivedBy("HandleNativeRemoteNotificationReceived").size());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void pushOnABlockedChannelIsDroppedAndAnUnknownChannelFallsBackToTheDefault() {
        toBackground();
        push("title", "T", "body", "B", "channelId", "no_such_channel");
        // An unknown channel id falls back to the default remote channel.
        assertEquals("cydero_remote", onlyNotification().getChannelId());

        // Recreating the events channel with importance NONE blocks it, so the next push on it is
        // dropped.
        notificationManager.createNotificationChannel(new NotificationChannel("cydero_events", "Off", NotificationManager.IMPORTANCE_NONE));
        push("title", "T", "body", "B", "channelId", "cydero_events");
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        toForeground();
        // Only the first push is reported; the dropped one sends no event.
        assertEquals(1, receivedBy("HandleNativeRemoteNotificationReceived").size());
    }

    @Test
    public void plainPushImagesAreTheLargeIconAtPlatformSizeAndTheBigPicture() throws Exception {
        String base = serveImages();
        toBackground();
        // BigPicture set to true selects the big-picture style for this plain push.
        push("title", "T", "body", "B", "LargeIconUrl", base + "/icon.png", "BigPicture", "true", "BigPictureUrl", base + "/big.png");

        Notification notification = onlyNotification();
        assertNotNull(notification.getLargeIcon());
        assertEquals(NotificationCompat.BigPictureStyle.class.getName(), NotificationCompat.getExtras(notification).getString(NotificationCompat.EXTRA_COMPAT_TEMPLATE));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The download is sized to the platform's large icon, already in pixels.
        int size = app.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        // The 120 px download is scaled to that width.
        assertEquals(size, NotificationBitmapUtils.getLargeIconFromUrl(app, base + "/icon.png").getWidth());
    }

    @Test
    public void clearDeliveredNotificationsRemovesShownOnes() {
        toBackground();
        push("title", "T1", "body", "B1");
        push("title", "T2", "body", "B2");
        // Each push gets its own notification, so two are posted.
        assertEquals(2, shadowOf(notificationManager).getAllNotifications().size());

        NotificationUnityProxy.clearDeliveredNotifications();
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void liveUpdateClickAndDismissalReachUnity() throws Exception {
        // Built from the saved content intent of a live update, then delivered and processed by a
        // pause and resume.
        Intent click = shadowOf(LiveUpdatesUtils.getContentIntent(app, "RaceCupV5", "race-1", null)).getSavedIntent();
        controller.newIntent(click);
        controller.pause().resume();
        // Sending the delete intent acts as dismissing the notification.
        LiveUpdatesUtils.createDeleteIntent(app, "RaceCupV5", "race-1").send();
        ShadowLooper.idleMainLooper();

        assertEquals(1, receivedBy("HandleLiveNotificationClicked").size());
        List<String> dismissed = receivedBy("HandleLiveNotificationDismissed");
        assertEquals(1, dismissed.size());
        // The dismissal event names the live notification id.
        assertTrue(dismissed.get(0), dismissed.get(0).contains("\"live_notification_id\":\"race-1\""));
    }

    @Test
    public void liveUpdateNotificationIsOngoingWithItsIdAndCountdown() {
        // Countdown ends one minute from now; the large icon is given by resource name.
        LiveUpdateData data = new Gson().fromJson("{\"liveNotificationId\":\"race-1\",\"notificationType\":\"RaceCupV5\","
                + "\"title\":\"Race\",\"body\":\"Go\",\"countdownEndDate\":" + (System.currentTimeMillis() + 60_000)
                + ",\"largeIconName\":\"notifications_icon\"}", LiveUpdateData.class);
        // Built through the builder factory directly rather than from a push.
        Notification notification = LiveUpdateBuilderFactory.getLiveUpdateBuilder(data).build(app, data, "{}", null).notification;

        // The mask keeps two flags; the result must be ongoing alone, not auto-cancel.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL));
        assertEquals("race-1", notification.extras.getString("live_notification_id"));
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        // The timeout tracks the countdown: between 50 and 60 s for an end one minute away.
        assertTrue(notification.getTimeoutAfter() > 50_000 && notification.getTimeoutAfter() < 60_000);
        assertEquals("Go", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertNotNull(notification.getLargeIcon());
        // Dismissing the notification sends its delete intent to LiveUpdateDismissalReceiver.
        assertEquals(LiveUpdateDismissalReceiver.class.getName(), shadowOf(notification.deleteIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tokenRequestReportsItsError() {
        // The token request made during setUp's start() ends in an error here: one error message,
        // no token.
        List<String> errors = receivedBy("HandleNativePushTokenError");
        assertEquals(1, errors.size());
        assertTrue(receivedBy("HandleNativePushToken").isEmpty());
    }
}
