/*
 * Attaches a ViewAnimationCallback to a view's property animator through a ViewAnimatorListener,
 * or clears the listener when given null. Each call replaces any listener set before.
 */
package app.call;

import android.view.View;

class ViewAnimationHelper {
    public static void setAnimationListener(View view, ViewAnimationCallback listener) {
        if (listener != null) {
            view.animate().setListener(new ViewAnimatorListener(listener, view));
        } else {
            view.animate().setListener(null);
        }
    }
}
