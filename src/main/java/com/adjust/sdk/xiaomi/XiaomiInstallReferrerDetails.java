/*
 * Copies six install-referrer values, read by string key from the given object's field a, into
 * public fields: two strings and four timestamps in seconds, each as a client value and a server
 * value.
 */
package com.adjust.sdk.xiaomi;

import r6.b_2;

public class XiaomiInstallReferrerDetails {
    public String installReferrer;
    public long referrerClickTimestampSeconds;
    public long referrerClickTimestampServerSeconds;
    public long installBeginTimestampSeconds;
    public long installBeginTimestampServerSeconds;
    public String installVersion;

    /**
     * Each key is read once here and stored as returned, with no unit conversion or defaulting in
     * this class.
     */
    public XiaomiInstallReferrerDetails(b_2 gtResult) {
        installReferrer = gtResult.a.getString("install_referrer");
        referrerClickTimestampSeconds = gtResult.a.getLong("referrer_click_timestamp_seconds");
        installBeginTimestampSeconds = gtResult.a.getLong("install_begin_timestamp_seconds");
        installBeginTimestampServerSeconds = gtResult.a.getLong("install_begin_timestamp_server_seconds");
        referrerClickTimestampServerSeconds = gtResult.a.getLong("referrer_click_timestamp_server_seconds");
        installVersion = gtResult.a.getString("install_version");
    }
}
