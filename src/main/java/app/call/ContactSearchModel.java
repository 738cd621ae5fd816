package app.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.voipmost.kkmeet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The contacts screen: a search field over the device contacts. A tap opens the contact's
 * details, a long press offers to remove it from the list (and from the favorites).
 */
public class ContactSearchModel extends BaseActivity implements Observer, Runnable, View.OnLongClickListener {
	/** The current search text; null shows every contact. */
	static String searchText;
	EditText searchField;
	/** Notified with nulls on every search edit; refilters the list. */
	Observer contactList;
	/** The shown contacts, one record per contact. */
	List<ContactRecord> records = new ArrayList<ContactRecord>();
	BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchText = null;
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		searchField = new EditText(this);
		searchField.setSingleLine(true);
		searchField.addTextChangedListener(new SearchTextWatcher(this));
		ListView listView = new ListView(this);
		adapter = new ContactAdapterItem();
		listView.setAdapter(adapter);
		layout.addView(searchField, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(layout);

		// Search edits go through the contact list, so they and finished loads refilter alike.
		AccountList<Contact> list = contacts.getContacts();
		contactList = list;
		list.addObserver(this);
		run();
	}

	@Override
	public void update(Observable o, Object data) {
		// Loads notify on the loader thread.
		runOnUiThread(this);
	}

	/** Rebuilds the shown records from the contacts matching searchText. */
	@Override
	public void run() {
		records.clear();
		// The loader swaps the list's contents under its lock.
		synchronized (contacts.getContacts()) {
			for (Object o : contacts.filterContacts(searchText)) {
				Contact contact = (Contact) o;
				records.add(new ContactRecord(contact.id, contact.getName()));
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onLongClick(View v) {
		new AlertDialog.Builder(this).setIcon(R.drawable.app_icon)
				.setMessage(R.string.message_delete_tips).setTitle(R.string.message_delete_title)
				.setNegativeButton(android.R.string.cancel, null).setPositiveButton(
						R.string.message_positive, new ContactDeleteListener(this, (ContactRecord) v.getTag())).show();
		return true;
	}

	@Override
	protected void onDestroy() {
		contacts.getContacts().deleteObserver(this);
		super.onDestroy();
	}

	/**
	 * The list adapter; rows show the contact name, open the details on a tap and ask for removal
	 * on a long press.
	 */
	final class ContactAdapterItem extends BaseAdapter {
		Context context = ContactSearchModel.this;
		Activity owner = ContactSearchModel.this;

		@Override
		public final int getCount() {
			return records.size();
		}

		@Override
		public final Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			TextView row = (TextView) convertView;
			if (row == null) {
				row = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			ContactRecord record = records.get(position);
			row.setText(record.displayName);
			row.setTag(record);
			row.setOnClickListener(new ContactDetailOpener(this, record));
			row.setOnLongClickListener(ContactSearchModel.this);
			return row;
		}
	}
}
