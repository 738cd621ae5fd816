/*
 * Keeps a call history list in memory and mirrors it in a database table named history. start
 * creates the in-memory store and the data access object, and must run before load, prepend,
 * update or delete use them. load reads every row newest first, turns each into a CallSession or
 * CallInfo according to its stored media type, and hands the result to the list; if the table is
 * missing, it creates the table instead. prepend and update write one entry's fields through a
 * DatabaseSession that is opened and closed within the call. delete removes matching entries from
 * both the table and the list.
 */
package app.call;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import app.call.CallEntry.CallState;

public class CallHistoryProvider extends BaseService implements CallHistoryContract
{
	// fields
	private static final String TAG;
	/**
	 * In-memory list of entries: load fills it, and prepend, append and delete edit it in place.
	 */
	private CallLogStore store;
	/**
	 * Supplies the context that opens each DatabaseSession, and deletes rows for delete.
	 */
	private HistoryDao source;
	private boolean loading;
	
	// static constructor
	static
	{
		// Log tag is the fully qualified class name.
		TAG = CallHistoryProvider.class.getCanonicalName();
	}
	
	/**
	 * Creates the store and the data access object and always returns true.
	 */
	@Override
	public final boolean start(AppContext appContext)
	{
		// debug
		Log.d(TAG, "Starting...");
		
		// initialize fields
		this.store = new CallLogStore();
		this.source = new HistoryDao(appContext);
		
		// use this class's class loader as the thread's context class loader
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		
		// done
		return true;
	}
	
	/**
	 * Only logs; the store and database are left as they are, and it always returns true.
	 */
	@Override
	public final boolean stop()
	{
		// debug
		Log.d(TAG, "Stopping");
		
		// done
		return true;
	}
	
