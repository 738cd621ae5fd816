package app.call;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.ellazo.PortApplication;

/**
 * Base of the app's screens: onCreate hands the subclasses the engine's parts from
 * app.component.
 */
public abstract class BaseActivity extends Activity {
	protected PortApplication app;
	protected AccountManager accountManager;
	protected CallManager callManager;
	protected CallController callController;
	protected CallHistoryProvider history;
	protected ContactsManager contacts;
	protected SipConfigurator prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (PortApplication) getApplication();
		SipEngine component = app.component;
		accountManager = component.accountManager;
		callManager = component.callManager;
		callController = component.callController;
		history = component.history;
		contacts = component.contacts;
		prefs = component.sipConfig;
	}

	/**
	 * Rejects an empty number, state 0 and state 2 with a toast; every other state is accepted.
	 */
	boolean checkCanCall(String number) {
		if (number == null || "".equals(number)) {
			Toast.makeText(this, "please input number first", Toast.LENGTH_SHORT).show();
			return false;
		}
		switch (accountManager.getState()) {
		case 0:
			Toast.makeText(this, "please login at first", Toast.LENGTH_SHORT).show();
			return false;
		case 2:
			Toast.makeText(this, "is on logining, please wait a moment", Toast.LENGTH_SHORT).show();
			return false;
		default:
			return true;
		}
	}
}
