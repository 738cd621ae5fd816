/*
 * Clears host.anim and calls host.resetAnim both when an animation starts and when it ends, so
 * neither event leaves an animation stored.
 */
package app.call;

import android.view.View;

final class ResetAnimListener extends ViewAnimationListener {
    private AnimHost host;

    ResetAnimListener(AnimHost host) {

        this.host = host;
    }

    @Override
    public final void onAnimationStart(View view) {
        host.anim = null;
        host.resetAnim();
    }

    @Override
    public final void onAnimationEnd(View view) {
        host.anim = null;
        host.resetAnim();
    }
}
