package app.call;

import java.util.ArrayList;

public interface CallHistoryContract
{
	boolean load();

	void append(CallEntry item);

	void saveAll(ItemFilter<CallEntry> filter);

	CallSession findById(long sessionId);

	AccountList<CallEntry> getItemList();

	void prepend(CallEntry item);

	void update(CallEntry item);

	@SuppressWarnings("rawtypes")
	ArrayList getItems();

	default AccountList<CallEntry> observable()
	{
		return getItemList();
	}

	/**
	 * Deletes the matching entries from the database and the list.
	 */
	@SuppressWarnings("unchecked")
	default void delete(Filter filter)
	{
		saveAll(filter);
	}

	default void add(CallEntry item)
	{
		prepend(item);
	}
}
