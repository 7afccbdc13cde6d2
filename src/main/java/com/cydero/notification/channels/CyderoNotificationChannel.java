/*
 * A read-only holder for one notification channel's settings. Gson fills the fields, and only
 * getters expose them, so nothing in this class changes a channel after it is read.
 */
package com.cydero.notification.channels;

import android.app.NotificationManager;

/**
 * One channel of res/raw/notification_channels, read by Gson under the field names. A key the
 * JSON leaves out keeps the default below, so such a channel is neither blocked nor hidden.
 */
public class CyderoNotificationChannel {
    private String id;
    private String name;
    private String description;
    private int importance = NotificationManager.IMPORTANCE_DEFAULT;
    private boolean enableLights;
    private int lightColor;
    private boolean enableVibration;
    /**
     * Stays null when the JSON gives no pattern, so callers of the getter must allow for null.
     */
    private long[] vibrationPattern;
    private String groupId;
    private int lockscreenVisibility = NotificationManager.VISIBILITY_NO_OVERRIDE;
    private boolean bypassDnd;
    private boolean showBadge = true;

    /**
     * A no-argument constructor Gson can use to create the object before it sets the fields.
     */
    public CyderoNotificationChannel() {
    }

    /**
     * Builds a channel in code from id and name only; every other field keeps its initializer
     * default.
     */
    public CyderoNotificationChannel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getImportance() {
        return importance;
    }

    public boolean isEnableLights() {
        return enableLights;
    }

    public int getLightColor() {
        return lightColor;
    }

    public boolean isEnableVibration() {
        return enableVibration;
    }

    /**
     * Returns the array itself, not a copy, so a caller's change to it shows in this object.
     */
    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getLockscreenVisibility() {
        return lockscreenVisibility;
    }

    public boolean isBypassDnd() {
        return bypassDnd;
    }

    public boolean isShowBadge() {
        return showBadge;
    }
}
