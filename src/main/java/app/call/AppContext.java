package app.call;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.SurfaceView;

import com.ellazo.PortApplication;

/**
 * The service that owns the engine: it builds and starts every part, registers an auto-started
 * remembered account, and follows the network. Its context serves the databases, settings and
 * receivers of those parts.
 */
public class AppContext extends Service implements ListenerRegistry.ConnectivityListener {
	private SipEngine component;
	/** Set when a lost network dropped the registration, so its return registers again. */
	private boolean reconnect;

	@Override
	public void onCreate() {
		super.onCreate();
		PortApplication app = (PortApplication) getApplication();
		component = new SipEngine(app);
		component.sipConfig.attachContext(this);
		component.history.start(this);
		component.history.load();
		component.callManager.prepareCalls(this);
		component.contacts.start(this);
		component.accountManager.loadAccounts(this);
		component.listeners.start(this);
		component.listeners.listener = this;
		component.smsSender.accepts(this);
		// The call screen reads these unguarded: previewSurface shows the remote video,
		// overlaySurface the local one.
		if (app.previewSurface == null) {
			app.previewSurface = new SurfaceView(app);
		}
		if (app.overlaySurface == null) {
			app.overlaySurface = new SurfaceView(app);
		}
		app.component = component;
		app.initialized = true;
	}

	/**
	 * A boot start ("autostarted") logs in the default account when it is valid and remembered,
	 * as the login screen does.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getBooleanExtra("autostarted", false)
				&& component.accountManager.getState() == 0) {
			Account account = component.accountManager.getDefaultAccount();
			if (isRemembered(account)) {
				component.initialize(account.transport, account.enableLog == 1);
				registerInBackground();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		component.accountManager.close(component.listeners);
		component.listeners.stop();
		component.contacts.stop();
		component.history.stop();
		component.sipConfig.detachContext();
		component.sdk.uninitialize();
		PortApplication app = (PortApplication) getApplication();
		app.initialized = false;
		app.component = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * No network drops the registration (state 0 with a message); the network coming back
	 * registers a valid remembered default account again.
	 */
	@Override
	public void onConnectivityChanged(boolean wifiConnected, boolean mobileConnected) {
		AccountManager accountManager = component.accountManager;
		if (!wifiConnected && !mobileConnected) {
			if (accountManager.getState() != 0) {
				reconnect = true;
				accountManager.unregister(component.listeners);
			}
			accountManager.setState(0, "Network unavailable");
		} else if (reconnect && accountManager.getState() == 0
				&& isRemembered(accountManager.getDefaultAccount())) {
			reconnect = false;
			registerInBackground();
		}
	}

	private static boolean isRemembered(Account account) {
		return account != null && account.isValid() && account.rememberMe == 1;
	}

	/** Registration talks to the server, so it runs off the main thread like the login's. */
	private void registerInBackground() {
		new Thread(() -> component.accountManager.register(component.listeners, component.callController,
				component.sipConfig)).start();
	}
}
