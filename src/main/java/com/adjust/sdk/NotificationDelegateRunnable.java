/*
 * Runs one of three deferred tasks by type. Two of them pass the flag and a string to
 * ActivityHandler.s or ActivityHandler.M. The default case sets up the Firebase Messaging proxy
 * notification state for a Context and then completes a TaskCompletionSource. In that case the
 * calling uid must match the app's uid, an initialized marker is written to shared preferences,
 * and the flag picks which NotificationManager call runs.
 */
package com.adjust.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class NotificationDelegateRunnable implements Runnable {
    public final int type;
    public final Object target;
    public final boolean enable;
    public final Object payload;

    public NotificationDelegateRunnable(int type, Object target, Object payload, boolean enable) {
        this.type = type;
        this.target = target;
        this.enable = enable;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                ActivityHandler.s((ActivityHandler) this.target, this.enable, (String) this.payload);
                break;
            case 1:
                ActivityHandler.M((ActivityHandler) this.target, this.enable, (String) this.payload);
                break;
            default:
                // Every type other than 0 and 1 lands here, so target must be a Context and
                // payload a TaskCompletionSource.
                Context context = (Context) this.target;
                boolean enable = this.enable;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.payload;
                // The task is completed on every path, including errors
                try {
                    // Work happens only when the calling uid equals the app's own uid. On a
                    // mismatch, an error is logged and nothing is written.
                    if (Binder.getCallingUid() != context.getApplicationInfo().uid) {
                        Log.e("FirebaseMessaging", "error configuring notification delegate for package " + context.getPackageName());
                    } else {
                        Context applicationContext = context.getApplicationContext();
                        // Prefers the application context for preferences and falls back to the
                        // given context when that is null. apply writes asynchronously.
                        SharedPreferences.Editor editor = (applicationContext != null ? applicationContext : context).getSharedPreferences("com.google.firebase.messaging", 0).edit();
                        editor.putBoolean("proxy_notification_initialized", true);
                        editor.apply();
                        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                        if (enable) {
                            com.datadog.android.core.internal.net.info.a_2.i(notificationManager);
                        } else if ("com.google.android.gms".equals(notificationManager.getNotificationDelegate())) {
                            com.datadog.android.core.internal.net.info.a_2.x(notificationManager);
                        }
                    }
                } finally {
                    // trySetResult, unlike setResult, does not throw if the task was already
                    // completed elsewhere.
                    taskCompletionSource.trySetResult(null);
                }
                break;
        }
    }
}
