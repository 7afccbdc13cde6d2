/*
 * Runs one of four startup steps for a Context, chosen by type: AdjustInstance.c, launching the
 * startup tasks, running them, or initializing local notifications. Type 1 only hands off to type
 * 2 on a new executor, so the startup tasks leave the calling thread.
 */
package com.adjust.sdk;

import android.content.Context;

import com.cydero.notification.local.LocalNotificationUtils;

import support.StartupExecutor;
import support.StartupTasks;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SdkInitRunnable implements Runnable {
    public final int type;
    public final Context context;

    public SdkInitRunnable(Context context, int type) {
        this.type = type;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                AdjustInstance.c(this.context);
                break;
            case 1:
                // Runs the startup work on a single background thread
                new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new SdkInitRunnable(this.context, 2));
                break;
            case 2:
                StartupTasks.run(this.context, new StartupExecutor(0), StartupTasks.defaultCallback, false);
                break;
            default:
                LocalNotificationUtils.initialize(this.context);
                break;
        }
    }
}
