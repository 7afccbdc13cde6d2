package com.milalor.mobile.sdk.utils;

/**
 * An external log sink. When one is set in the settings, every SDK message goes to it instead of
 * logcat.
 */
public interface IMilalorLog {
    void onLog(int priority, String tag, String message, Throwable throwable);
}
