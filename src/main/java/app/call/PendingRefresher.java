/*
 * Runnable that acts on a PortActivityPending's current call state. A connected call finishes the
 * activity and opens MainActivity. An ending call finishes it and opens MainActivity only when the
 * call manager still counts more than one call. Any other state does nothing.
 */
package app.call;

import android.content.Intent;

import com.ellazo.ui.MainActivity;
import com.ellazo.ui.PortActivityPending;

public final class PendingRefresher implements Runnable {
    private PortActivityPending activity;

    public PendingRefresher(PortActivityPending activityPending) {
        this.activity = activityPending;
    }

    @Override
    public final void run() {
        // Only the connected state (6) and the ending states (7, 8) change the screen.
        switch (this.activity.currentCall.state) {
            default:
                return;
            case 6:
                // Finishing and starting the next screen run under a lock on
                // PortActivityPending.class, so they cannot interleave with other code that
                // synchronizes on that class.
                synchronized (PortActivityPending.class) {
                    this.activity.finish();
                    Intent intent = new Intent();
                    intent.setClass(this.activity, MainActivity.class);
                    this.activity.startActivity(intent);
                }
                return;
            case 7:
            case 8:
                this.activity.finish();
                if (this.activity.callManager.getCallCount() > 1) {
                    this.activity.startActivity(new Intent(this.activity, MainActivity.class));
                    return;
                }
                return;
        }
    }
}
