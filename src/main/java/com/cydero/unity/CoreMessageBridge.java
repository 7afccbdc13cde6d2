/*
 * Singleton bridge that forwards six kinds of native events to a static ICoreAndroidMessage
 * callback: URL opens, trim levels, three permission outcomes and emulator checks. Each public
 * action hands its value to its own UnityEventDispatcher, built from the shared controller, whose
 * readiness check tests whether that callback has been set. setInterfaceImplementation stores the
 * callback for both this class and its base. sendPendingMessages has the base and then every
 * dispatcher retry their pending events.
 */
package com.cydero.unity;

import com.cydero.utils.UnityEventDispatcher;
import com.cydero.utils.UnityEventDispatcherController;

public final class CoreMessageBridge extends AndroidMessageBridge {

    /**
     * The field is static, so it can be set before getInstance is first called. Every handler
     * below reads it at dispatch time, not at construction.
     */
    private static ICoreAndroidMessage coreAndroidMessage;
    private static volatile CoreMessageBridge instance;

    /**
     * Lazy creation under the class lock gives concurrent first callers the same instance.
     */
    public static synchronized CoreMessageBridge getInstance() {
        if (instance == null) {
            instance = new CoreMessageBridge();
        }
        return instance;
    }

    /**
     * The base class gets the same callback first, so base-class messages and these dispatchers
     * reach one object.
     */
    public static void setInterfaceImplementation(ICoreAndroidMessage callback) {
        AndroidMessageBridge.setInterfaceImplementation(callback);
        coreAndroidMessage = callback;
    }

    private final UnityEventDispatcher<String> openUrlDispatcher;
    private final UnityEventDispatcher<Integer> trimMessageDispatcher;
    private final UnityEventDispatcher<String> permissionGrantedDispatcher;
    private final UnityEventDispatcher<String> permissionDeniedShowRationaleDispatcher;
    private final UnityEventDispatcher<String> permissionDeniedDispatcher;
    private final UnityEventDispatcher<Boolean> emulatorCheckDispatcher;

    public CoreMessageBridge() {
        super();
        // All six dispatchers come from the one shared controller, and each gets a handler, a
        // readiness check and a name.
        UnityEventDispatcherController unityController = UnityEventDispatcherController.getSharedController();

        // The handler dereferences coreAndroidMessage, so it throws NullPointerException if run
        // while that field is null. The second argument reports exactly that condition, and the
        // same pattern repeats below.
        openUrlDispatcher = unityController.createDispatcher(
            url -> coreAndroidMessage.HandleNativeOpenUrl(url),
            () -> coreAndroidMessage != null,
            "OpenUrlDispatcher"
        );

        trimMessageDispatcher = unityController.createDispatcher(
            trimLevel -> coreAndroidMessage.AndroidTrimMessage(trimLevel),
            () -> coreAndroidMessage != null,
            "TrimMessageDispatcher"
        );

        permissionGrantedDispatcher = unityController.createDispatcher(
            permission -> coreAndroidMessage.OnPermissionGranted(permission),
            () -> coreAndroidMessage != null,
            "PermissionGrantedDispatcher"
        );

        permissionDeniedShowRationaleDispatcher = unityController.createDispatcher(
            permission -> coreAndroidMessage.OnPermissionDeniedShowRationale(permission),
            () -> coreAndroidMessage != null,
            "PermissionDeniedShowRationaleDispatcher"
        );

        permissionDeniedDispatcher = unityController.createDispatcher(
            permission -> coreAndroidMessage.OnPermissionDenied(permission),
            () -> coreAndroidMessage != null,
            "PermissionDeniedDispatcher"
        );

        emulatorCheckDispatcher = unityController.createDispatcher(
            isEmulator -> coreAndroidMessage.OnEmulatorCheckNative(isEmulator),
            () -> coreAndroidMessage != null,
            "EmulatorCheckDispatcher"
        );
    }

    /* ACTIONS */
    // URL HANDLING
    public void handleNativeOpenUrl(String url) {
        openUrlDispatcher.dispatch(url);
    }

    // NATIVE TRIM
    public void androidTrimMessage(int trimLevel) {
        trimMessageDispatcher.dispatch(trimLevel);
    }

    // PERMISSIONS
    public void onPermissionGranted(String permission) {
        permissionGrantedDispatcher.dispatch(permission);
    }

    public void onPermissionDeniedShowRationale(String permission) {
        permissionDeniedShowRationaleDispatcher.dispatch(permission);
    }

    public void onPermissionDenied(String permission) {
        permissionDeniedDispatcher.dispatch(permission);
    }

    // EMULATOR CHECK
    public void onEmulatorCheckNative(Boolean isEmulator) {
        emulatorCheckDispatcher.dispatch(isEmulator);
    }

    @Override
    public void sendPendingMessages() {
        // Base messages are retried before these dispatchers. A dispatcher added to the
        // constructor must also be listed here, or this method never retries its pending events.
        super.sendPendingMessages();

        openUrlDispatcher.tryDispatchPendingEvents();
        trimMessageDispatcher.tryDispatchPendingEvents();
        permissionGrantedDispatcher.tryDispatchPendingEvents();
        permissionDeniedShowRationaleDispatcher.tryDispatchPendingEvents();
        permissionDeniedDispatcher.tryDispatchPendingEvents();
        emulatorCheckDispatcher.tryDispatchPendingEvents();
    }
}
