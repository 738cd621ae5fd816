/*
 * Adapts the platform WindowInsets to SystemInsets: each getter reads the wrapped object's
 * system-window insets, and a replacement wraps the result in a new adapter.
 */
package app.call;

import android.view.WindowInsets;

/**
 * SystemInsets over the platform WindowInsets.
 */
final class SystemInsetsImpl implements SystemInsets {
    private final WindowInsets insets;

    SystemInsetsImpl(WindowInsets insets) {
        this.insets = insets;
    }

    WindowInsets toWindowInsets() {
        return insets;
    }

    @Override
    public boolean isConsumed() {
        return insets.isConsumed();
    }

    @Override
    public int left() {
        return insets.getSystemWindowInsetLeft();
    }

    @Override
    public int top() {
        return insets.getSystemWindowInsetTop();
    }

    @Override
    public int right() {
        return insets.getSystemWindowInsetRight();
    }

    @Override
    public int bottom() {
        return insets.getSystemWindowInsetBottom();
    }

    @Override
    public SystemInsets replaceSystemWindowInsets(int left, int top, int right, int bottom) {
        // The platform returns a new WindowInsets rather than changing this one, so this adapter
        // keeps its old values.
        return new SystemInsetsImpl(insets.replaceSystemWindowInsets(left, top, right, bottom));
    }
}
