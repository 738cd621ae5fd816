package app.call;

import android.content.Intent;

import com.ellazo.PortApplication;
import com.ellazo.ui.PortActivityLogin;
import com.ellazo.ui.PortActivityLogo;
import com.ellazo.ui.PortTabActivity;

/**
 * Ends the splash: opens the tabs when the service is up and registered, the login screen
 * otherwise, then finishes the splash.
 */
public final class SplashTimer implements Runnable {
	private PortActivityLogo logo;

	public SplashTimer(PortActivityLogo logo) {
		this.logo = logo;
	}

	@Override
	public final void run() {
		if (logo.isFinishing()) {
			return;
		}
		SipEngine component = ((PortApplication) logo.getApplication()).component;
		Intent intent = new Intent();
		if (component != null && component.accountManager.getState() == 1) {
			intent.setClass(logo, PortTabActivity.class);
		} else {
			intent.setClass(logo, PortActivityLogin.class);
		}
		logo.startActivity(intent);
		logo.finish();
	}
}
