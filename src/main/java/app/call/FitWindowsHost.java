/*
 * Holds the callback type through which InsetsHost views report fitted window insets.
 */
package app.call;

import android.graphics.Rect;

public interface FitWindowsHost {
    interface OnFitSystemWindowsListener {
        void onFitSystemWindows(Rect insets);
    }
}
