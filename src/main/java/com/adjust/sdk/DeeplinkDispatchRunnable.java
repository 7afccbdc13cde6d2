/*
 * Defers a deep-link handling call together with its timestamp. Types 0 to 3 pass an
 * AdjustDeeplink and the timestamp to one of four ActivityHandler static methods. Type 4 forwards
 * a timestamp, a name and a Context to ActivityLifecycleTracker.f. The deeplink field is untyped
 * because type 4 stores the Context there.
 */
package com.adjust.sdk;

import android.content.Context;

import com.facebook.appevents.internal.ActivityLifecycleTracker;

public final class DeeplinkDispatchRunnable implements Runnable {
    public final int type;
    public final long timestamp;
    public final Object target;
    public final Object deeplink;

    public DeeplinkDispatchRunnable(ActivityHandler activityHandler, AdjustDeeplink adjustDeeplink, long timestamp, int type) {
        this.type = type;
        this.target = activityHandler;
        this.deeplink = adjustDeeplink;
        this.timestamp = timestamp;
    }

    /**
     * Always sets type 4, storing the name in target and the Context in deeplink.
     */
    public DeeplinkDispatchRunnable(long timestamp, String name, Context context){
        this.type = 4;
        this.timestamp = timestamp;
        this.target = name;
        this.deeplink = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                ActivityHandler.I((ActivityHandler) this.target, (AdjustDeeplink) this.deeplink, this.timestamp);
                break;
            case 1:
                ActivityHandler.A((ActivityHandler) this.target, (AdjustDeeplink) this.deeplink, this.timestamp);
                break;
            case 2:
                ActivityHandler.x((ActivityHandler) this.target, (AdjustDeeplink) this.deeplink, this.timestamp);
                break;
            case 3:
                ActivityHandler.X((ActivityHandler) this.target, (AdjustDeeplink) this.deeplink, this.timestamp);
                break;
            // Every type other than 0 to 3 lands here, so the fields must hold a String and a
            // Context.
            default:
                String name = (String) this.target;
                Context context = (Context) this.deeplink;
                ActivityLifecycleTracker.f(this.timestamp, name, context);
                break;
        }
    }
}