	// overrides
	@Override
	public final boolean load()
	{
		// declared here so that a failed read closes them too
		DatabaseSession readSession = null;
		Cursor cursor = null;
		try
		{
			// set flag
			loading = true;
			
			// query all items
			ArrayList<CallEntry> oItems;
			// Column values of the current row, overwritten on each cursor step.
			int dwId;
			int mMediaType;
			
			String mStarTime;
			String mEndTime;
			String RemoteParty;
			String Displayname;
			String LocalParty;
			int Seen;
			int mStatus;
			String content;
			String strInCallTime;
			String countrycode;
			
			CallEntry item;
			
			CallSession message;
			
			oItems = new ArrayList<CallEntry>();
			// This first session only checks whether the table exists and is closed before the
			// read or create session opens.
			DatabaseSession dbSession = new DatabaseSession();
			dbSession.open(source.context);
			boolean exists = dbSession.tableExists("history");
			dbSession.database.close();
			dbSession.helper.close();
			if(exists)
			{
				readSession = new DatabaseSession();
				readSession.open(source.context);
				// Reads every row, ordered by id descending, so the newest entries come first in
				// the list.
				cursor = readSession.database.query("history", new String[] { "id", "MediaType", "StartTime", "EndTime", "InCallTime", "RemoteParty", "LocalParty", "Displayname", "Seen", "mStatus", "content", "countrycode", }, null, null, null, null, "id" + " desc");
				while(cursor.moveToNext())
				{
					// Reset so that a mapped type with no matching case leaves item null and the
					// row is skipped.
					item = null;
					dwId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					mMediaType = cursor.getInt(cursor.getColumnIndexOrThrow("MediaType"));
					mStarTime = cursor.getString(cursor.getColumnIndexOrThrow("StartTime"));
					mEndTime = cursor.getString(cursor.getColumnIndexOrThrow("EndTime"));
					RemoteParty = cursor.getString(cursor.getColumnIndexOrThrow("RemoteParty"));
					LocalParty = cursor.getString(cursor.getColumnIndexOrThrow("LocalParty"));
					Displayname = cursor.getString(cursor.getColumnIndexOrThrow("Displayname"));
					
					Seen = cursor.getInt(cursor.getColumnIndexOrThrow("Seen"));
					mStatus = cursor.getInt(cursor.getColumnIndexOrThrow("mStatus"));
					content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
					strInCallTime = cursor.getString(cursor.getColumnIndexOrThrow("InCallTime"));
					countrycode = cursor.getString(cursor.getColumnIndexOrThrow("countrycode"));
					// The stored value goes through the mode table, and the mapped value minus one
					// indexes mediaTypeMap. An out-of-range value throws, and load closes the cursor
					// and returns false.
					mMediaType = CallModeMapper.map(mMediaType);
					// pick the kind of entry for the stored media type
					switch(HistoryDao.mediaTypeMap[mMediaType - 1])
					{
						// A type mapping to 1 gets a CallSession whose remote URI comes from
						// content and whose label comes from countrycode; case 2 is the same
						// without the label.
						case 1:
							message = new CallSession(mMediaType, RemoteParty, Displayname, CallState.fromValue(mStatus));
							item = message;
							item.localParty = LocalParty;
							message.remoteUri = content;
							message.label = countrycode;
							break;
						case 2:
							message = new CallSession(mMediaType, RemoteParty, Displayname, CallState.fromValue(mStatus));
							item = message;
							item.localParty = LocalParty;
							message.remoteUri = content;
							break;
						case 3:
						case 4:
						{
							// Types 3 and 4 build a CallInfo with true as the first argument, type
							// 5 with false; neither reads content or countrycode.
							item = new CallInfo(true, RemoteParty, Displayname);
							CallState state = CallState.fromValue(mStatus);
							// setState runs only when the stored state differs from the new
							// entry's default.
							if(state != item.state)
							{
								item.state = state;
								item.setState(state);
							}
							item.localParty = LocalParty;
							break;
						}
						case 5:
						{
							item = new CallInfo(false, RemoteParty, Displayname);
							CallState state = CallState.fromValue(mStatus);
							if(state != item.state)
							{
								item.state = state;
								item.setState(state);
							}
							item.localParty = LocalParty;
							break;
						}
					}
					if(item != null)
					{
						// set session id and time range
						item.id = dwId;
						// Times are stored as text, parsed here with TimeFormat to match the
						// TimeFormat.format calls that write them.
						item.startTime = TimeFormat.parse(mStarTime);
						item.endTime = TimeFormat.parse(mEndTime);
						item.inCallTime = TimeFormat.parse(strInCallTime);
						
						// Any positive stored value counts as seen; prepend and update write 1 or
						// 0.
						item.seen = Seen > 0;
						oItems.add(item);
					}
				}
				// On success the read resources are closed here; on an exception the catch block
				// closes the cursor and helper instead.
				cursor.close();
				readSession.database.close();
				readSession.helper.close();
			}
			else
			{
				DatabaseSession createSession = new DatabaseSession();
				createSession.open(source.context);
				createSession.database.execSQL("drop table if exists history");
				// The column order differs from the query's, but rows are read by name through
				// getColumnIndexOrThrow, so the order does not matter.
				createSession.database.execSQL("CREATE TABLE history (id integer primary key autoincrement," + "MediaType integer," + "StartTime text," + "EndTime text," + "InCallTime text," + "LocalParty text," + "countrycode text, " + "RemoteParty text, " + "Displayname text," + "Seen integer," + "mStatus integer," + "content text" + ")");
				createSession.database.close();
				createSession.helper.close();
			}
			// Hands the rows read to the list, none when the table was just created.
			store.items.setAll(oItems);
			
			// reset flag and done
			loading = false;
			return true;
		}
		catch(Exception e)
		{
			// debug
			e.printStackTrace();
			if (cursor != null)
				cursor.close();
			if (readSession != null)
				readSession.helper.close();
			
			// reset flag and done
			loading = false;
			// Any exception thrown in the row loop, including an unknown media type, skips setAll,
			// so the list keeps its previous contents.
			return false;
		}
	}
	
	@Override
	public final void append(CallEntry item)
	{
		// stored as prepend stores it, then moved to the end of the list
		prepend(item);
		store.items.remove(item);
		// A later load sorts by id descending, so the entry, inserted with the newest id, comes
		// back first instead of last.
		store.items.add(item);
	}
	
