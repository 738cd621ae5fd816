/*
 * Loads every phone number and SIP address from the Android contacts provider into one shared
 * contact list, and keeps a local favorites table that is checked against that list. start stores
 * the context, creates the list and favorites helper, and starts a thread running ContactsLoader.
 * loadContacts reads phone rows ordered so that each contact's rows are adjacent, builds one
 * Contact per run of rows, then swaps the result into the shared list under its lock and tells
 * observers and the listener. The lookup methods run Filter objects over the list items.
 * getFavorites reads the table or creates it, and once a load has succeeded it drops favorites
 * whose contact or number is gone.
 */
package app.call;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.call.ContactItem.Label;

public class ContactsManager extends BaseService implements ContactsProvider
{
	
	static final String TAG = ContactsManager.class.getCanonicalName();

	private AppContext context;
	/**
	 * Shared list handed out by getContacts; created on first use by any accessor, and refilled in
	 * place by loadContacts so holders of the reference see new data.
	 */
	private AccountList<Contact> contacts;
	private FavoriteDao favorites;
	
	/**
	 * Nothing here assigns observer or looper except stop, which clears them; start checks both
	 * before starting a loader thread.
	 */
	protected Looper looper;
	protected ContactsObserver observer;
	protected ContentResolver resolver;
	
	/**
	 * loaded gates the pruning in getFavorites; loading is true only while loadContacts runs and
	 * is what isLoading reports.
	 */
	private boolean loaded;
	private boolean loading;
	/**
	 * Called after every load attempt, whether it succeeded or failed.
	 */
	private DataLoadCallback listener;
	
	@Override
	public final void setListener(DataLoadCallback listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final boolean start(AppContext ctx)
	{
		Log.d(TAG, "starting...");
		
		this.context = ctx;
		// getContacts reuses an existing list, so calling start again keeps the same list object.
		this.contacts = getContacts();
		this.favorites = new FavoriteDao(ctx);
		
		// A resolver that is already set is kept.
		if (this.resolver==null)
			this.resolver = this.context.getContentResolver();
		
		// The loader thread is started only when neither an observer nor a looper exists yet, so
		// calling start again while they are running starts no second loader.
		if (this.observer==null && this.looper==null)
		  new Thread(new ContactsLoader(this)).start();
		
		return true;
	}

	@Override
	public final boolean stop()
	{
		try
		{
			if (this.observer!=null)
			{
				this.context.getContentResolver().unregisterContentObserver(this.observer);
				this.observer = null;
			}
			
			if (this.looper!= null)
			{
				// Quitting ends the looper's message loop; nulling both fields lets a later start
				// launch a fresh loader.
				this.looper.quit();
				this.looper = null;
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; stop reports true in every case.
			Log.e(TAG, e.toString());
		}
		
		return true;
	}

	@Override
	public final boolean refresh()
	{
		// A refresh is a full synchronous reload on the caller's thread.
		return loadContacts();
	}

	
	/**
	 * Returns true when the whole cursor pass completes; on any exception it returns false and
	 * leaves the shared list as it was, but still calls the listener.
	 */
	public final boolean loadContacts()
	{
		boolean result = true;
		
		this.loading = true;
		Resources res;
		int id = -1;
		int contact_id = -1;
		ContactItem.Label label;
		ArrayList<Contact> persons = new ArrayList<Contact>();
		String name, number, detail, sortKey;
		sortKey = "";
		int photoid, type;
		Contact contact = null;
		Cursor phones = null;

		try
		{
			res = this.context.getResources();
			
			String SORT_KEY;
			
			// Below KitKat the primary sort key column is used, otherwise "phonebook_label"; if
			// the column is missing, keyCol below is -1 and sort keys stay empty.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			    SORT_KEY = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY;
			else    
			    SORT_KEY = "phonebook_label";
			
			
			String[] projection = { 
				ContactsContract.Data._ID, 
				ContactsContract.CommonDataKinds.Phone.NUMBER, 
				ContactsContract.CommonDataKinds.Phone.DATA2,
				ContactsContract.CommonDataKinds.Phone.DATA3, 
				ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
				SORT_KEY,
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID
			};

			// Rows sharing a sort key stay together per contact, as the loop below needs.
			String sort = "UPPER(" + SORT_KEY + ") ASC, " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
			String whereClause = null;
			
			// A null selection returns every phone row on the device.
			phones = this.resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, whereClause, null, sort);
			
			int phoneName, phoneId, phoneType, phoneLabel, phoneNumber, photo;
			phoneId = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			phoneType = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2);
			phoneLabel = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA3);
			// Phone.NUMBER is the DATA1 column of the contract, and DATA2 and DATA3 are the phone
			// type and custom label, so these indexes match the projection.
			phoneNumber = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
			photo = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
			phoneName = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY);
			int keyCol = phones.getColumnIndex(SORT_KEY); 

