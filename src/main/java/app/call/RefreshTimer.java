package app.call;

import java.util.Timer;

/**
 * Timer for the in-call refresh task. A new one is made on each resume and only its task is
 * cancelled, so it runs as a daemon and never keeps the process alive.
 */
final class RefreshTimer extends Timer {

    RefreshTimer() {
        super(true);
    }
}
