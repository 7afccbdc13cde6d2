/*
 * Stands in for the Unity side in the device tests. register installs a receiver on
 * CoreMessageBridge, marks the platform ready and flushes queued messages to it, so messages
 * produced during activity setup are recorded too.
 */
package com.cydero.device;

import com.cydero.unity.CoreMessageBridge;
import com.cydero.unity.ICoreAndroidMessage;
import com.cydero.unity.UnitySupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Unity side's receiver, as C# registers it: records each message it gets as "Method:value". */
class UnityReceiver implements ICoreAndroidMessage {
    /**
     * Thread-safe list because messages can be added from background threads while the test thread
     * reads it.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();

    static UnityReceiver register() {
        UnityReceiver receiver = new UnityReceiver();
        // The receiver is set before the platform is marked ready and the queue flushed, so
        // flushed messages land here.
        CoreMessageBridge.setInterfaceImplementation(receiver);
        UnitySupport.setCyderoPlatformReady();
        CoreMessageBridge.getInstance().sendPendingMessages();
        return receiver;
    }

    @Override public void AndroidMessage(String gameObject, String method, String message) {
        // The game object name is dropped; only method and message are kept.
        messages.add(method + ":" + message);
    }

    @Override public void HandleNativeOpenUrl(String url) {
        messages.add("HandleNativeOpenUrl:" + url);
    }

    @Override public void AndroidTrimMessage(int trimLevel) {
        messages.add("AndroidTrimMessage:" + trimLevel);
    }

    @Override public void OnPermissionGranted(String permission) {
        messages.add("OnPermissionGranted:" + permission);
    }

    @Override public void OnPermissionDeniedShowRationale(String permission) {
        messages.add("OnPermissionDeniedShowRationale:" + permission);
    }

    @Override public void OnPermissionDenied(String permission) {
        messages.add("OnPermissionDenied:" + permission);
    }

    @Override public void OnEmulatorCheckNative(boolean isEmulator) {
        messages.add("OnEmulatorCheckNative:" + isEmulator);
    }
}
