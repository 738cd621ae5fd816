package app.call;

import com.ellazo.ui.PortActivityLogin;

/**
 * Registers the default account off the UI thread; the state changes reach the login screen
 * through its AccountManager observer.
 */
public final class LoginTask implements Runnable {
	private PortActivityLogin activity;

	public LoginTask(PortActivityLogin activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.accountManager.register(activity.app.component.listeners, activity.callController,
				activity.prefs);
	}
}
