/*
 * Wraps a view's ViewPropertyAnimator so callers can chain a vertical target and a duration; each
 * call configures the animator at once. The static helpers turn a SystemInsets into platform
 * WindowInsets, pass them to the view itself or dispatch them to a child, and wrap the result.
 */
package app.call;

import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Builds a vertical slide on a view's animator, and hands window insets to views.
 */
final class AnimBuilder {
    private final ViewPropertyAnimator animator;

    private AnimBuilder(View view) {
        animator = view.animate();
    }

    static AnimBuilder of(View view) {
        return new AnimBuilder(view);
    }

    AnimBuilder to(float translationY) {
        animator.translationY(translationY);
        return this;
    }

    AnimBuilder duration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    /**
     * The cast throws ClassCastException for any SystemInsets that is not a SystemInsetsImpl.
     */
    static SystemInsets applyWindowInsets(View view, SystemInsets insets) {
        return new SystemInsetsImpl(view.onApplyWindowInsets(((SystemInsetsImpl) insets).toWindowInsets()));
    }

    static SystemInsets applyChildWindowInsets(View child, SystemInsets insets) {
        return new SystemInsetsImpl(child.dispatchApplyWindowInsets(((SystemInsetsImpl) insets).toWindowInsets()));
    }
}
