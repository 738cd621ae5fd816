/*
 * Shows a contact's phone rows in a list and lets the user message, audio-call or video-call the
 * selected row. onCreate resolves the contact from the "_id" extra. When no contact is found, it
 * builds a placeholder from the "name" and "phone" extras plus two rows that open the system
 * contacts editor. The editor's result reaches onActivityResult, which reloads the contact by the
 * placeholder's phone value and swaps the items, or shows a progress dialog while contacts are
 * still loading. The adapter reads the activity's items and selectedIndex on every call, so both
 * must be updated before notifyDataSetChanged.
 */
package app.call;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.voipmost.kkmeet.R;

import java.util.ArrayList;

public class ContactDetailActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Serves both as the request code for the contacts editor and as the id given to the
	 * placeholder contact.
	 */
	private int requestCode = 205637;
	private ListView listView;
	Contact contact;
	ArrayList items;
	ContactDetailAdapter adapter;
	ProgressDialog progressDialog;
	private Contact newContact;
	/**
	 * Index of the highlighted row. It starts at 0, and its value is the number the message and
	 * call buttons use.
	 */
	int selectedIndex;
	private int contactId = -1;

	/**
	 * Null-safe dismissal of the loading dialog created in onActivityResult.
	 */
	static void dismissProgressDialog(ContactDetailActivity activity) {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.activity_contact_detail);

		Intent intent = getIntent();

		// Registered here and removed in onDestroy.
		app.activities.add(this);
		listView = (ListView) findViewById(R.id.contact_details_listview);

		findViewById(R.id.detail_send_message).setOnClickListener(this);
		findViewById(R.id.detail_audio_call).setOnClickListener(this);
		findViewById(R.id.detail_video_call).setOnClickListener(this);
		// When the screen is opened from a chat, the send-message button and its spacer are
		// hidden.
		if (intent.getBooleanExtra("FromChat", false)) {
			findViewById(R.id.detail_send_message).setVisibility(View.GONE);
			findViewById(R.id.gap_send_message).setVisibility(View.GONE);
		}

		if (intent != null) {
			contactId = intent.getIntExtra("_id", -1);
		}
		String name = "";

		// Without a contact store or a valid id, the title comes from the "name" extra. If the id
		// lookup returns null, the title is set to an empty string, while the placeholder below
		// still takes its name from the extra.
		if (contacts != null && contactId != -1) {
			contact = contacts.getContactById(contactId);
		} else {
			name = intent.getStringExtra("name");
		}
		if (contact != null) {
			name = contact.getName();
			items = contact.items;

			Bitmap avatar = contact.loadAvatar(this);
			((TextView) findViewById(R.id.titlename)).setText(name);
			if (avatar != null)
				((ImageView) findViewById(R.id.detail_avatar))
						.setImageBitmap(avatar);

		} else {

			((TextView) findViewById(R.id.titlename)).setText(name);
			newContact = new Contact(requestCode, getIntent().getStringExtra(
					"name"));

			items = newContact.items;

			// Index 0 must be the phone row, because onItemClick and onActivityResult read
			// items.get(0).value as the number. The two NEW_ITEM rows are matched later by their
			// exact text.
			items.add(new ContactItem(ContactItem.Label.OTHER, getIntent().getStringExtra(
					"phone"), ""));
			items.add(new ContactItem(ContactItem.Label.NEW_ITEM, "Create New Contact", ""));
			items.add(new ContactItem(ContactItem.Label.NEW_ITEM, "Add to Existing Contact",
					""));
		}
		adapter = new ContactDetailAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		if (items != null && items.size() > 0) {
			listView.setSelection(0);
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onClick(View v) {
		boolean hasInput;
		switch (v.getId()) {
		case R.id.detail_send_message:
			if (items != null && items.size() > 0) {
				String phoneNo = ((ContactItem) items.get(selectedIndex)).value;

				// hasInput is true when the number is null or empty. Only a non-empty number, with
				// its spaces removed, starts the chat.
				hasInput = (phoneNo == null || "".equals(phoneNo));
				if (!hasInput) {
					FormViews.startSmsChat(this, phoneNo.replace(" ", ""));
				}
			}
			break;
		case R.id.detail_audio_call: {
			String callName = null;
			if (contact != null)
				callName = contact.getName();
			String callNo = null;
			String callId = null;
			if (items != null && items.size() > 0) {
				callNo = ((ContactItem) items.get(selectedIndex)).value;
				hasInput = (callNo == null || "".equals(callNo));
				if (hasInput) {
					// This break leaves the whole switch, so an empty selected number places no
					// call.
					break;
				} else {
					callNo = callNo.replace(" ", "");
				}
			}
			// At the call limit no call screen opens; the user is told.
			if (checkCanCall(callNo)) {
				try {
					// 1 = audio only
					callId = callManager.dialOutgoing(callController, callName, callNo,
							1).callId;
					app.sendPendingIntent(callId);
				} catch (CallLimitException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.call_limit_tips, Toast.LENGTH_LONG).show();
				}
			}
		}
			break;
		case R.id.detail_video_call: {
			String callName = null;
			if (contact != null)
				callName = contact.getName();
			String callNo = null;
			String callId = null;
			if (items != null && items.size() > 0) {
				callNo = ((ContactItem) items.get(selectedIndex)).value;

				hasInput = (callNo == null || "".equals(callNo));
				if (hasInput) {
					break;
				} else {
					callNo = callNo.replace(" ", "");
				}
			}
			if (checkCanCall(callNo)) {
				try {
					// 3 = audio and video
					callId = callManager.dialOutgoing(callController, callName, callNo,
							3).callId;
					app.sendPendingIntent(callId);
				} catch (CallLimitException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.call_limit_tips, Toast.LENGTH_LONG).show();
				}
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A click past the end of items skips this branch but still refreshes the list.
		if (items.size() > position) {
			ContactItem item = (ContactItem) items.get(position);
			if (item.label == ContactItem.Label.NEW_ITEM) {
				Intent intent;
				// "Create New Contact" opens an insert screen prefilled with the name, the phone
				// and the TYPE_OTHER phone type. The other NEW_ITEM row opens insert-or-edit with
				// only the phone, so the number can be added to an existing contact.
				if (item.value.compareTo("Create New Contact") == 0) {
					Uri uri = ContactsContract.Contacts.CONTENT_URI;
					intent = new Intent(Intent.ACTION_INSERT, uri);
					// newContact is assigned only in the placeholder path of onCreate.
					intent.putExtra("name",
							newContact.getName());
					intent.putExtra("phone",
							((ContactItem) items.get(0)).value);
					intent.putExtra("phone_type",
							ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);

				} else {
					Uri uri = ContactsContract.Contacts.CONTENT_URI;
					intent = new Intent(Intent.ACTION_INSERT_OR_EDIT, uri);

					intent.setType("vnd.android.cursor.item/person");
					intent.putExtra("phone",
							((ContactItem) items.get(0)).value);
					intent.putExtra("phone_type",
							ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);

				}
				startActivityForResult(intent, requestCode);
			} else {
				// An ordinary row becomes the selection; a NEW_ITEM click leaves the selection
				// unchanged.
				selectedIndex = position;
			}
		}
		listView.setSelection(selectedIndex);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this activity's request code is handled. resultCode is not checked, so a cancelled
		// editor also triggers the reload.
		if (this.requestCode == requestCode) {
			// While the store is still loading, a DataLoadCallback is registered and a cancelable
			// progress dialog is shown. Cancelling is handled by FinishOnCancelListener.
			if (contacts.isLoading()) {
				contacts.setListener(new DataLoadCallback(this));
				// The dialog is created once and reused, and the isShowing check stops a second
				// result from reconfiguring a dialog that is already open.
				if (progressDialog == null)
					progressDialog = new ProgressDialog(this, 0);
				if (!progressDialog.isShowing()) {
					progressDialog
							.setMessage(getString(R.string.contact_loading_tips));
					progressDialog.setCancelable(true);
					progressDialog.setIndeterminate(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog
							.setOnCancelListener(new FinishOnCancelListener(this));
					progressDialog.show();
				}
			} else {
				// The lookup passes the first row's value, which is the phone number in the
				// placeholder, as the name key. A null result keeps the current items.
				contact = contacts.getContactByName(((ContactItem) items
						.get(0)).value);

				if (adapter != null && contact != null) {
					items = contact.items;
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Holds no copy of the data: each call reads the activity's items and selectedIndex.
	 */
	final class ContactDetailAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final ContactDetailActivity activityRef;
		private ContactDetailActivity activity;

		private ContactDetailAdapter(ContactDetailActivity activity) {
			// activity is the enclosing instance and activityRef is the argument; the one
			// construction in this file passes the same object for both.
			this.activity = ContactDetailActivity.this;
			activityRef = activity;

			inflater = LayoutInflater.from(activityRef);

		}

		@Override
		public final int getCount() {
			if (activity.items == null) {
				return 0;
			} else {
				return activity.items.size();
			}
		}

		@Override
		public final Object getItem(int position) {
			if (activity.items == null || activity.items.size() <= position)
				return null;
			else
				return activity.items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			View view;
			// Row views are recycled, so the branches below reset the background and the content
			// line's visibility every time.
			if (convertView == null) {
				view = inflater.inflate(R.layout.activity_contact_detail_lvitem,
						null);
			} else {
				view = convertView;
			}
			// The selected row gets the divider color as its background; every other row gets
			// white.
			if (position == activity.selectedIndex) {
				view.setBackgroundColor(activity.getResources().getColor(
						R.color.devider_color));
			} else {
				view.setBackgroundColor(activity.getResources().getColor(
						R.color.text_color_white));
			}
			ContactItem item = (ContactItem) getItem(position);
			if (item != null) {
				// A NEW_ITEM row shows its text as the title and hides the content line. Other
				// rows show the label name and the value.
				if (item.label != ContactItem.Label.NEW_ITEM) {
					((TextView) view.findViewById(R.id.tx_title))
							.setText(item.label.toString());

					String value = item.value;
					TextView textView = (TextView) view
							.findViewById(R.id.tx_content);
					textView.setText(value);
					textView.setVisibility(View.VISIBLE);
				} else {
					((TextView) view.findViewById(R.id.tx_title))
							.setText(item.value);
					((TextView) view.findViewById(R.id.tx_content))
							.setVisibility(View.GONE);

				}
			}

			return view;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Detach this activity's load callback and unregister from app before teardown.
		contacts.setListener(null);
		app.activities.remove(this);
		super.onDestroy();
	}

}
