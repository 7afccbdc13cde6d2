package com.cydero.unity;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EmulatorDetectorRunner {

    private static boolean isRunning;
    private static boolean isExecuted;

    public static void clearRunningFlag() {
        isRunning = false;
    }

    /**
     * This method starts the EmulatorDetector on a background thread. Results will be sent on
     * CoreMessageBridge#onEmulatorCheckNative. This method only starts the check once.
     */
    public static synchronized void checkEmulatorInBackground() {
        // isExecuted is never reset, so the check starts at most once per process; clearing
        // isRunning alone never allows a rerun.
        if (isExecuted || isRunning) {
            return;
        }
        // Build an executor that can be shutdown when complete
        final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread th = new Thread(runnable);
                // Register the exception handler for this thread
                th.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable exception) {
                        Log.e(getClass().getName(), exception.getMessage());
                    }
                });

                return th;
            }
        });
        // Both flags are set under the class lock, so concurrent callers cannot start a second
        // executor.
        isRunning = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Run the EmulatorCheck
                    boolean isEmulator = EmulatorDetector.isEmulator(CyderoUnityApplication.getContext());
                    CoreMessageBridge.getInstance().onEmulatorCheckNative(isEmulator);
                } catch (Exception e) {
                    // A failed check is only logged, and onEmulatorCheckNative is then not called.
                    Log.e(getClass().getName(), "Exception when running emulator check: " + e);
                } finally {
                    // Runs on success or failure, so the single worker thread always ends after
                    // this one task.
                    clearRunningFlag();
                    executor.shutdown(); // Shutdown the thread once complete
                }
            }
        });
        isExecuted = true;
    }
}
