/*
 * Hosts the Unity player and relays activity events. On create it records itself as the static
 * instance and as UnityPlayer.currentActivity. ACTION_VIEW URIs from the launch intent and from
 * later intents go to CoreMessageBridge, along with memory trim levels. Resume and pause are
 * reported to UnityActivityManager.
 */
package com.cydero.unity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.unity3d.player.UnityPlayer;

/**
 * The launcher activity that hosts the Unity player and the plug-ins' headless fragments.
 */
public class CyderoUnityActivity extends FragmentActivity {
    /**
     * Set in onCreate and never cleared here, so it stays null until the first create.
     */
    private static CyderoUnityActivity instance;

    public static CyderoUnityActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        UnityPlayer.currentActivity = this;
        handleOpenUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls return this intent rather than the launch one.
        setIntent(intent);
        handleOpenUrl(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UnityActivityManager.getInstance().setInForeground(true);
    }

    @Override
    protected void onPause() {
        UnityActivityManager.getInstance().setInForeground(false);
        super.onPause();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        CoreMessageBridge.getInstance().androidTrimMessage(level);
    }

    private static void handleOpenUrl(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            CoreMessageBridge.getInstance().handleNativeOpenUrl(intent.getDataString());
        }
    }
}
