package app.call;

import java.util.ArrayList;

public interface CallHistoryContract
{
	boolean load();

	void append(CallEntry item);

	/**
	 * Deletes the matching entries from the database and the list.
	 */
	void delete(ItemFilter<CallEntry> filter);

	CallSession findById(long sessionId);

	AccountList<CallEntry> getItemList();

	void prepend(CallEntry item);

	void update(CallEntry item);

	@SuppressWarnings("rawtypes")
	ArrayList getItems();
}
