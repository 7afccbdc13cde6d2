/*
 * Holds the outcome of building a live-update notification: the built Notification, or null in
 * FAILURE, plus the names of remote assets that could not be loaded while applying the style.
 */
package com.cydero.notification.liveupdates.builders;

import android.app.Notification;

import java.util.Collections;
import java.util.List;

public final class LiveUpdateBuildResult {
    public final Notification notification;
    public final List<String> missingRemoteAssets;

    public static final LiveUpdateBuildResult FAILURE = new LiveUpdateBuildResult(null, Collections.emptyList());

    public LiveUpdateBuildResult(Notification notification, List<String> missingRemoteAssets) {
        this.notification = notification;
        this.missingRemoteAssets = missingRemoteAssets;
    }
}
