package com.cydero.unity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, run by name (see README): Robolectric creates the application from the manifest, the
 * androidx.startup provider is started, the device's keystore, contacts and the companion app are
 * installed, and the launcher activity goes through create, start and resume, as Android does;
 * then this does what the Unity side does at start-up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        TestHost.freshProcess();
        device.keystore.AndroidKeyStoreProvider.install();
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        device.contacts.ContactsProvider.install(packages::installPackage);
        companion.CompanionAppProvider.install(packages::installPackage, "com.example.companion");
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("cydero://start"));
        Robolectric.buildActivity(CyderoUnityActivity.class, launch).setup();

        CoreMessageBridge.setInterfaceImplementation(new PrintingReceiver());
        UnitySupport.setCyderoPlatformReady();
        CoreMessageBridge.getInstance().sendPendingMessages();
        ShadowLooper.idleMainLooper();
    }

    /** Prints every message that reaches the Unity side. */
    static final class PrintingReceiver implements ICoreAndroidMessage {
        @Override public void AndroidMessage(String gameObject, String method, String message) {
            System.out.println("AndroidMessage " + gameObject + "." + method + "(" + message + ")");
        }
        @Override public void HandleNativeOpenUrl(String url) { System.out.println("HandleNativeOpenUrl " + url); }
        @Override public void AndroidTrimMessage(int trimLevel) { System.out.println("AndroidTrimMessage " + trimLevel); }
        @Override public void OnPermissionGranted(String permission) { System.out.println("OnPermissionGranted " + permission); }
        @Override public void OnPermissionDeniedShowRationale(String permission) { System.out.println("OnPermissionDeniedShowRationale " + permission); }
        @Override public void OnPermissionDenied(String permission) { System.out.println("OnPermissionDenied " + permission); }
        @Override public void OnEmulatorCheckNative(boolean isEmulator) { System.out.println("OnEmulatorCheckNative " + isEmulator); }
    }
}
