package unnamed;

import android.view.Window;

/**
 * {@link android.view.Window.Callback} wrapper that adds no behaviour of its own.
 */
public final class PassthroughWindowCallback extends WindowCallbackWrapper {
    /**
     * @param callback the wrapped callback
     */
    public PassthroughWindowCallback(final Window.Callback callback) {
        // Overrides nothing, so every callback is handled by WindowCallbackWrapper.
        super(callback);
    }
}
