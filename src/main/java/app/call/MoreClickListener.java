package app.call;

import android.content.Intent;
import android.view.View;

/**
 * Opens the contact detail screen for the history row whose position is the view's tag: the
 * stored contact by "_id", or an unknown number by name and phone with "_id" -1.
 */
final class MoreClickListener implements View.OnClickListener {
	private ListViewHost activity;

	MoreClickListener(ListViewHost activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		CallEntry entry = (CallEntry) activity.listView.getItemAtPosition((Integer) v.getTag());
		Contact contact = activity.contacts.getContactByName(entry.remoteParty);
		Intent intent = new Intent(activity, ContactDetailActivity.class);
		if (contact != null) {
			intent.putExtra("_id", contact.id);
		} else {
			intent.putExtra("name", ContactsManager.ContactFilter.resolveDisplayName(entry.remoteParty, activity.contacts));
			intent.putExtra("phone", entry.remoteParty);
			intent.putExtra("_id", -1);
		}
		activity.startActivity(intent);
	}
}
