/*
 * Callbacks for the start, end and cancellation of a view animation, each given the animated view.
 */
package app.call;

import android.view.View;

public interface ViewAnimationCallback {

    void onAnimationCancel(View view);

    void onAnimationEnd(View view);

    void onAnimationStart(View view);
}
