/*
 * Defers a single call to ActivityHandler.t0 with a stored boolean, so the call can be posted to
 * an executor or handler and run later on that thread.
 */
package com.adjust.sdk;

public final class ActivityHandlerRunnable implements Runnable {
    public final ActivityHandler activityHandler;
    public final boolean enable;

    public ActivityHandlerRunnable(boolean enable, ActivityHandler activityHandler) {
        this.activityHandler = activityHandler;
        this.enable = enable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ActivityHandler.t0(this.enable, this.activityHandler);
    }
}
