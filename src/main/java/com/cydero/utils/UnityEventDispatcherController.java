/*
 * Creates and keeps the UnityEventDispatchers for Unity, giving each a condition that also
 * requires the app to be in the foreground and the UnitySupport platform flag to be set. A
 * listener on BackgroundStatusController drains all kept dispatchers whenever the app returns to
 * the foreground. Setting the platform flag does not flush queues by itself; queued events leave
 * only through tryDispatchPendingEvents.
 */
package com.cydero.utils;

import android.util.Log;

import com.cydero.unity.UnitySupport;

import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is responsible to collect events that go to Unity but not ready yet.
 */
public class UnityEventDispatcherController {

    private static final UnityEventDispatcherController sharedController = new UnityEventDispatcherController();

    public static UnityEventDispatcherController getSharedController(){
        return sharedController;
    }

    /**
     * List of event dispatchers.
     */
    private final List<UnityEventDispatcher<?>> dispatchers = new CopyOnWriteArrayList<>();

    /**
     * Each instance, not only the shared one, registers its own foreground listener.
     */
    public UnityEventDispatcherController(){
        //try to dispatch pending events whenever app goes foreground
        BackgroundStatusController.getSharedController().addOnBackgroundStatusChangedListener(isAppInBackground -> {
            if (!isAppInBackground){
                tryDispatchPendingEventsInCreatedDispatchers();
            }
        });
    }

    private void tryDispatchPendingEventsInCreatedDispatchers(){
        for(UnityEventDispatcher<?> dispatcher : dispatchers){
            // Each dispatcher is wrapped on its own, so one that fails does not keep the others'
            // queues from draining.
            try {
                dispatcher.tryDispatchPendingEvents();
            } catch (Exception e){
                Log.e("SOLROLOR", "Dispatcher " + dispatcher + " threw an exception during pending event dispatch", e);
            }
        }
    }

    public <T> UnityEventDispatcher<T> createDispatcher(Consumer<T> executor, Supplier<Boolean> dispatchCondition, String logTag){

        // A null condition means the caller adds no requirement of its own; a null executor still
        // makes the dispatcher constructor throw.
        if (dispatchCondition == null){
            dispatchCondition = () -> true;
        }

        if (logTag == null){
            logTag = "UnityEventDispatcher";
        }

        // The reassigned parameter is not effectively final, so the lambda needs this copy.
        // Example: a caller condition of true with the app in the foreground but the platform not
        // yet ready gives false, so dispatch queues the event.
        final Supplier<Boolean> finalDispatchCondition = dispatchCondition;

        //we will create a new dispatch condition by binding the one given and BackgroundStatusController
        UnityEventDispatcher<T> dispatcher = new UnityEventDispatcher<>(executor,

                () -> finalDispatchCondition.get()
                        && !BackgroundStatusController.getSharedController().isAppInBackground() && UnitySupport.getCyderoPlatformReady(),
                logTag);

        dispatchers.add(dispatcher);
        return dispatcher;
    }

    /**
     * A removed dispatcher is no longer drained on foreground, and events already in its queue
     * stay there.
     */
    public <T> void disposeDispatcher(UnityEventDispatcher<T> unityEventDispatcher){
        dispatchers.remove(unityEventDispatcher);
    }
}
