/*
 * Parses a JSON notification payload into PayloadData with Gson, then decodes its rich push and
 * live update fields, which hold JSON as strings, into their own models and attaches them. Any
 * parsing exception is logged and null is returned.
 */
package com.cydero.notification.utils;

import android.text.TextUtils;
import android.util.Log;

import com.cydero.notification.models.LiveUpdateData;
import com.cydero.notification.models.PayloadData;
import com.cydero.notification.models.RichPushData;

import com.google.gson.Gson;

public class PayloadDataReader
{
    /**
     * The rich push and live update fields are strings decoded in a second step with the same Gson
     * instance.
     */
    public static PayloadData getPayloadData(String notificationData)
    {
        PayloadData payloadData = null;
        try
        {
            Gson gson = new Gson();
            // Gson returns null for null input, so the getter below then throws and the catch
            // returns null.
            payloadData = gson.fromJson(notificationData, PayloadData.class);
            // Rich Push
            String richPush = payloadData.getRichPush();
            // A missing or empty field leaves the rich push data unset, so callers must handle it
            // being absent.
            if (!TextUtils.isEmpty(richPush))
            {
                RichPushData richPushData = gson.fromJson(richPush, RichPushData.class);
                payloadData.setRichPushData(richPushData);
            }
            // Live Update
            String liveUpdate = payloadData.getLiveUpdate();
            // Same rule for live updates; a malformed nested string fails the whole payload,
            // including any rich push data already set.
            if (!TextUtils.isEmpty(liveUpdate))
            {
                LiveUpdateData liveUpdateData = gson.fromJson(liveUpdate, LiveUpdateData.class);

                payloadData.setLiveUpdateData(liveUpdateData);
            }
        }
        catch (Exception exception)
        {
            // The exception is appended to the message instead of passed as a throwable, so no
            // stack trace is logged.
            Log.w("[NOTIFICATION-SDK]", "There was a problem reading the payload." + exception);
            return null;
        }

        return payloadData;
    }
}
