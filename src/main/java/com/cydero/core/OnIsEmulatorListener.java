package com.cydero.core;

/**
 * Implemented by the Unity side; AndroidProvidersNativeLayer gives it the emulator check, or an error.
 */
public interface OnIsEmulatorListener {
    void onIsEmulator(boolean isEmulator, String error);
}
