/*
 * Loads the toolChecker native library when the class is first initialized and exposes its root
 * check and log-level setter as native methods. isLoaded records whether loading succeeded, and a
 * load failure is logged, not thrown, so calling a native method after it fails raises
 * UnsatisfiedLinkError.
 */
package com.milalor.mobile.sdk.root;

import java.util.Locale;

import unnamed.LogConfig;
import unnamed.SdkLogger;

public class MilalorRootDetectionNative {

    public static final SdkLogger LOGGER;
    public static boolean isLoaded;

    static {
        // Reading LogConfig.locale makes sure that class is initialized before the native library is loaded.
        Locale defaultLocale = LogConfig.locale;
        LOGGER = new SdkLogger("MilalorRootDetectionNative");
        isLoaded = false;
        try {
            System.loadLibrary("toolChecker");
            isLoaded = true;
        } catch (final UnsatisfiedLinkError e) {
            LOGGER.errorWithThrowable("static", e);
        }
    }

    public native int checkForRoot(Object[] pAPIs);

    public native void setLogLevel(int pLevel);
}
