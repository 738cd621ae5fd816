/*
 * Declares the account and registration contract: loading, saving and listing accounts, choosing
 * the default, and registering or unregistering through the listener registry, call controller and
 * SIP configurator. It also reports a state code of 0, 1 or 2 with a status message.
 */
package app.call;

import java.util.ArrayList;

/**
 * Accounts and registration. State: 0 offline, 1 registered, 2 registering.
 */
public interface AccountService
{
	boolean loadAccounts(AppContext appContext);

	boolean isBusy();

	boolean isRegistered();

	void saveAccount(Account account);

	Account getDefaultAccount();

	boolean setDefaultAccount(Account account);

	@SuppressWarnings("rawtypes")
	ArrayList getAccounts();

	long register(ListenerRegistry listeners, CallController controller, SipConfigurator configurator);

	long doRegister(ListenerRegistry listeners, CallController controller, SipConfigurator configurator);

	void unregister(ListenerRegistry listeners);

	void close(ListenerRegistry listeners);

	void setState(int newState, String responseText);

	int getState();

	String getStatusMessage();
}
