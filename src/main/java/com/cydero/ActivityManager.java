/*
 * A single query for whether the host activity is in the foreground.
 */
package com.cydero;

public interface ActivityManager {
    boolean isInForeground();
}
