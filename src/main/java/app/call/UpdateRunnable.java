package app.call;

/**
 * Runs on the UI thread after the remote video size changed: lays the remote video surface out
 * again.
 */
final class UpdateRunnable implements Runnable {
    private AvCallFragment fragment;

    UpdateRunnable(AvCallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        if (fragment.remoteVideo != null) {
            fragment.remoteVideo.requestLayout();
        }
    }
}
