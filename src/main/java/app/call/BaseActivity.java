package app.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ellazo.PortApplication;
import com.ellazo.ui.PortActivityLogo;

/**
 * Base of the app's screens: onCreate hands the subclasses the engine's parts from
 * app.component. Without a component (the process came back straight into an inner screen) it
 * starts the service and the splash instead and finishes, so subclasses return early when
 * isFinishing().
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
		if (component == null) {
			startService(new Intent(this, AppContext.class));
			startActivity(new Intent(this, PortActivityLogo.class));
			finish();
			return;
		}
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
