package app.call;

/**
 * Posted to the remote video surface on resume, so it runs once the surface is laid out: binds the
 * surface to the video session.
 */
final class InitVideoTask implements Runnable {
    private AvCallFragment fragment;

    InitVideoTask(AvCallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        CallSession2 call = fragment.callSession;
        if (call != null && call.videoEnabled && call.sessionId != -1L) {
            fragment.sdk.setRemoteVideoWindow(call.sessionId, fragment.remoteVideo);
        }
    }
}
