package unnamed;

import android.view.MotionEvent;
import android.view.Window;

/**
 * TouchCallbackWrapper forwards touch events dispatched by the Android
 * framework to a target Window.Callback.
 */
public final class TouchCallbackWrapper extends WindowCallbackWrapper {

    /**
     * Constructs a new TouchCallbackWrapper with the given Window.Callback target.
     *
     * @param target The Window.Callback to which events are forwarded.
     */
    public TouchCallbackWrapper(Window.Callback target) {
        super(target);
    }

    /**
     * Forwards a touch event to the target callback.
     *
     * @param ev The MotionEvent containing touch data
     * @return the target's result, or false if there is no target.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // The field is read once into a local so the null check and the call use the same
        // reference.
        Window.Callback targetCallback = this.delegate;
        return targetCallback != null && targetCallback.dispatchTouchEvent(ev);
    }
}
