/*
 * Wraps the reflective advertising-info lookup in a Callable so it can run on an executor. Any
 * exception from the lookup becomes a null result, so callers must treat null as "no info".
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.concurrent.Callable;

public final class AdvertisingInfoCallable implements Callable {
    public final Context context;

    public AdvertisingInfoCallable(Context context) {
        this.context = context;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        try {
            return Reflection.getAdvertisingInfoObject(this.context);
        } catch (Exception unused) {
            return null;
        }
    }
}
