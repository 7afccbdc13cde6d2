package com.cydero.notification.utils;

import android.text.TextUtils;
import android.util.Log;

import com.cydero.notification.models.LiveUpdateData;
import com.cydero.notification.models.PayloadData;
import com.cydero.notification.models.RichPushData;

import f5.c_2;

public class PayloadDataReader
{
    /**
     * The rich push and live update fields are strings decoded in a second step with the same c_2
     * instance.
     */
    public static PayloadData getPayloadData(String notificationData)
    {
        PayloadData payloadData = null;
        try
        {
            c_2 gson = new c_2();
            payloadData = (PayloadData) gson.b(PayloadData.class, notificationData);
            // Rich Push
            String richPush = payloadData.getRichPush();
            // An empty or missing field leaves the nested data unset.
            if (!TextUtils.isEmpty(richPush))
            {
                RichPushData richPushData = (RichPushData) gson.b(RichPushData.class, richPush);
                payloadData.setRichPushData(richPushData);
            }
            // Live Update
            String liveUpdate = payloadData.getLiveUpdate();
            if (!TextUtils.isEmpty(liveUpdate))
            {
                LiveUpdateData liveUpdateData = (LiveUpdateData) gson.b(LiveUpdateData.class, liveUpdate);

                payloadData.setLiveUpdateData(liveUpdateData);
            }
        }
        catch (Exception exception)
        {
            // Any exception, including a null top-level result, returns null instead of a partly
            // filled payload.
            Log.w("[NOTIFICATION-SDK]", "There was a problem reading the payload." + exception);
            return null;
        }

        return payloadData;
    }
}
