package app.call;

import android.view.View;

/**
 * A view that slides up and down, with its running animation.
 */
class AnimHost {
    View view;
    long duration;
    AnimBuilder anim;

    AnimHost(View view, long duration) {
        this.view = view;
        this.duration = duration;
    }

    void cancelAnimations() {
        view.animate().cancel();
    }

    /**
     * Called when an animation starts or ends; the host keeps no other animation state.
     */
    void resetAnim() {
    }
}