			// Each row is one number; rows for contact 7, 7, 9 yield two Contact objects, the
			// first holding two items.
			while (phones.moveToNext()) // for each phone number
			{
				// Reset per row so a previous row's sort key never carries over when the key
				// column is absent.
				sortKey = "";
				label = Label.CUSTOM;
				
				id = phones.getInt(phoneId);
				type = phones.getInt(phoneType);
				detail = phones.getString(phoneLabel);
				number = phones.getString(phoneNumber);
				photoid = phones.getInt(photo);
				name = phones.getString(phoneName);
				
				if (keyCol>=0)
					sortKey = phones.getString(keyCol);
				
				// Reused for both the SIP label check and the phone label check.
				boolean empty = false;
				
				// SIP addresses are read once per contact
				if (id!=contact_id)
				{
					// Runs only when the contact id changes from the previous row, which relies on
					// the sort keeping a contact's rows together.
					Cursor sipCursor = this.resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
							new String[] { String.valueOf(id), ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE }, 
							null);
					
					int addressIdx, typeIdx, labelIdx, sipType;
					String sipDetail;

					while (sipCursor.moveToNext())
					{
						addressIdx = sipCursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS);
						typeIdx = sipCursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.TYPE);
						labelIdx = sipCursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.LABEL);

						String value = sipCursor.getString(addressIdx);
						sipType = sipCursor.getInt(typeIdx);
						sipDetail = sipCursor.getString(labelIdx);
						
						if (value !=null)
						{
							// A null or empty label is replaced by the localized name of the SIP
							// type.
							empty = "".equals(sipDetail) || sipDetail ==null;
							
							if (empty)
								sipDetail = res.getString(ContactsContract.CommonDataKinds.SipAddress.getTypeLabelResource(sipType));
							
							// A contact whose SIP row comes before any number is created here; the
							// phone branch below then reuses it because its id already matches.
							if (contact==null || contact.id != id)
							{
								contact = new Contact(id,  name);
								contact.sortKey = sortKey;
								
								if (photoid!=0)
									contact.photoId = photoid;
			
								persons.add(contact);
							}
							
							// Work, custom and any unknown SIP type all map to SIP_CUSTOM.
							switch (sipType)
							{
							case ContactsContract.CommonDataKinds.SipAddress.TYPE_HOME:
								label = Label.SIP_HOME;
								break;
							case ContactsContract.CommonDataKinds.SipAddress.TYPE_OTHER:
								label = Label.SIP_OTHER;
								break;
							case ContactsContract.CommonDataKinds.SipAddress.TYPE_WORK:
							case ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM:
							default:
								label = Label.SIP_CUSTOM;
								break;
							}
							
							contact.addItem(label, value, sipDetail);
							
						}
						
					}

					if (sipCursor!=null)
						sipCursor.close();

					// Recorded even when no SIP rows exist, so the same contact is not queried
					// again on its next number.
					contact_id = id;
				}
			
				// A row with a null number adds nothing; a contact with only such rows and no SIP
				// address gets no entry.
				if (number!=null)
				{
					// Only dashes are removed: "555-1234" becomes "5551234", while spaces and
					// other characters stay.
					if (number.contains("-"))
					{
						number = number.replace("-", "");
					}
					
					// Same rule as for SIP: a missing custom label becomes the localized phone
					// type name.
					empty = "".equals(detail) || detail ==null;
					
					if (empty)
						detail = res.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
					
					// A new Contact starts only when the id differs from the current one.
					if (contact == null || contact.id != id)
					{					
						contact = new Contact(id, name);
						contact.sortKey = sortKey;
						
						if (photoid!=0)
							contact.photoId = photoid;
	
						persons.add(contact);
					}
					
					// Custom and unknown types fall to CUSTOM; company main and main both map to
					// MAIN.
					switch (type)
					{
						case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
							label = Label.OTHER;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
							label = Label.CALLBACK;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
							label = Label.CAR;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
							label = Label.MOBILE;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
							label = Label.WORK;
							break;
	
						case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
							label = Label.ASSISTANT;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
							label = Label.FAX_HOME;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
							label = Label.FAX_WORK;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
							label = Label.HOME;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
							label = Label.ISDN;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
						default:
							label = Label.CUSTOM;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
							label = Label.PAGER;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
							label = Label.OTHER_FAX;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
							label = Label.RADIO;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
							label = Label.TELEX;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
							label = Label.TTY_TDD;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
							label = Label.WORK_MOBILE;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
							label = Label.WORK_PAGER;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
							label = Label.MMS;
							break;
	
						case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
						case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
							label = Label.MAIN; break;
							
					}

					contact.addItem(label, number, detail);
				}
			}
			
			// Both flags change only after the full cursor pass.
			loading = false;
			loaded = true;
		}
		catch (Exception e)
		{
			result = false;
			e.printStackTrace();
			// After a failed load, getFavorites returns null until a later load succeeds.
			loaded = false;
			loading = false;
		}
		finally
		{
			if (phones!=null)
				phones.close();
		}
		
		if (result)
		{
			// Clearing, filling and notifying under the list's lock keeps code that synchronizes
			// on the list from seeing it half filled.
			synchronized (this.contacts)
			{
				this.contacts.clear();
				this.contacts.addAll(persons);
				this.contacts.notifyObservers();
			}
		}

		if (this.listener!=null)
			this.listener.onDataLoaded();		
		
		return result;
	}
	
	@Override
	public final boolean isLoading() {
			return this.loading;
	}

	@Override
	public final AccountList<Contact> getContacts()
	{
		if (this.contacts ==null)
			this.contacts = new AccountList<Contact>(true);
		
		return contacts;
	}

	@Override
	public final Contact getContactByName(String name)
	{
		if (this.contacts ==null)
			this.contacts = new AccountList<Contact>(true);
			
		// getFavorites treats a null result from these lookups as no such contact.
		return ListMerger.findFirst(this.contacts.items, new Contact.NumberOrNameFilter(name));
	}
	
	@Override
	public final Contact getContactById(int id)
	{
		if (this.contacts ==null)
			this.contacts = new AccountList<Contact>(true);
		
		Filter f = new IdFilter(id);
		return ListMerger.findFirst(this.contacts.items, f);
	}

	@Override
	public final ArrayList filterContacts(String text)
	{
		if (this.contacts ==null)
			this.contacts = new AccountList<Contact>(true);
		
		// Matching is a case-insensitive substring test on the name; see ContactFilter.
		Filter l = new ContactFilter (text);
		return ListMerger.filter(this.contacts.items, l);
	}
	

	@Override
	public final boolean addFavorite(ContactRecord item)
	{
		// Each call opens its own session and closes both the database and its helper.
		DatabaseSession db = new DatabaseSession();
		db.open(this.favorites.context);
		
		ContentValues values = new ContentValues();
		values.put("id", Integer.valueOf(item.id));
		values.put("TypeDescription", item.typeDescription);
		values.put("DisplayName", item.displayName);
		values.put("PhoneNum", item.phoneNum);
		// getFavorites compares PhoneType with the ContactItem.Label ordinal, so callers must
		// store that ordinal here.
		values.put("PhoneType", Integer.valueOf(item.phoneType));
		
		// The table key is id, PhoneNum and PhoneType, so adding the same number and type twice
		// makes the insert fail and the method return false.
		long insert = db.database.insert("favorites", null, values);
		db.database.close();
		db.helper.close();
		
		// insert() yields -1 when the row could not be written
		return insert != -1L;
	}

	@Override
	public final void removeFavorite(ContactRecord item)
	{
		// Removal goes through FavoriteDao, while adding and pruning write the table directly.
		this.favorites.deleteFavorite(item);
	}
	
	@Override
	public final ArrayList<ContactRecord> getFavorites()
	{
		ArrayList<ContactRecord> remove, ret = new ArrayList<ContactRecord>();
		ContactRecord tmp;
		Contact contact;
		
		DatabaseSession db = new DatabaseSession();
		db.open(this.favorites.context);
		// The existence check uses its own session, which is closed before the table is read or
		// created.
		boolean exists = db.tableExists("favorites");
		db.database.close();
		db.helper.close();
		
		if (exists)
		{
			db = new DatabaseSession();
			db.open(this.favorites.context);
			
			String[] columns = { "id", "DisplayName", "PhoneNum", "TypeDescription", "PhoneType" };
			Cursor cursor = db.database.query("favorites", columns, null, null, null, null, null);
			
			while (cursor.moveToNext())
			{
				int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
				String displayName = cursor.getString(cursor.getColumnIndexOrThrow("DisplayName"));
				String phoneNum = cursor.getString(cursor.getColumnIndexOrThrow("PhoneNum"));
				String typeDescription = cursor.getString(cursor.getColumnIndexOrThrow("TypeDescription"));
				int phoneType = cursor.getInt(cursor.getColumnIndexOrThrow("PhoneType"));
				
				tmp = new ContactRecord(id, displayName);
				tmp.phoneNum = phoneNum;
				tmp.typeDescription = typeDescription;
				tmp.phoneType = phoneType;
				ret.add(tmp);
			}
			
			cursor.close();
			db.database.close();
			db.helper.close();
		}
		else
		{
			// the favorites table does not exist yet, so create it
			db = new DatabaseSession();
			db.open(this.favorites.context);
			db.database.execSQL("drop table if exists favorites");
			// The composite key lets one contact have several favorite numbers but only one row
			// per number and type.
			db.database.execSQL("CREATE TABLE favorites (id integer NOT NULL, DisplayName text NOT NULL, PhoneNum text NOT NULL,TypeDescription text NOT NULL,PhoneType integer NOT NULL,PRIMARY KEY(id,PhoneNum,PhoneType))");
			db.database.close();
			db.helper.close();
		}
		
		remove = new ArrayList<ContactRecord>();
	
		// Null, not an empty list, is returned before a successful load; the table has still been
		// read or created above.
		if (!loaded)
			return null;
		
		// drop favorites whose contact or number no longer exists
		for(int i=0,size=ret.size(); i<size;)
		{
			tmp = ret.get(i);
			contact = getContactById(tmp.id);
			
			if (contact == null)
			{
				remove.add(tmp);
				i+=1;
			}
			else
			{
				boolean found = false;
				List<ContactItem> items = contact.items;
				
				for (ContactItem t: items)
				{
					// A favorite survives only if some item has the exact same number string and a
					// label whose ordinal equals the stored PhoneType.
					if (t.value.equals(tmp.phoneNum) && t.label.ordinal() == tmp.phoneType)
					{
						found=true;
						break;
					}
				}
					
				if (!found)
				{
					remove.add(tmp);
				}
				// The index advances in both branches; removal is deferred to the loop below so
				// indexes stay valid.
				i+=1;
			}
		}
		
		if (remove!=null&& remove.size()>0)
		{
			for (ContactRecord t : remove)
			{
				// Each stale record leaves the returned list and its row is deleted in a separate
				// database session.
				ret.remove(t);
				// only this number's row: deleteFavorite drops every favorite of the contact
				db = new DatabaseSession();
				db.open(this.favorites.context);
				db.database.delete("favorites", "id = ? AND PhoneNum = ? AND PhoneType = ?",
						new String[] { String.valueOf(t.id), t.phoneNum, String.valueOf(t.phoneType) });
				db.database.close();
				db.helper.close();
			}
		}
		
		return ret;
		
	}

	/**
	 * Filters contacts by name text and also holds two static helpers for SIP-style strings.
	 */
	public static final class ContactFilter implements Filter
	{
		private String filterText;
		
		@Override
		public final boolean matches(Object o)
		{
			boolean empty;
			Contact contact = (Contact) o;
			String name = contact.getName();
			empty = (name == null || "".equals(name));
			
			// Contacts with a null or empty name pass every filter.
			if (empty)
				return true;
			
			// Null filter text matches everything; "ann" matches "Joanna".
			return (this.filterText ==null) || (contact.getName().toUpperCase().contains(this.filterText.toUpperCase()));
		}
		
		/**
		 * Returns the matching contact's name, else the stripped form of uri; a null uri gives
		 * null.
		 */
		public static String resolveDisplayName(String uri, ContactsManager contacts)
		{
			String resolved = null;
			
			if (uri!=null)
			{
				String stripped = uri;
				
				// strip the sip: scheme and the domain part from a SIP URI
				if (Pattern.matches("(^(sip[s]?:))?.+(@([a-z0-9]+([\\.-][a-z0-9]+)*)+(:[0-9]{2,5})?$)", uri))
				{
					stripped = uri.replaceAll("(^(sip+(s)?+:))", "").replaceAll("@([a-z0-9]+([\\.-][a-z0-9]+)*)+(:[0-9]{2,5})?$", "");
				}
				
				// The full string is tried first, and the stripped form only when it differs.
				Contact c = contacts.getContactByName(uri);
				
				if (c==null && !uri.equals(stripped))
				c	= contacts.getContactByName(stripped);
				
				if (c != null)
				{
					String name = c.getName();
					boolean empty = name == null || "".equals(name);
					
					if (!empty)
						resolved = c.getName();
				}
				
				if (resolved == null)
					return stripped;
				
				return resolved;
			}
			return uri;
		}
		
		public static String addDomain(String phone, String domain)
		{
			String result = null;
			
			if (phone!=null)
			{	
				result = phone;
				if (!Pattern.matches("(^(sip[s]?:))?.+(@([a-z0-9]+([\\.-][a-z0-9]+)*)+(:[0-9]{2,5})?$)", phone))
					result = result + "@" + domain;				
			}
			
			return result;
		}
		
		ContactFilter (String text){
			this.filterText = text;
		}
		
		/**
		 * Leaves filterText null, which makes this filter match every contact.
		 */
		public ContactFilter (){
		}
		
	}
	
	public static final class IdFilter implements Filter 
	{ 
		private int id;
		
		/**
		 * Parses a decimal int or returns def: "42" gives 42, while null, "" and "4x" give def,
		 * the last also printing a stack trace.
		 */
		public  static int parseIntOrDefault(String input, final int def)
		{
			if (input == null || "".equals(input))
				return def;
		
			int result;
			
			try
			{
				result = Integer.parseInt(input);
			}
			catch	(NumberFormatException e)
			{
				e.printStackTrace();
				result = def;
			}
			
			return result; 
		}
		
		@Override
		public final boolean matches(Object o)
		{
			// A null object never matches; any non-Contact object makes the cast throw
			// ClassCastException.
			return (o!=null) && this.id == ((Contact)o).id;
		}
			
		IdFilter(int id){
			this.id = id;
		}
		
		/**
		 * Leaves id at 0, so this filter matches contacts whose id is 0.
		 */
		public IdFilter(){
		}
	}


	
}
