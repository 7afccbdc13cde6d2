package com.cydero.unity;

import com.cydero.ActivityManager;

/**
 * Tells whether the Unity activity is resumed; CyderoUnityActivity reports its state here.
 */
public class UnityActivityManager implements ActivityManager {
    private static final UnityActivityManager instance = new UnityActivityManager();

    private volatile boolean inForeground;

    public static UnityActivityManager getInstance() {
        return instance;
    }

    void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    @Override
    public boolean isInForeground() {
        return inForeground;
    }
}
