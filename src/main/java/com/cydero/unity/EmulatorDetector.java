package com.cydero.unity;

import android.content.Context;

import unnamed.EmulatorDetector2;

/**
 * The emulator check that AndroidNativeInfo, EmulatorDetectorRunner and AndroidProvidersNativeLayer
 * call. It joins the project's own probes: AndroidNativeInfo's check (no Android ID, or an SDK
 * product) and EmulatorDetector2's file probes for known emulators (any bit of its flags).
 */
public final class EmulatorDetector {
    private EmulatorDetector() {
    }

    public static boolean isEmulator(Context context) {
        return AndroidNativeInfo.isEmulator(context) || new EmulatorDetector2().flags != 0;
    }
}
