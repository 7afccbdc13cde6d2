package com.cydero.unity;

import android.app.Application;
import android.content.Context;

import com.cydero.ActivityManagerFactory;
import com.cydero.utils.BackgroundStatusController;

/**
 * The application: gives the application context from process start and starts the foreground
 * tracking that gates messages to Unity.
 */
public class CyderoUnityApplication extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ActivityManagerFactory.setActivityManager(UnityActivityManager.getInstance());
        BackgroundStatusController.getSharedController().initialize();
    }
}
