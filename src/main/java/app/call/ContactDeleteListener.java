/*
 * Dialog button handler that dismisses the dialog, removes the contact from favorites, drops it
 * from the search model's records and refreshes the adapter.
 */
package app.call;

import android.content.DialogInterface;

final class ContactDeleteListener implements
		android.content.DialogInterface.OnClickListener {
	private ContactRecord contact;
	private ContactSearchModel owner;

	ContactDeleteListener(ContactSearchModel owner, ContactRecord contact) {
		this.owner = owner;
		this.contact = contact;
	}

	public final void onClick(DialogInterface dialoginterface, int i) {
		dialoginterface.dismiss();
		owner.contacts.removeFavorite(contact);
		owner.records.remove(contact);
		owner.adapter.notifyDataSetChanged();
	}
}
