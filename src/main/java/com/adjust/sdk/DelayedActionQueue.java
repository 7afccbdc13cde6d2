/*
 * Holds back actions while the first session delay is active, which is marked by sessionState 3,
 * and runs them at once in any other state. Plain Runnables are added to this object's
 * pendingActions list. IRunActivityHandler actions are added to the config's preLaunchActions
 * array instead, so held actions sit on two separate lists.
 */
package com.adjust.sdk;

import text.StringUtils;

import java.util.ArrayList;

public final class DelayedActionQueue {
    public final ActivityHandler activityHandler;
    public int sessionState = 0;
    public final ArrayList pendingActions;


    public DelayedActionQueue(ActivityHandler activityHandler) {
        this.activityHandler = activityHandler;
        this.pendingActions = new ArrayList<>();
    }

    public final void enqueueOrRun(Runnable runnable, String description) {
        // Any state other than 3, including the initial 0, runs the action immediately on the
        // calling thread.
        if (this.sessionState == 3) {
            activityHandler.getAdjustConfig().getLogger().debug(StringUtils.concat("Enqueuing \"", description, "\" action to be executed after first session delay ends"));
            this.pendingActions.add(runnable);
        } else {
            runnable.run();
        }
    }

    public final void enqueueOrRunHandler(String description, IRunActivityHandler action) {
        if (this.sessionState == 3) {
            this.activityHandler.getAdjustConfig().getLogger().debug(StringUtils.concat("Enqueuing \"", description, "\" action to be executed after first session delay ends"));
            this.activityHandler.getAdjustConfig().preLaunchActions.preLaunchActionsArray.add(action);
        } else {
            // The action runs with the queue's own ActivityHandler passed in.
            action.run(this.activityHandler);
        }
    }
}
