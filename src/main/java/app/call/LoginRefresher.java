package app.call;

import com.ellazo.ui.PortActivityLogin;

/**
 * Applies a login state change on the UI thread.
 */
public final class LoginRefresher implements Runnable {
	private PortActivityLogin activity;

	public LoginRefresher(PortActivityLogin activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.handleLoginState();
	}
}
