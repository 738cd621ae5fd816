package app.call;

/**
 * A view that reports system-window fitting to a listener.
 */
public interface InsetsHost {
    void setOnFitSystemWindowsListener(FitWindowsHost.OnFitSystemWindowsListener listener);
}
