/*
 * Returns the paging touch slop, scaled to the screen density.
 */
package app.call;

import android.view.ViewConfiguration;

class ViewConfigFroyoHelper {
    static int getTouchSlop(ViewConfiguration config) {
        return config.getScaledPagingTouchSlop();
    }
}
