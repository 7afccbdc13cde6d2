package unnamed;

import android.view.Window;

/**
 * Passes cb unchanged to WindowCallbackBase and adds no behaviour of its own.
 */
public final class WindowCallbackProxy extends WindowCallbackBase {

    public WindowCallbackProxy(Window.Callback cb) {
        super(cb);
    }
}
