package com.cydero.unity;

/**
 * Implemented on the Unity side; receives the typed core events of CoreMessageBridge.
 */
public interface ICoreAndroidMessage extends IAndroidMessage {
    void HandleNativeOpenUrl(String url);

    void AndroidTrimMessage(int trimLevel);

    void OnPermissionGranted(String permission);

    void OnPermissionDeniedShowRationale(String permission);

    void OnPermissionDenied(String permission);

    void OnEmulatorCheckNative(boolean isEmulator);
}
