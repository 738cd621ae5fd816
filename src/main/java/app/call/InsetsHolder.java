package app.call;

import android.graphics.Rect;
import android.view.ViewGroup;

/**
 * A container and the padding computed from the window insets its children leave.
 */
class InsetsHolder {
    final Rect padding = new Rect();
    ViewGroup container;

    InsetsHolder(ViewGroup container) {
        this.container = container;
    }
}
