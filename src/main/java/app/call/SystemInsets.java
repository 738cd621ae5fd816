package app.call;

/**
 * The system-window insets of a window, as the inset helpers read them.
 */
interface SystemInsets {
    boolean isConsumed();

    int left();

    int top();

    int right();

    int bottom();

    SystemInsets replaceSystemWindowInsets(int left, int top, int right, int bottom);
}
