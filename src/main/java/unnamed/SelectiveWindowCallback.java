package unnamed;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.milalor.mobile.sdk.MilalorWindowCallback;

/**
 * {@link android.view.Window.Callback} that hands either key or touch events
 * straight to the wrapped callback, and all other events to its parent.
 */
public final class SelectiveWindowCallback extends MilalorWindowCallback {
    /**
     * 0 sends key events straight through and 1 touch events; any other value sends both to the
     * parent.
     */
    private final int mode;

    /**
     * Instantiates a new selective window callback.
     *
     * @param callback the wrapped callback
     * @param mode     0 passes key events straight through, 1 touch events
     */
    public SelectiveWindowCallback(final Window.Callback callback, final int mode) {
        super(callback);
        this.mode = mode;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Mode 0 skips the parent's own key handling entirely.
        switch (this.mode) {
            case 0: {
                final Window.Callback callback = this.delegate;
                // With no delegate the event is reported as not handled.
                return callback == null ? false : callback.dispatchKeyEvent(event);
            }

            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        switch (this.mode) {
            case 1: {
                final Window.Callback callback = this.delegate;
                return callback == null ? false : callback.dispatchTouchEvent(event);
            }

            default:
                return super.dispatchTouchEvent(event);
        }
    }
}
