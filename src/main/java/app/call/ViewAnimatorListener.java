/*
 * Adapts the platform Animator listener to ViewAnimationCallback, passing the view it was built
 * for instead of the Animator. Repeats are not forwarded, because onAnimationRepeat keeps the
 * adapter's empty default.
 */
package app.call;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class ViewAnimatorListener extends AnimatorListenerAdapter {
    /**
     * Both fields are fixed at construction, so one instance always reports to the same callback
     * about the same view.
     */
    final ViewAnimationCallback listener;
    final View view;

    ViewAnimatorListener(ViewAnimationCallback listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override // android.animation.AnimatorListenerAdapter
    public final void onAnimationCancel(Animator animator) {
        this.listener.onAnimationCancel(this.view);
    }

    @Override // android.animation.AnimatorListenerAdapter
    public final void onAnimationEnd(Animator animator) {
        this.listener.onAnimationEnd(this.view);
    }

    @Override // android.animation.AnimatorListenerAdapter
    public final void onAnimationStart(Animator animator) {
        this.listener.onAnimationStart(this.view);
    }
}
