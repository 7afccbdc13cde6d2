package com.cydero.core;

/**
 * Implemented by the Unity side; AndroidProvidersNativeLayer gives it the App Set id, or an error.
 */
public interface OnAppSetIdListener {
    void onAppSetId(String appSetId, String error);
}
