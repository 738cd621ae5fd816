package app.call;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that stores a fit-system-windows listener; inset fitting itself is left to the
 * default LinearLayout behaviour.
 */
public class FitWindowsLinearLayout extends LinearLayout implements InsetsHost {
    private FitWindowsHost.OnFitSystemWindowsListener fitWindowsListener;

    public FitWindowsLinearLayout(Context paramContext) {
        super(paramContext);
    }

    public FitWindowsLinearLayout(Context paramContext,
			AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    /**
     * Keeps only the latest listener; passing null clears it.
     */
    public void setOnFitSystemWindowsListener(
                                              FitWindowsHost.OnFitSystemWindowsListener fitsystemwindowslistener) {
        fitWindowsListener = fitsystemwindowslistener;
    }

    protected boolean fitSystemWindows(Rect paramRect) {
        return super.fitSystemWindows(paramRect);
    }

}
