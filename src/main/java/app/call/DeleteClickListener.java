package app.call;

import android.content.DialogInterface;

/**
 * Deletes one history entry from the table and the list; the list change refreshes the
 * history adapter.
 */
final class DeleteClickListener implements DialogInterface.OnClickListener {
	private ListViewHost activity;
	private CallEntry entry;

	DeleteClickListener(ListViewHost activity, CallEntry entry) {
		this.activity = activity;
		this.entry = entry;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.history.delete(e -> e == entry);
	}
}
