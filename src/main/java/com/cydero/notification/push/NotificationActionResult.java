/*
 * Outcome of a Live Update start, update or end: a success flag plus the remote asset names a
 * builder could not find. FAILURE and SUCCESS share an empty list.
 */
package com.cydero.notification.push;

import java.util.Collections;
import java.util.List;

public final class NotificationActionResult {

    public static final NotificationActionResult FAILURE = new NotificationActionResult(false, Collections.emptyList());
    public static final NotificationActionResult SUCCESS = new NotificationActionResult(true, Collections.emptyList());

    public final boolean success;
    public final List<String> missingRemoteAssets;

    public NotificationActionResult(boolean success, List<String> missingRemoteAssets) {
        this.success = success;
        this.missingRemoteAssets = missingRemoteAssets;
    }
}
