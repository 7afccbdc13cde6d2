/*
 * Keeps one shared ActivityManager in a static field. Foreground checks return false until
 * setActivityManager has supplied one.
 */
package com.cydero;

public class ActivityManagerFactory {
    private static ActivityManager am;

    public static boolean isInForeground() {
        return am == null ? false : am.isInForeground();
    }

    public static void setActivityManager(ActivityManager _am) {
        ActivityManagerFactory.am = _am;
    }

    public static ActivityManager getActivityManagerInstance() { return am; }
}
