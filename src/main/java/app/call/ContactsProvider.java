/*
 * Contract of a contacts source: start and stop it with an AppContext, report finished loads to a
 * DataLoadCallback, and look up, filter and keep favorite ContactRecords.
 */
package app.call;

import java.util.ArrayList;

public interface ContactsProvider
{
	void setListener(DataLoadCallback listener);

	boolean start(AppContext ctx);

	boolean stop();

	boolean refresh();

	boolean isLoading();

	AccountList<Contact> getContacts();

	/** Finds a contact by number, SIP address or name. */
	Contact getContactByName(String name);

	Contact getContactById(int id);

	/**
	 * The list is raw; ContactSearchModel casts each element to Contact.
	 */
	ArrayList filterContacts(String text);

	boolean addFavorite(ContactRecord item);

	void removeFavorite(ContactRecord item);

	ArrayList<ContactRecord> getFavorites();
}
