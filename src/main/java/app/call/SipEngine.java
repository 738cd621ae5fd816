package app.call;

import android.app.Application;

import com.portsip.PortSipSdk;

/**
 * Every part of the phone, each built once around one SDK.
 */
public class SipEngine {
	public final PortSipSdk sdk;
	public final AccountManager accountManager;
	public final CallManager callManager;
	public final CallController callController;
	public final SipConfigurator sipConfig;
	public final CallHistoryProvider history;
	public final ContactsManager contacts;
	public final ListenerRegistry listeners;
	public final UrlFetcher smsSender;
	private final SdkEventHandler events;

	public SipEngine(Application app) {
		sdk = new PortSipSdk();
		accountManager = new AccountManager(sdk);
		sipConfig = new SipConfigurator(sdk);
		callController = new CallController(sdk);
		history = new CallHistoryProvider();
		callManager = new CallManager(history);
		contacts = new ContactsManager();
		listeners = new ListenerRegistry();
		smsSender = new UrlFetcher();
		events = new SdkEventHandler(this, app);
	}

	/**
	 * Starts the SDK with the event handler set and, on success (0), applies the stored settings.
	 *
	 * @return the SDK's code: 0 or a negative error
	 */
	public int initialize(int transport, boolean enableLog) {
		sdk.setSipEventListener(events);
		int result = sdk.initialize(transport, enableLog);
		if (result == 0) {
			sipConfig.applySdkSettings();
		}
		return result;
	}
}
