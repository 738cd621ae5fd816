package app.call;

import android.os.Handler;
import android.provider.ContactsContract;

/**
 * Runs first on the loader thread: watches the address book and loads the contacts once.
 */
final class LooperStarter implements Runnable
{
	private final ContactsLoader loader;
	private final Handler handler;

	LooperStarter(ContactsLoader loader, Handler handler)
	{
		this.loader = loader;
		this.handler = handler;
	}

	@Override
	public void run()
	{
		ContactsManager m = loader.owner;
		m.observer = new ContactsObserver(m, handler);
		m.resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, m.observer);
		m.loadContacts();
	}
}
