package app.call;

import android.content.Intent;

import com.ellazo.ui.MainActivity;
import com.ellazo.ui.PortActivityPending;
import com.ellazo.ui.PortActivityPending$1;

public final class PendingRefresher implements Runnable {
    private PortActivityPending activity;

    public PendingRefresher(PortActivityPending activityPending) {
        this.activity = activityPending;
    }

    @Override
    public final void run() {
        // state is 1-based, hence the -1 index; a state of 0 or past the map length throws
        // ArrayIndexOutOfBoundsException. Mapped values 1 to 4 do nothing.
        switch (PortActivityPending$1.callStateSwitchMap[this.activity.currentCall.state - 1]) {
            case 1:
            case 2:
            case 3:
            case 4:
            default:
                return;
            case 5:
                // Held on the class object, so this finish-and-restart serializes with any other
                // code locking PortActivityPending.class.
                synchronized (PortActivityPending.class) {
                    ((PortActivityPending) this.activity.portActivity).finish();
                    Intent intent = new Intent();
                    intent.setClass(this.activity, MainActivity.class);
                    this.activity.startActivity(intent);
                }
                return;
            case 6:
            case 7:
                ((PortActivityPending) this.activity.portActivity).finish();
                // MainActivity is started only with more than one call; otherwise finishing is all
                // that happens.
                if (this.activity.callManager.getCallCount() > 1) {
                    this.activity.startActivity(new Intent(this.activity.portActivity, MainActivity.class));
                    return;
                }
                return;
        }
    }
}
