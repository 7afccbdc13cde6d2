/*
 * Singleton that tracks whether the whole process is in the foreground, using AndroidX process
 * lifecycle events, and passes each change on to registered listeners. initialize must be called
 * to start tracking. Until then isAppInBackground reports true, which keeps dependent dispatch
 * conditions false.
 */
package com.cydero.utils;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is responsible to controlling the application status as background or foreground
 */
public class BackgroundStatusController implements LifecycleEventObserver {

    private static final BackgroundStatusController sharedController = new BackgroundStatusController();

    private boolean isInitialized = false;

    private final List<OnBackgroundStatusChangedListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * volatile because lifecycle callbacks write it while other threads read it.
     */
    private volatile boolean isAppInBackground = true;

    public static BackgroundStatusController getSharedController(){
        return sharedController;
    }

    private BackgroundStatusController(){

    }

    public interface OnBackgroundStatusChangedListener {
        void onBackgroundStatusChange(boolean isAppInBackground);
    }

    private void notifyBackgroundStatusChanged(boolean isAppInBackground){
        // The copy-on-write list lets listeners add or remove themselves during this loop; a
        // listener registered twice is called twice.
        for(OnBackgroundStatusChangedListener listener : listeners){
            // Each call is wrapped on its own, so one listener that throws does not stop the rest
            // from being notified.
            try {
                listener.onBackgroundStatusChange(isAppInBackground);
            } catch (Exception e){
                Log.e("SOLROLOR", "Listener " + listener + " threw an exception while transitioning to " + (isAppInBackground ? "background" : "foreground"), e);
            }
        }
    }

    public void addOnBackgroundStatusChangedListener(OnBackgroundStatusChangedListener statusChangedListener){
        listeners.add(statusChangedListener);
    }

    /**
     * synchronized together with the flag, so repeated or concurrent calls register the observer
     * only once.
     */
    public synchronized void initialize() {
        if (isInitialized) {
            return;
        }

        // Treats the app as in the foreground from initialization on; a later ON_STOP sets it back
        // to background.
        isAppInBackground = false;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        isInitialized = true;
    }

    public boolean isAppInBackground(){
        return isAppInBackground;
    }

    @Override
    public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        // Only start and stop events are acted on, and all other events leave the state unchanged.
        if (event == Lifecycle.Event.ON_STOP){
            isAppInBackground = true;
            notifyBackgroundStatusChanged(true);
        } else if (event == Lifecycle.Event.ON_START){
            isAppInBackground = false;
            notifyBackgroundStatusChanged(false);
        }
    }

    public void removeOnBackgroundStatusChangedListener(OnBackgroundStatusChangedListener statusChangedListener){
        // Removes one occurrence; removing a listener that was never registered does nothing.
        listeners.remove(statusChangedListener);
    }
}
