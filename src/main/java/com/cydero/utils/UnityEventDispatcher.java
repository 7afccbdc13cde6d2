/*
 * Holds events of one type until a supplied condition allows them to be handed to a consumer.
 * dispatch delivers an event at once when the condition holds and queues it otherwise.
 * tryDispatchPendingEvents later drains the queue in arrival order once the condition is true.
 */
package com.cydero.utils;

import android.util.Log;

import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class is responsible to dispatch collected events after Cydero Platform gets ready
 * @param <T> The event class
 */
public class UnityEventDispatcher<T> {
    private final String logTag;
    private final Consumer<T> executor;
    private final Supplier<Boolean> dispatchCondition;
    private final ConcurrentLinkedQueue<T> eventQueue = new ConcurrentLinkedQueue<>();

    public UnityEventDispatcher(Consumer<T> executor, Supplier<Boolean> dispatchCondition, String logTag){
        Objects.requireNonNull(executor, "executor cannot be null");
        this.executor = executor;

        Objects.requireNonNull(dispatchCondition, "dispatchCondition cannot be null");
        this.dispatchCondition = dispatchCondition;

        Objects.requireNonNull(logTag, "logTag cannot be null");
        this.logTag = logTag;
    }

    public boolean canBeDispatched(){
        // Evaluated fresh on every call; a null Boolean result would throw when unboxed.
        return dispatchCondition.get();
    }

    public void dispatch(T event){
        // Does not flush the queue first, so a direct delivery can overtake events still queued;
        // exceptions from the consumer reach the caller here.
        if (canBeDispatched()){
            executor.accept(event);
        } else {
            eventQueue.add(event);
        }
    }

    /**
     * synchronized so concurrent drains do not interleave. The condition is checked once, then
     * polling continues until the queue is empty, including events added during the drain.
     */
    public synchronized void tryDispatchPendingEvents(){
        if (canBeDispatched()){
            T event;
            while ((event = eventQueue.poll()) != null){
                try {
                    executor.accept(event);
                }catch (Exception e){
                    Log.e(logTag, "Error dispatching event: " + e.getMessage(), e);
                }
            }
        }
    }
}