	@Override
	public final void delete(ItemFilter<CallEntry> filter)
	{
		// items matching the filter
		ArrayList<CallEntry> matches = ListMerger.<CallEntry> filter(store.items.items, filter);
		for(CallEntry item : matches)
			source.deleteHistory(item);
		
		store.items.removeAll(matches);
		
	}
	
	@Override
	public final CallSession findById(long sessionId)
	{
		// Returns the first list entry that SessionIdMatcher accepts for this session id.
		return ListMerger.findFirst(store.items.items, new CallSession.SessionIdMatcher(sessionId));
	}
	
	@Override
	public final AccountList<CallEntry> getItemList()
	{
		// Returns the store's own list, not a copy.
		return store.items;
	}
	

	
	@Override
	public final void prepend(CallEntry item)
	{
		// The entry is listed before the insert runs, and the row id that insert returns becomes
		// item.id.
		store.items.add(0, item);
		int rowId;
		if(item == null)
		{
			rowId = -1;
		}
		else
		{
			DatabaseSession dbSession = new DatabaseSession();
			dbSession.open(source.context);
			ContentValues values = new ContentValues();
			// The stored media type is mediaType minus one, so mediaType 5 is stored as 4; load
			// passes the stored value through CallModeMapper.
			values.put("MediaType", Integer.valueOf(item.mediaType - 1));
			values.put("StartTime", TimeFormat.format(item.startTime));
			values.put("EndTime", TimeFormat.format(item.endTime));
			values.put("RemoteParty", item.remoteParty);
			values.put("Displayname", item.displayName);
			values.put("LocalParty", item.localParty);
			values.put("Seen", Integer.valueOf(item.seen ? 1 : 0));
			// The state is stored as its enum ordinal and read back with CallState.fromValue.
			values.put("mStatus", Integer.valueOf(item.state.ordinal()));
			// Types 5 and 6 are cast to CallSession for the content column, and only type 5 also
			// stores countrycode.
			if(item.mediaType == 5 || item.mediaType == 6)
			{
				values.put("content", ((CallSession)item).remoteUri);
				if(item.mediaType == 5)
				{
					values.put("countrycode", ((CallSession)item).label);
				}
			}
			// Only types 2, 3 and 4 store InCallTime; for other types the inserted row leaves that
			// column null.
			if(item.mediaType == 4 || item.mediaType == 2 || item.mediaType == 3)
			{
				values.put("InCallTime", TimeFormat.format(item.inCallTime));
			}
			// The long row id is narrowed to int for the entry's id.
			rowId = (int)dbSession.database.insert("history", null, values);
			dbSession.database.close();
			dbSession.helper.close();
		}
		item.id = rowId;
	}
	@Override
	public final void update(CallEntry item)
	{
		// Writes the same columns as prepend to the row whose id equals item.id, and leaves the
		// in-memory list unchanged.
		DatabaseSession dbSession = new DatabaseSession();
		dbSession.open(source.context);
		ContentValues values = new ContentValues();
		values.put("MediaType", Integer.valueOf(item.mediaType - 1));
		values.put("StartTime", TimeFormat.format(item.startTime));
		values.put("EndTime", TimeFormat.format(item.endTime));
		values.put("RemoteParty", item.remoteParty);
		values.put("LocalParty", item.localParty);
		values.put("Displayname", item.displayName);
		values.put("Seen", Integer.valueOf(item.seen ? 1 : 0));
		values.put("mStatus", Integer.valueOf(item.state.ordinal()));
		if(item.mediaType == 5 || item.mediaType == 6)
		{
			values.put("content", ((CallSession)item).remoteUri);
			if(item.mediaType == 5)
			{
				values.put("countrycode", ((CallSession)item).label);
			}
		}
		if(item.mediaType == 4 || item.mediaType == 2 || item.mediaType == 3)
		{
			values.put("InCallTime", TimeFormat.format(item.inCallTime));
		}
		// If no row has this id, the update changes nothing.
		String where = "id = '" + (long)item.id + "'";
		dbSession.database.update("history", values, where, null);
		dbSession.database.close();
		dbSession.helper.close();
	}
	
	@Override
	public final ArrayList getItems()
	{
		// The same backing list as getItemList().items, exposed as a raw ArrayList.
		return store.items.items;
	}
}
