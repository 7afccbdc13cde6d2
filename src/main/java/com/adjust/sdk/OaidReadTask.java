/*
 * Runs one of two background reads and reports the result when done. Type 0 reads the stored last
 * deep link as a Uri for an OnLastDeeplinkReadListener. Type 1 reads the OAID and reports success
 * or failure to an OnOaidReadListener. The fields are shared between the two modes, so the
 * constructor used fixes the type and what callback and owner hold.
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

import com.adjust.sdk.oaid.AdjustOaid;
import com.adjust.sdk.oaid.OaidResult;
import com.adjust.sdk.oaid.OnOaidReadListener;
import com.adjust.sdk.scheduler.AsyncTaskExecutor;

import java.util.Map;

public final class OaidReadTask extends AsyncTaskExecutor {
    public final int type;
    public final Context context;
    public final Object callback;
    public final Object owner;

    /**
     * Type 0: owner is the AdjustInstance that supplies the stored link, and callback is the
     * listener.
     */
    public OaidReadTask(AdjustInstance adjustInstance, Context context, OnLastDeeplinkReadListener onLastDeeplinkReadListener) {
        this.type = 0;
        this.owner = adjustInstance;
        this.context = context;
        this.callback = onLastDeeplinkReadListener;
    }

    /**
     * Type 1: callback holds the logger and owner holds the listener, the reverse of the roles in
     * the other constructor.
     */
    public OaidReadTask(Context context, ILogger logger, OnOaidReadListener onOaidReadListener) {
        this.type = 1;
        this.context = context;
        this.callback = logger;
        this.owner = onOaidReadListener;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        switch (this.type) {
            case 0:
                Void[] voidArr = (Void[]) objArr;
                String lastDeeplink = AdjustInstance.g((AdjustInstance) this.owner, this.context);
                Uri uri = null;
                try {
                    // A null stored link gives a null Uri. A parse exception is caught and also
                    // gives null, so the listener receives null in both cases.
                    if (lastDeeplink != null) {
                        return Uri.parse(lastDeeplink);
                    }
                    return null;
                } catch (Exception unused) {
                    return uri;
                }
            default:
                Context[] contextArr = (Context[]) objArr;
                Context context = this.context;
                AdjustOaid.readOaid(context);
                OaidResult oaidResult = new OaidResult();
                Map<String, String> oaidParameters = com.adjust.sdk.oaid.Util.getOaidParameters(context, (ILogger) this.callback);
                // A missing map and a missing oaid key both give the same fixed error message. The
                // result therefore carries either the OAID or an error.
                if (oaidParameters == null || oaidParameters.get("oaid") == null) {
                    oaidResult.error = "Failed to read OAID";
                } else {
                    oaidResult.oaid = oaidParameters.get("oaid");
                }
                return oaidResult;
        }
    }

    @Override
    public final void onPostExecute(Object obj) {
        switch (this.type) {
            case 0:
                Uri uri = (Uri) obj;
                ((OnLastDeeplinkReadListener) this.callback).onLastDeeplinkRead(uri);
                break;
            default:
                OaidResult oaidResult = (OaidResult) obj;
                String oaid = oaidResult.oaid;
                OnOaidReadListener onOaidReadListener = (OnOaidReadListener) this.owner;
                // Success is judged only by oaid being non-null. Otherwise onFail receives the
                // stored error text.
                if (oaid != null) {
                    onOaidReadListener.onOaidRead(oaid);
                } else {
                    onOaidReadListener.onFail(oaidResult.error);
                }
                break;
        }
    }
}
