/*
 * Runs one of three reads off the calling thread and delivers the result to a listener in
 * onPostExecute. The reads are the SDK version, whether the SDK is enabled according to its
 * activity-state file, and the Google advertising ID. The type code picks both the background work
 * and the listener interface, so the listener must match it.
 */
package com.adjust.sdk;

import android.content.Context;

import com.adjust.sdk.scheduler.AsyncTaskExecutor;

import support.TextBuilder;

public final class SdkVersionTask extends AsyncTaskExecutor {
    public final int type;
    public final Object listener;

    public SdkVersionTask(Object listener, int type) {
        this.type = type;
        this.listener = listener;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        switch (this.type) {
            case 0:
                Void[] voidArr = (Void[]) objArr;
                return Util.getSdkVersion();
            case 1:
                Context[] contextArr = (Context[]) objArr;
                // Types 1 and 2 read the first element of the argument array, so these tasks must
                // be executed with a Context.
                return Util.isEnabledFromActivityStateFile(contextArr[0]);
            default:
                Context[] contextArr2 = (Context[]) objArr;
                ILogger logger = AdjustFactory.getLogger();
                String googleAdId = Util.a(contextArr2[0]);
                // The ID is logged at debug level before it is returned.
                logger.debug(TextBuilder.concat("GoogleAdId read ", googleAdId));
                return googleAdId;
        }
    }

    @Override
    public final void onPostExecute(Object obj) {
        switch (this.type) {
            case 0:
                String sdkVersion = (String) obj;
                ((OnSdkVersionReadListener) this.listener).onSdkVersionRead(sdkVersion);
                break;
            case 1:
                Boolean isEnabled = (Boolean) obj;
                ((OnIsEnabledListener) this.listener).onIsEnabledRead(isEnabled);
                break;
            default:
                String googleAdId = (String) obj;
                OnGoogleAdIdReadListener onGoogleAdIdReadListener = (OnGoogleAdIdReadListener) this.listener;
                // Only this case tolerates a null listener. The other two call their listener
                // unconditionally.
                if (onGoogleAdIdReadListener != null) {
                    onGoogleAdIdReadListener.onGoogleAdIdRead(googleAdId);
                }
                break;
        }
    }
}
