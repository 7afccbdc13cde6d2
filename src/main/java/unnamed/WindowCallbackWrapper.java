/*
 * Implements Window.Callback by forwarding each call to a wrapped delegate. When the delegate is
 * null, boolean methods return false, methods returning a view or action mode return null, and
 * void methods do nothing. Only dispatchKeyEvent and dispatchTouchEvent are not final, so a
 * subclass can intercept key and touch dispatch while every other callback passes straight
 * through. The class is abstract, so a subclass must be created to use it.
 */
package unnamed;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public abstract class WindowCallbackWrapper implements Window.Callback {
    /**
     * The delegate may be null, and every method checks for that before forwarding.
     */
    public final Window.Callback delegate;

    public WindowCallbackWrapper(final Window.Callback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final boolean dispatchGenericMotionEvent(final MotionEvent motionEvent) {
        // Final, like most methods here, so generic motion events always go straight to the
        // delegate.
        return this.delegate == null ? false : this.delegate.dispatchGenericMotionEvent(motionEvent);
    }

    /**
     * Overridable. A subclass that records keys can call this to keep normal dispatch. With no
     * delegate, it returns false.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        return this.delegate == null ? false : this.delegate.dispatchKeyEvent(keyEvent);
    }

    @Override
    public final boolean dispatchKeyShortcutEvent(final KeyEvent keyEvent) {
        return this.delegate == null ? false : this.delegate.dispatchKeyShortcutEvent(keyEvent);
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent accessibilityEvent) {
        return this.delegate == null ? false : this.delegate.dispatchPopulateAccessibilityEvent(accessibilityEvent);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent motionEvent) {
        return this.delegate == null ? false : this.delegate.dispatchTouchEvent(motionEvent);
    }

    @Override
    public final boolean dispatchTrackballEvent(final MotionEvent motionEvent) {
        return this.delegate == null ? false : this.delegate.dispatchTrackballEvent(motionEvent);
    }

    @Override
    public final void onActionModeFinished(final ActionMode actionMode) {
        if (this.delegate != null) {
            this.delegate.onActionModeFinished(actionMode);
        }
    }

    @Override
    public final void onActionModeStarted(final ActionMode actionMode) {
        if (this.delegate != null) {
            this.delegate.onActionModeStarted(actionMode);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        if (this.delegate != null) {
            this.delegate.onAttachedToWindow();
        }
    }

    @Override
    public final void onContentChanged() {
        if (this.delegate != null) {
            this.delegate.onContentChanged();
        }
    }

    @Override
    public final boolean onCreatePanelMenu(final int n, final Menu menu) {
        return this.delegate == null ? false : this.delegate.onCreatePanelMenu(n, menu);
    }

    @Override
    public final View onCreatePanelView(final int n) {
        // Returns null when there is no delegate.
        return this.delegate == null ? null : this.delegate.onCreatePanelView(n);
    }

    @Override
    public final void onDetachedFromWindow() {
        if (this.delegate != null) {
            this.delegate.onDetachedFromWindow();
        }
    }

    @Override
    public final boolean onMenuItemSelected(final int n, final MenuItem menuItem) {
        return this.delegate == null ? false : this.delegate.onMenuItemSelected(n, menuItem);
    }

    @Override
    public final boolean onMenuOpened(final int n, final Menu menu) {
        return this.delegate == null ? false : this.delegate.onMenuOpened(n, menu);
    }

    @Override
    public final void onPanelClosed(final int n, final Menu menu) {
        if (this.delegate != null) {
            this.delegate.onPanelClosed(n, menu);
        }
    }

    @Override
    public final boolean onPreparePanel(final int n, final View view, final Menu menu) {
        return this.delegate == null ? false : this.delegate.onPreparePanel(n, view, menu);
    }

    @Override
    public final boolean onSearchRequested() {
        return this.delegate == null ? false : this.delegate.onSearchRequested();
    }

    @Override
    public final boolean onSearchRequested(final SearchEvent searchEvent) {
        // Uses && instead of a conditional, with the same result: false when there is no delegate.
        return this.delegate != null && this.delegate.onSearchRequested(searchEvent);
    }

    @Override
    public final void onWindowAttributesChanged(final WindowManager.LayoutParams layoutParams) {
        if (this.delegate != null) {
            this.delegate.onWindowAttributesChanged(layoutParams);
        }
    }

    @Override
    public final void onWindowFocusChanged(final boolean b) {
        if (this.delegate != null) {
            this.delegate.onWindowFocusChanged(b);
        }
    }

    @Override
    public final ActionMode onWindowStartingActionMode(final ActionMode.Callback callback) {
        // Returns null when there is no delegate.
        return this.delegate == null ? null : this.delegate.onWindowStartingActionMode(callback);
    }

    /**
     * Variant that also passes the action-mode type n through to the delegate.
     */
    @Override
    public final ActionMode onWindowStartingActionMode(final ActionMode.Callback callback, final int n) {
        if (this.delegate != null) {
            return this.delegate.onWindowStartingActionMode(callback, n);
        }
        return null;
    }
}
