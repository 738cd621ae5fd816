package app.call;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * One person of the device address book with its phone numbers and SIP addresses.
 */
public class Contact
{
	public int id;
	public String sortKey;
	/** 0 means the contact has no photo. */
	public int photoId;
	public final ArrayList<ContactItem> items = new ArrayList<ContactItem>();
	private String name;

	public Contact(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void addItem(ContactItem.Label label, String value, String detail)
	{
		items.add(new ContactItem(label, value, detail));
	}

	/**
	 * Decodes the contact's photo, or returns null when it has none.
	 */
	public Bitmap loadAvatar(Context context)
	{
		if (photoId == 0)
			return null;
		InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
		if (in == null)
			return null;
		try
		{
			return BitmapFactory.decodeStream(in);
		}
		finally
		{
			try { in.close(); } catch (java.io.IOException e) { }
		}
	}

	/**
	 * Finds the contact that owns a number or SIP address equal to the given text, or else whose
	 * name equals it.
	 */
	public static class NumberOrNameFilter implements Filter
	{
		private final String text;

		public NumberOrNameFilter(String text)
		{
			this.text = text;
		}

		@Override
		public boolean matches(Object o)
		{
			Contact contact = (Contact) o;
			for (ContactItem item : contact.items)
			{
				if (item.value.equals(text))
					return true;
			}
			return contact.name != null && contact.name.equals(text);
		}
	}
}
