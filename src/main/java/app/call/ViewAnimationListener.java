package app.call;

import android.view.View;

/**
 * ViewAnimationCallback with empty methods, for listeners that need only some events.
 */
abstract class ViewAnimationListener implements ViewAnimationCallback {
    @Override
    public void onAnimationStart(View view) {
    }

    @Override
    public void onAnimationEnd(View view) {
    }

    @Override
    public void onAnimationCancel(View view) {
    }
}
