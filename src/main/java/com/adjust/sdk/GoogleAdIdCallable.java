/*
 * Callable that runs one of two reflective Google advertising-ID reads for the stored context and
 * SDK object, with the read chosen by the type code set at construction.
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.concurrent.Callable;

public final class GoogleAdIdCallable implements Callable {
    public final int type;
    public final Context context;
    public final Object sdkObject;

    public GoogleAdIdCallable(Context context, Object sdkObject, int type) {
        this.type = type;
        this.context = context;
        this.sdkObject = sdkObject;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        // Type 0 returns the ad ID itself. Every other value, not just 1, falls through to the
        // tracking-enabled check.
        switch (this.type) {
            case 0:
                return Reflection.getGoogleAdId(this.context, this.sdkObject);
            default:
                return Reflection.isGoogleAdIdTrackingEnabled(this.context, this.sdkObject);
        }
    }
}
