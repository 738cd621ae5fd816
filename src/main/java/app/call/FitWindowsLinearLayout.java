/*
 * A LinearLayout that keeps an on-fit-system-windows listener, while its system-window inset
 * handling passes straight through to LinearLayout.
 */
package app.call;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FitWindowsLinearLayout extends LinearLayout implements InsetsHost {
    private FitWindowsHost.OnFitSystemWindowsListener fitWindowsListener;

    public FitWindowsLinearLayout(Context context) {
        super(context);
    }

    public FitWindowsLinearLayout(Context context,
			AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any listener set before, and null clears it.
     */
    public void setOnFitSystemWindowsListener(
                                              FitWindowsHost.OnFitSystemWindowsListener fitsystemwindowslistener) {
        fitWindowsListener = fitsystemwindowslistener;
    }

    /**
     * Returns the superclass result unchanged, so insets behave as they do in a plain
     * LinearLayout.
     */
    protected boolean fitSystemWindows(Rect insets) {
        return super.fitSystemWindows(insets);
    }

}
