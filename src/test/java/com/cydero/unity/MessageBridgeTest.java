package com.cydero.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.cydero.ActivityManagerFactory;
import com.cydero.utils.BackgroundStatusController;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageBridgeTest {
    /**
     * Entries are flattened to "gameObject.method:message", "url:..." or "trim:..." so each test
     * compares one list of strings in arrival order.
     */
    private final List<String> received = new ArrayList<>();

    /** Records what reaches the Unity side, as the C# proxy would receive it. */
    private final ICoreAndroidMessage receiver = new ICoreAndroidMessage() {
        @Override public void AndroidMessage(String gameObject, String method, String message) {
            received.add(gameObject + "." + method + ":" + message);
        }
        @Override public void HandleNativeOpenUrl(String url) { received.add("url:" + url); }
        @Override public void AndroidTrimMessage(int trimLevel) { received.add("trim:" + trimLevel); }
        // The permission and emulator callbacks record nothing, since no test here expects them.
        @Override public void OnPermissionGranted(String permission) { }
        @Override public void OnPermissionDeniedShowRationale(String permission) { }
        @Override public void OnPermissionDenied(String permission) { }
        @Override public void OnEmulatorCheckNative(boolean isEmulator) { }
    };

    @Before
    public void freshProcess() {
        TestHost.freshProcess();
    }

    @Test
    public void startOpensTheUnityActivityInForegroundAndForwardsItsUrl() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cydero://reward?id=7"));
        // setup() takes the activity through create, start and resume with the deep-link intent as
        // its launch intent.
        CyderoUnityActivity activity = Robolectric.buildActivity(CyderoUnityActivity.class, link).setup().get();
        CoreMessageBridge.setInterfaceImplementation(receiver);
        UnitySupport.setCyderoPlatformReady();
        CoreMessageBridge.getInstance().sendPendingMessages();

        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, CyderoUnityActivity.getInstance());
        assertTrue(ActivityManagerFactory.isInForeground());
        assertFalse(BackgroundStatusController.getSharedController().isAppInBackground());
        // Only the launch URL arrives, queued at start and sent once both the receiver and
        // readiness are in place.
        assertEquals(Arrays.asList("url:cydero://reward?id=7"), received);

        // With the bridge already ready, the trim level is forwarded at once and lands right after
        // the URL.
        activity.onTrimMemory(15);
        assertEquals("trim:15", received.get(1));
    }

    @Test
    public void queuedMessagesWaitForReceiverAndReadinessThenArriveInOrder() {
        Robolectric.buildActivity(CyderoUnityActivity.class).setup();
        // The two-argument form targets the game object "CyderoPlatform", as the final assertion
        // shows.
        PendingEventManager.addEventsForUnity("First", "1");
        CoreMessageBridge.setInterfaceImplementation(receiver);
        PendingEventManager.addEventsForUnity("Target", "Second", "2");
        // A receiver alone is not enough: without readiness, flushing sends nothing.
        CoreMessageBridge.getInstance().sendPendingMessages();
        assertTrue(received.isEmpty());

        UnitySupport.setCyderoPlatformReady();
        // Once ready, the same flush delivers both messages in the order they were queued,
        // whichever form was used.
        CoreMessageBridge.getInstance().sendPendingMessages();
        assertEquals(Arrays.asList("CyderoPlatform.First:1", "Target.Second:2"), received);
    }

    @Test
    public void messagesQueuedInBackgroundArriveWhenAppReturnsToForeground() {
        ActivityController<CyderoUnityActivity> controller =
                Robolectric.buildActivity(CyderoUnityActivity.class).setup();
        CoreMessageBridge.setInterfaceImplementation(receiver);
        UnitySupport.setCyderoPlatformReady();
        // ProcessLifecycleOwner reports pause and stop only after a short delay, so the main
        // looper is advanced a second before the background flag is checked.
        controller.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(BackgroundStatusController.getSharedController().isAppInBackground());

        PendingEventManager.addEventsForUnity("Go", "A", "1");
        PendingEventManager.addEventsForUnity("Go", "B", "2");
        // In the background, queued messages stay queued even though the receiver and readiness
        // are set.
        assertTrue(received.isEmpty());

        // start() alone returns the app to the foreground and delivers the queue in order, with no
        // explicit sendPendingMessages.
        controller.start();
        assertEquals(Arrays.asList("Go.A:1", "Go.B:2"), received);
    }

    @Test
    public void persistedMessageLeftOnDiskIsDeliveredByNextBridgeAndRemoved() throws Exception {
        Robolectric.buildActivity(CyderoUnityActivity.class).setup();
        // The last argument true persists the message as one file under the files directory's
        // "com.cydero.sdk.core/umsgs" instead of sending it.
        new CoreMessageBridge().androidMessage("Go", "Saved", "payload", true);
        File directory = new File(CyderoUnityApplication.getContext().getFilesDir(), "com.cydero.sdk.core/umsgs");
        assertEquals(1, directory.listFiles().length);

        CoreMessageBridge.setInterfaceImplementation(receiver);
        UnitySupport.setCyderoPlatformReady();
        // Constructing a new bridge picks up the file; delivery is asynchronous, so the loop polls
        // every 10 ms for up to 5 s, idling the main looper between polls.
        new CoreMessageBridge();
        long deadline = System.currentTimeMillis() + 5000;
        while (received.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ShadowLooper.shadowMainLooper().idle();
        }

        assertEquals(Arrays.asList("Go.Saved:payload"), received);
        // After delivery the file is removed, leaving the directory empty.
        assertEquals(0, directory.listFiles().length);
    }

    /** A build without the Unity player: UnitySupport still loads, and sending only logs. */
    @Test
    public void withoutTheUnityPlayerSupportLoadsAndSendingOnlyLogs() throws Exception {
        // The loader hides UnityPlayer and every class whose name starts with its name. It defines
        // UnitySupport and its nested classes afresh from the app's bytes, so their static
        // initialisation runs without the player. All other classes come from the parent loader.
        ClassLoader app = UnitySupport.class.getClassLoader();
        ClassLoader withoutPlayer = new ClassLoader(app) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith(UnityPlayer.class.getName())) throw new ClassNotFoundException(name);
                if (!name.startsWith(UnitySupport.class.getName())) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    // Checking for an already defined class under the loading lock matters:
                    // defining the same name twice in one loader throws LinkageError.
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try (InputStream in = app.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };

        // Passing true runs UnitySupport's static initialiser in the player-less loader; reaching
        // the next line means loading did not fail.
        Class<?> support = Class.forName(UnitySupport.class.getName(), true, withoutPlayer);

        // isUnity reports false, and invokeSendMessage returns without throwing.
        assertEquals(false, support.getMethod("isUnity").invoke(null));
        support.getMethod("invokeSendMessage", String.class, String.class, String.class).invoke(null, "Go", "Method", "payload");
    }
}
