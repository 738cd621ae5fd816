package app.call;

import android.content.DialogInterface;

import com.ellazo.ui.PortActivityLogin;

/**
 * Cancelling the login progress aborts the login: unregistering sets state 0, which the login
 * screen shows.
 */
public final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	private PortActivityLogin activity;

	public ProgressCancelListener(PortActivityLogin activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.accountManager.unregister(activity.app.component.listeners);
	}
}
