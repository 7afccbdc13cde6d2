/*
 * Runs one of three deferred tasks chosen by type: delivering a deferred deep link, passing
 * referrer details and a string to ActivityHandler.r0, or sending a preinstall click package
 * through an SdkClickHandler. Target, payload and extra are untyped, and each case casts them as
 * it needs.
 */
package com.adjust.sdk;

import android.content.Intent;
import android.net.Uri;

public final class DeferredDeeplinkRunnable implements Runnable {
    public final int type;
    public final Object target;
    public final Object payload;
    public final Object extra;

    public DeferredDeeplinkRunnable(int type, Object target, Object payload, Object extra) {
        this.type = type;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                Uri uri = (Uri) this.payload;
                ActivityHandler activityHandler = (ActivityHandler) this.target;
                AdjustConfig adjustConfig = ActivityHandler.b0(activityHandler);
                // Nothing happens at all when ActivityHandler.b0 yields null.
                if (adjustConfig != null) {
                    OnDeferredDeeplinkResponseListener onDeferredDeeplinkResponseListener = adjustConfig.onDeferredDeeplinkResponseListener;
                    // With no listener the link is always launched. Otherwise the listener's
                    // return value decides, and false stops the launch.
                    boolean launchReceivedDeeplink = onDeferredDeeplinkResponseListener != null ? onDeferredDeeplinkResponseListener.launchReceivedDeeplink(uri) : true;
                    if (launchReceivedDeeplink) {
                        ActivityHandler.k0(activityHandler, (Intent) this.extra, uri);
                    }
                }
                break;
            case 1:
                ActivityHandler.r0((ActivityHandler) this.target, (ReferrerDetails) this.payload, (String) this.extra);
                break;
            default:
                SdkClickHandler sdkClickHandler = (SdkClickHandler) this.target;
                // If the handler lookup yields null, no click is sent. Otherwise the package is
                // built from the handler's current activity state, config, device info, global
                // parameters and first-session delay manager.
                IActivityHandler iActivityHandler = (IActivityHandler) SdkClickHandler.a(sdkClickHandler).get();
                if (iActivityHandler != null) {
                    sdkClickHandler.sendSdkClick(PackageFactory.buildPreinstallSdkClickPackage((String) this.payload, (String) this.extra, iActivityHandler.getActivityState(), iActivityHandler.getAdjustConfig(), iActivityHandler.getDeviceInfo(), iActivityHandler.getGlobalParameters(), iActivityHandler.getFirstSessionDelayManager()));
                    break;
                }
                break;
        }
    }
}
