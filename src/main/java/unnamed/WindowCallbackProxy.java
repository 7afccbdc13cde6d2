package unnamed;

import android.view.Window;

/**
 * Passes cb unchanged to WindowCallbackWrapper and adds no behaviour of its own.
 */
public final class WindowCallbackProxy extends WindowCallbackWrapper {

    public WindowCallbackProxy(Window.Callback cb) {
        super(cb);
    }
}
