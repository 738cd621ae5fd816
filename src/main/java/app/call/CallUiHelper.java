package app.call;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ellazo.ui.MainActivity;


/**
 * Runs the call screen's line and conference actions on the main thread, then rebuilds the call
 * fragment: 686144 switches to the call whose (int) session id is arg1, 686145 makes a conference of
 * all calls, 686146 ends the conference.
 */
public final class CallUiHelper extends Handler {
    private MainActivity activity;

    public CallUiHelper(MainActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        CallManager callManager = activity.callManager;
        CallController controller = activity.callController;
        switch (msg.what) {
            case 686144:
                // arg1 holds only the low 32 bits of the session id, so compare the same way
                for (CallSession2 call : callManager.getCalls().items) {
                    if ((int) call.sessionId == msg.arg1) {
                        MainActivity.applyCall(activity, call);
                        break;
                    }
                }
                MainActivity.showHome(activity);
                break;
            case 686145:
                if (controller.sdk.createConference() == 0) {
                    controller.conference = true;
                    callManager.syncConference();
                }
                MainActivity.showHome(activity);
                break;
            case 686146:
                controller.sdk.destroyConference();
                controller.conference = false;
                controller.conferenceHeld = false;
                // outside the conference only the shown call stays active; the others are held
                CallSession2 current = callManager.getCallInProgress();
                if (current == null) {
                    current = callManager.getLiveCall();
                }
                if (current != null) {
                    MainActivity.applyCall(activity, current);
                }
                MainActivity.showHome(activity);
                break;
        }
    }
}
