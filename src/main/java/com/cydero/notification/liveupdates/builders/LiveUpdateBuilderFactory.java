package com.cydero.notification.liveupdates.builders;

import com.cydero.notification.models.LiveUpdateData;

public class LiveUpdateBuilderFactory {

    /**
     * The data argument is not read, and each call creates a new builder.
     */
    public static LiveUpdateBuilder getLiveUpdateBuilder(LiveUpdateData data) {
        // Only the big text style is supported
        return new BigTextLiveUpdateBuilder();
    }
}
