/*
 * Packs deferred work into a Runnable whose type code picks the action. Types 0 to 8 call one of
 * nine static ActivityHandler methods with the stored flag. Type 9 switches frame-metrics tracking
 * on or off for a FrameMetricsState. All listeners on one window share a single
 * FrameMetricsAggregator, kept on the decor view under a fixed tag key, so the window has only one
 * platform registration however many listeners join. The state's trackingStartNanos is also the
 * on/off marker: zero means not tracking, and any other value is the start time.
 */
package com.adjust.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.Window;

import collections.CollectionUtils;
import framemetrics.FrameMetricsAggregator;
import framemetrics.FrameMetricsListener;
import framemetrics.FrameMetricsState;

import java.util.ArrayList;

public final class ActivityRunnable implements Runnable {
    public final int type;
    public final Object target;
    public final boolean enable;

    public ActivityRunnable(ActivityHandler activityHandler, boolean enable, int type) {
        this.type = type;
        this.target = activityHandler;
        this.enable = enable;
    }

    /**
     * Always sets type 9. The target then holds a FrameMetricsState rather than an
     * ActivityHandler.
     */
    public ActivityRunnable(boolean enable, FrameMetricsState frameMetricsState){
        this.type = 9;
        this.enable = enable;
        this.target = frameMetricsState;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                ActivityHandler.k(this.enable, (ActivityHandler) this.target);
                break;
            case 1:
                ActivityHandler.l(this.enable, (ActivityHandler) this.target);
                break;
            case 2:
                ActivityHandler.n(this.enable, (ActivityHandler) this.target);
                break;
            case 3:
                ActivityHandler.p(this.enable, (ActivityHandler) this.target);
                break;
            case 4:
                ActivityHandler.c(this.enable, (ActivityHandler) this.target);
                break;
            case 5:
                ActivityHandler.T(this.enable, (ActivityHandler) this.target);
                break;
            case 6:
                ActivityHandler.R(this.enable, (ActivityHandler) this.target);
                break;
            case 7:
                ActivityHandler.Z(this.enable, (ActivityHandler) this.target);
                break;
            case 8:
                ActivityHandler.e(this.enable, (ActivityHandler) this.target);
                break;
            // Every type other than 0 to 8 lands here, so the target must be a FrameMetricsState
            // or the cast throws.
            default:
                // Attaches or detaches the frame metrics listener on the window's decor view
                boolean enable = this.enable;
                FrameMetricsState frameMetricsState = (FrameMetricsState) this.target;
                if (enable) {
                    // Enabling is skipped while trackingStartNanos is nonzero, so a repeated
                    // enable never adds the same listener twice.
                    if (frameMetricsState.trackingStartNanos == 0) {
                        Window window = frameMetricsState.window;
                        FrameMetricsListener frameMetricsListener = frameMetricsState.frameMetricsListener;
                        // The getClass calls throw NullPointerException early if the window or
                        // listener is null, before any registration is attempted.
                        window.getClass();
                        frameMetricsListener.getClass();
                        FrameMetricsAggregator frameMetricsAggregator = (FrameMetricsAggregator) window.getDecorView().getTag(2131230886);
                        // For the first listener on this window, create the aggregator, tag the
                        // decor view with it and register it with the window once. Later listeners
                        // only join its list.
                        if (frameMetricsAggregator == null) {
                            ArrayList listeners = CollectionUtils.arrayListOf(new Window.OnFrameMetricsAvailableListener[]{frameMetricsListener});
                            frameMetricsAggregator = new FrameMetricsAggregator(listeners);
                            // The background handler is static and created lazily. All windows
                            // therefore share one HandlerThread for frame-metrics callbacks.
                            if (FrameMetricsAggregator.backgroundHandler == null) {
                                HandlerThread handlerThread = new HandlerThread("FrameMetricsAggregator");
                                handlerThread.start();
                                FrameMetricsAggregator.backgroundHandler = new Handler(handlerThread.getLooper());
                            }
                            window.getDecorView().setTag(2131230886, frameMetricsAggregator);
                            window.addOnFrameMetricsAvailableListener(frameMetricsAggregator, FrameMetricsAggregator.backgroundHandler);
                        } else {
                            // The listener list is changed only while holding the aggregator's
                            // lock, both here and in the disable path.
                            synchronized (frameMetricsAggregator) {
                                frameMetricsAggregator.listeners.add(frameMetricsListener);
                            }
                        }
                        // Recording a nonzero start time marks tracking as on for the check above.
                        frameMetricsState.trackingStartNanos = System.nanoTime();
                        break;
                    }
                    return;
                }
                // Disabling has no guard on trackingStartNanos. It always runs the removal attempt
                // and resets the marker to zero.
                Window window2 = frameMetricsState.window;
                FrameMetricsListener frameMetricsListener2 = frameMetricsState.frameMetricsListener;
                window2.getClass();
                frameMetricsListener2.getClass();
                FrameMetricsAggregator frameMetricsAggregator2 = (FrameMetricsAggregator) window2.getDecorView().getTag(2131230886);
                if (frameMetricsAggregator2 != null) {
                    synchronized (frameMetricsAggregator2) {
                        frameMetricsAggregator2.listeners.remove(frameMetricsListener2);
                    }
                    // Only removing the last listener unregisters the aggregator and clears the
                    // tag, so the next enable builds a fresh aggregator.
                    if (frameMetricsAggregator2.listeners.isEmpty()) {
                        window2.removeOnFrameMetricsAvailableListener(frameMetricsAggregator2);
                        window2.getDecorView().setTag(2131230886, null);
                    }
                }
                frameMetricsState.trackingStartNanos = 0;
                break;
        }
    }
}
