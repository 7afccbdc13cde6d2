package com.cydero.unity;

import android.content.Context;

/**
 * The emulator check that AndroidNativeInfo, EmulatorDetectorRunner and AndroidProvidersNativeLayer
 * call. It runs the project's own probe in AndroidNativeInfo.
 */
public final class EmulatorDetector {
    private EmulatorDetector() {
    }

    public static boolean isEmulator(Context context) {
        return AndroidNativeInfo.isEmulator(context);
    }
}
