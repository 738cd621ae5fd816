/*
 * Holds the call entry list that the history provider reads and edits.
 */
package app.call;

import java.util.ArrayList;

public final class CallLogStore
{
	// fields
	private ArrayList cachedItems;
	final AccountList<CallEntry> items;
	
	public CallLogStore()
	{
		items = new AccountList<CallEntry>(true);
		cachedItems = items.items;
	}
}
