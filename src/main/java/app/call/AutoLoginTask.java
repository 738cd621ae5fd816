package app.call;

import com.ellazo.ui.PortActivityLogin;

/**
 * Logs a remembered account in once the login screen is up.
 */
public final class AutoLoginTask implements Runnable {
	private PortActivityLogin activity;

	public AutoLoginTask(PortActivityLogin activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.attemptLogin();
	}
}
