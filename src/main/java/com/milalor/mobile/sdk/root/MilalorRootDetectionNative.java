package com.milalor.mobile.sdk.root;

import java.util.Locale;

import unnamed.m_2;
import unnamed.o;

public class MilalorRootDetectionNative {

    public static final m_2 LOGGER;
    public static boolean isLoaded;

    static {
        // Reading o.a makes sure that class is initialized before the native library is loaded.
        Locale defaultLocale = o.a;
        LOGGER = new m_2("MilalorRootDetectionNative");
        isLoaded = false;
        try {
            System.loadLibrary("toolChecker");
            isLoaded = true;
        } catch (final UnsatisfiedLinkError e) {
            LOGGER.c("static", e);
        }
    }

    public native int checkForRoot(Object[] pAPIs);

    public native void setLogLevel(int pLevel);
}
