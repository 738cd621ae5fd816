package call;

import android.app.Activity;

import app.call.SipEngine;

/**
 * The application as the screens see it: the open activities, the engine and the pending call
 * screen.
 */
public interface ActivityHost {
	void addActivity(Activity activity);

	void removeActivity(Activity activity);

	SipEngine getComponent();

	/** Opens the pending call screen for the call with this CallSession2.callId. */
	void sendPendingIntent(String callId);
}
