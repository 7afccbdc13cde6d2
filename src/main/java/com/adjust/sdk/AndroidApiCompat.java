/*
 * Static wrappers around platform calls that need Android 11 (API level 30) or later. Callers must
 * check the device API level before using any of them.
 */
package com.adjust.sdk;

import android.app.ActivityManager;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.view.Window;
import android.view.WindowInsets;

import java.util.List;

public abstract class AndroidApiCompat {
    public static int getSdkExtensionVersion() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }

    public static List getProcessExitReasons(ActivityManager activityManager, int maxNum) {
        // A null package name means the calling app's own package, pid 0 means all processes, and
        // maxNum caps how many exit records come back.
        return activityManager.getHistoricalProcessExitReasons(null, 0, maxNum);
    }

    public static void disableDecorFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void readIgnoringVisibilityInsets(WindowInsets windowInsets, int types) {
        windowInsets.getInsetsIgnoringVisibility(types);
    }
}
