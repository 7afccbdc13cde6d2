package com.milalor.mobile.sdk;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import unnamed.MilalorManager;
import unnamed.WindowCallbackWrapper;

/**
 * Records key and touch input for the SDK once it is initialized, then forwards each event to the
 * wrapped callback. Apps that set their own window callback wrap it with this.
 */
public class MilalorWindowCallback extends WindowCallbackWrapper {

    public MilalorWindowCallback(Window.Callback delegate) {
        super(delegate);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        MilalorManager manager = Milalor.milalorManager;
        if (manager.initialized) {
            try {
                manager.dataManager.onKeyEvent(event);
            } catch (Exception e) {
                Milalor.LOG.error("dispatchKeyEvent", e);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        MilalorManager manager = Milalor.milalorManager;
        if (manager.initialized && event != null) {
            try {
                // The first touch after start opens the TOUCH segment: its wall time and uptime.
                if (manager.touchStartUptime == 0) {
                    manager.touchStartTime = System.currentTimeMillis();
                    manager.touchStartUptime = event.getEventTime();
                }
                manager.dataManager.onMotionEvent(event);
            } catch (Exception e) {
                Milalor.LOG.error("dispatchTouchEvent", e);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
