/*
 * Static helpers that pass a target, method and value to the androidMessage method of the
 * CoreMessageBridge singleton. The two-argument form fills in CYDERO_PLATFORM as the target.
 */
package com.cydero.unity;

public class PendingEventManager {

    private static final String CYDERO_PLATFORM = "CyderoPlatform";

    private static void addEvent(String target, String method, String value) {
        CoreMessageBridge.getInstance().androidMessage(target, method, value);
    }

    /**
     * Uses "CyderoPlatform" as the target.
     */
    public static void addEventsForUnity(String method, String value)
    {
        addEvent(CYDERO_PLATFORM, method, value);
    }

    public static void addEventsForUnity(String target, String method, String value)
    {
        addEvent(target, method, value);
    }

    public static void addEventsForUnity(String target, String method, String value, boolean persisted)
    {
        // Only this overload passes the persisted flag, calling the four-argument androidMessage
        // directly instead of going through addEvent.
        CoreMessageBridge.getInstance().androidMessage(target, method, value, persisted);
    }
}
