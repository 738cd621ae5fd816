/*
 * Passes window insets to a view and to the children of holder.container, and records in
 * holder.padding the insets that none of them used. The view's own insets go through AnimBuilder
 * first. Unless they are consumed, each child receives them, and every side is cut to the smallest
 * value any child returned. That reduced set is what the listener passes on.
 */
package app.call;

import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

final class WindowInsetsPadder implements View.OnApplyWindowInsetsListener {
    final InsetsHolder holder;

    WindowInsetsPadder(InsetsHolder holder) {
        this.holder = holder;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        SystemInsetsImpl wrappedWindowInsets = new SystemInsetsImpl(windowInsets);
        SystemInsets appliedWindowInsets = AnimBuilder.applyWindowInsets(view, wrappedWindowInsets);
        if (!appliedWindowInsets.isConsumed()) {
            Rect frame = holder.padding;
            frame.left = appliedWindowInsets.left();
            frame.top = appliedWindowInsets.top();
            frame.right = appliedWindowInsets.right();
            frame.bottom = appliedWindowInsets.bottom();
            int childCount = holder.container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                SystemInsets appliedInsets = AnimBuilder.applyChildWindowInsets(holder.container.getChildAt(i), appliedWindowInsets);
                // Example: a top inset of 80, with children returning 80 and 0, leaves top at 0;
                // with no children, the frame keeps the view's applied insets.
                frame.left = Math.min(appliedInsets.left(), frame.left);
                frame.top = Math.min(appliedInsets.top(), frame.top);
                frame.right = Math.min(appliedInsets.right(), frame.right);
                frame.bottom = Math.min(appliedInsets.bottom(), frame.bottom);
            }
            appliedWindowInsets = appliedWindowInsets.replaceSystemWindowInsets(frame.left, frame.top, frame.right, frame.bottom);
        }
        return ((SystemInsetsImpl) appliedWindowInsets).toWindowInsets();
    }
}
