/*
 * Static entry points log a debug line, then throw an unchecked exception, so a caller can provoke
 * a crash on demand.
 */
package com.solrolor.sdk.errorreporter;

import android.util.Log;

public class ForcedCrashNativeManager {

    private static final String TAG = "ForcedCrashManager";

    public static void TriggerRuntimeException() {
        Log.d(TAG, "ForcedCrashNativeManager.TriggerRuntimeException");
        // The exception carries no message, so only its type and stack trace identify it.
        throw new RuntimeException();
    }

    public static void TriggerOutOfRangeException() {
        Log.d(TAG, "ForcedCrashNativeManager.TriggerAndroidOutOfRangeException");
        throw new IndexOutOfBoundsException();
    }
}
