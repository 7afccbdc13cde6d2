package com.cydero.core;

/**
 * Implemented by the Unity side; AndroidProvidersNativeLayer gives it the Google advertising id:
 * an empty id when Play services are missing, or an error.
 */
public interface OnGoogleAdvertisingInfoListener {
    void onGoogleAdvertisingInfo(String gaid, boolean trackingEnabled, String error);
}
