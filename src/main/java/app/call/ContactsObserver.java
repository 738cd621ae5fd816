package app.call;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Reloads the contacts whenever the address book changes.
 */
final class ContactsObserver extends ContentObserver
{
	private final ContactsManager owner;

	ContactsObserver(ContactsManager owner, Handler handler)
	{
		super(handler);
		this.owner = owner;
	}

	@Override
	public void onChange(boolean selfChange)
	{
		owner.loadContacts();
	}
}
