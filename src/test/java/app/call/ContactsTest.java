/*
 * Robolectric tests of the contacts feature, run against Book, a fake address-book provider that
 * setUp registers under the contacts authority and each test fills with phone and SIP rows. Tests
 * start the service and wait in loaded until the expected number of contacts is listed. They then
 * check the mapped items, search, name lookups, the dial pad's contact picker, favorites pruning
 * and the screen for an unknown number. changed() signals an edit so the contacts reload, and
 * Book.gate can hold that reload inside the phone query so a test can act while it is still
 * running.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.ellazo.ui.PortTabActivity;
import com.voipmost.kkmeet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/** The device address book: phone rows {id, number, type, label, name}, SIP rows {id, address, type, label}. */
	public static final class Book extends ContentProvider {
		/**
		 * Static, because Robolectric builds the provider instance; copy-on-write, because the
		 * load thread reads these lists while a test edits them.
		 */
		static final List<Object[]> phones = new CopyOnWriteArrayList<>();
		static final List<Object[]> sips = new CopyOnWriteArrayList<>();
		/**
		 * An open latch (count 0) lets the phone query pass at once; a test that sets count 1
		 * holds the next phone query until it counts down.
		 */
		static volatile CountDownLatch gate = new CountDownLatch(0);
		/**
		 * Set when a phone query starts, before the gate, so a test can wait until a reload is
		 * blocked there.
		 */
		static volatile boolean querying;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The result URI ends in the contact id, so a one-row _id cursor hands that id back,
			// e.g. .../contacts/2 gives 2.
			if (uri.getPathSegments().get(0).equals("contacts")) { // the contact the picker returned
				MatrixCursor c = new MatrixCursor(new String[] { "_id" });
				c.addRow(new Object[] { uri.getLastPathSegment() });
				return c;
			}
			if (uri.equals(Phone.CONTENT_URI)) {
				querying = true;
				try {
					// Blocks the load thread while a test keeps the gate closed; an interruption
					// surfaces as a failure.
					gate.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				// sorted as asked, rows of equal keys in the order given; the label is the name's initial
				SQLiteDatabase db = SQLiteDatabase.create(null);
				// A throwaway in-memory database makes the query honour the caller's projection
				// and sort order; data1 is the number, data2 the type, data3 the label, and _id
				// and photo_id stay null.
				db.execSQL("create table data (contact_id, data1, data2, data3, display_name, phonebook_label, _id, photo_id)");
				for (Object[] p : phones) {
					// A null name gets "#" in place of an initial; "alice" would give "A".
					String initial = p[4] == null ? "#" : p[4].toString().substring(0, 1).toUpperCase();
					db.execSQL("insert into data values (?, ?, ?, ?, ?, ?, null, null)", new Object[] { p[0], p[1], p[2], p[3], p[4], initial });
				}
				// The selection is ignored, so every phone row is returned.
				return db.query("data", projection, null, null, null, null, sort);
			}
			// Any other URI gets this four-column cursor, empty unless it is a Data query for SIP
			// addresses.
			MatrixCursor c = new MatrixCursor(new String[] { "contact_id", "data1", "data2", "data3" });
			// Such a query must pass the contact id as args[0] and the mimetype as args[1]; ids
			// are compared as text, so contact 1 matches "1".
			if (uri.equals(ContactsContract.Data.CONTENT_URI) && SipAddress.CONTENT_ITEM_TYPE.equals(args[1])) {
				for (Object[] s : sips) {
					if (args[0].equals(String.valueOf(s[0])))
						c.addRow(s);
				}
			}
			return c;
		}

		@Override
		public boolean onCreate() { return true; }

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		// The lists are static and outlive a test, so they are emptied and the gate reopened
		// before each one.
		Book.phones.clear();
		Book.sips.clear();
		Book.gate = new CountDownLatch(0);
		// Registers Book under ContactsContract.AUTHORITY, so the app's contact queries land here.
		Robolectric.buildContentProvider(Book.class).create(ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		// Releases a load thread that may still wait at a closed gate, before the service is
		// stopped.
		Book.gate.countDown();
		Host.stopService();
	}

	/** Starts the service without logging in and waits until the contacts have loaded. */
	private static ContactsManager start(int count) throws InterruptedException {
		Host.app().startService(new Intent(Host.app(), AppContext.class));
		Host.startService();
		return loaded(count);
	}

	private static ContactsManager loaded(int count) throws InterruptedException {
		ContactsManager m = ((com.ellazo.PortApplication) Host.app()).component.contacts;
		// Both conditions are needed: the count alone could match a list that a reload still in
		// progress is about to replace. Waits up to 10 seconds.
		Host.waitFor(() -> m.getContacts().items.size() == count && !m.isLoading(), 10000);
		return m;
	}

	/** The address book changed, as after an edit in the system contacts app. */
	private static void changed() {
		// Notifying the Contacts URI is what these tests rely on to start a reload.
		Host.app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	private static String items(Contact c) {
		StringBuilder s = new StringBuilder();
		// Each item becomes label:value:detail, joined by spaces, e.g. "PAGER:4:Pager".
		for (ContactItem i : c.items)
			s.append(i.label.name()).append(':').append(i.value).append(':').append(i.detail).append(' ');
		return s.toString().trim();
	}

	private static String names(List<?> contacts) {
		List<String> s = new ArrayList<>();
		// Names are joined as a list, e.g. "[Ann, Abe, Ben]"; a null name prints as null.
		for (Object o : contacts)
			s.add(((Contact) o).getName());
		return s.toString();
	}

	/**
	 * Logs in as cont1 with a peer registered as cont2, finds Alice through the contacts tab,
	 * opens her details and calls her SIP address, which must reach the peer as an audio-only call
	 * from cont1.
	 */
	@Test
	public void contactFoundInContactsTabAndCalledFromDetail() throws Exception {
		Book.phones.add(new Object[] { 1, "555-12-34", Phone.TYPE_MOBILE, null, "Alice Cont" });
		Book.sips.add(new Object[] { 1, "cont2", SipAddress.TYPE_HOME, null });
		Book.phones.add(new Object[] { 2, "777", Phone.TYPE_HOME, null, "Bob" });
		Host.login("cont1");
		loaded(2);
		Peer peer = new Peer("cont2");
		try {
			PortTabActivity tabs = Robolectric.buildActivity(PortTabActivity.class).setup().get();
			TabHost host = tabs.getTabHost();
			Intent tab = shadowOf(shadowOf(host).getSpecByTag("contacts")).getContentAsIntent();
			ContactSearchModel screen = Robolectric.buildActivity(ContactSearchModel.class, tab).setup().get();
			// The result list is taken as the search field's sibling, child 1 of their common
			// parent.
			ListView list = (ListView) ((ViewGroup) screen.searchField.getParent()).getChildAt(1);
			assertEquals(2, list.getAdapter().getCount());
			screen.searchField.setText("ali");
			// Filtering is waited for, up to 5 seconds, rather than checked at once; "ali" matches
			// only Alice Cont.
			Host.waitFor(() -> list.getChildCount() == 1, 5000);
			assertTrue(Host.screenshot(screen, "contacts-search").contains("[Alice Cont]"));

			list.getChildAt(0).performClick();
			ContactDetailActivity detail = Host.next(ContactDetailActivity.class);
			String shown = Host.screenshot(detail, "contact-detail");
			// SIP rows come before phone rows, and "555-12-34" is shown with its dashes removed.
			assertTrue(shown, shown.contains("[Alice Cont] ") && shown.contains("[Sip home] [cont2] [Mobile] [5551234]"));

			detail.findViewById(R.id.detail_audio_call).performClick();
			assertEquals("incoming sip:cont1@localhost video=false", peer.expect("incoming"));
			// The peer answers 486 Busy Here so the call ends before the peer is closed in
			// finally.
			peer.sdk.rejectCall(peer.session, 486);
		} finally {
			peer.close();
		}
	}

	/**
	 * Checks how rows become items: SIP rows first, then phone rows, each in the order given. A
	 * label on a SIP row makes it SIP_CUSTOM, an unknown type (99) becomes CUSTOM with its label,
	 * an empty label counts as none, and only dashes are removed from numbers.
	 */
	@Test
	public void labelsAndNumbersAreMapped() throws Exception {
		// Abe shares Ann's initial, and his rows come between hers
		Book.phones.add(new Object[] { 1, "555-12-34", Phone.TYPE_MOBILE, "", "Ann" });
		Book.phones.add(new Object[] { 3, "5", Phone.TYPE_HOME, null, "Abe" });
		Book.phones.add(new Object[] { 1, "+1 (555) 12-34", Phone.TYPE_WORK, "Office", "Ann" });
		Book.phones.add(new Object[] { 1, "1", Phone.TYPE_COMPANY_MAIN, null, "Ann" });
		Book.phones.add(new Object[] { 3, "6", Phone.TYPE_WORK, null, "Abe" });
		Book.phones.add(new Object[] { 1, "2", Phone.TYPE_FAX_HOME, null, "Ann" });
		Book.phones.add(new Object[] { 1, "3", 99, "Boat", "Ann" });
		Book.sips.add(new Object[] { 1, "ann-x@example.com", SipAddress.TYPE_OTHER, null });
		Book.sips.add(new Object[] { 1, "ann", SipAddress.TYPE_WORK, "Desk" });
		Book.phones.add(new Object[] { 2, "4", Phone.TYPE_PAGER, null, "Ben" });
		ContactsManager m = start(3);
		assertEquals("SIP_OTHER:ann-x@example.com:Other SIP_CUSTOM:ann:Desk MOBILE:5551234:Mobile"
				+ " WORK:+1 (555) 1234:Office MAIN:1:Company Main FAX_HOME:2:Home Fax CUSTOM:3:Boat",
				items(m.getContactById(1)));
		assertEquals("PAGER:4:Pager", items(m.getContactById(2)));
		// Abe's rows are interleaved with Ann's in the book, yet each contact gets only its own
		// rows.
		assertEquals("HOME:5:Home WORK:6:Work", items(m.getContactById(3)));
		// Ann lists before Abe though both start with A, so within one initial the order follows
		// the rows, not the rest of the name.
		assertEquals("[Ann, Abe, Ben]", names(m.getContacts().items));
	}

	/**
	 * Checks search, lookup by number, SIP address or name, and the display names and domains
	 * derived from addresses.
	 */
	@Test
	public void searchLookupsAndDisplayNames() throws Exception {
		Book.phones.add(new Object[] { 1, "555-12-34", Phone.TYPE_MOBILE, null, "Alice Cont" });
		Book.sips.add(new Object[] { 1, "cont2", SipAddress.TYPE_HOME, null });
		Book.phones.add(new Object[] { 2, "777", Phone.TYPE_HOME, null, "bob" });
		Book.phones.add(new Object[] { 3, "4444", Phone.TYPE_HOME, null, null });
		ContactsManager m = start(3);
		// Search ignores case; each of these results begins with a null name, and a null query
		// keeps every named contact.
		assertEquals("[null, Alice Cont]", names(m.filterContacts("ALI")));
		assertEquals("[null, Alice Cont, bob]", names(m.filterContacts(null)));
		assertEquals("[null]", names(m.filterContacts("zzz")));
		// Lookups match the number with its dashes removed, a SIP address, or the exact name.
		assertEquals(1, m.getContactByName("5551234").id);
		assertEquals(1, m.getContactByName("cont2").id);
		assertEquals(2, m.getContactByName("bob").id);

		// The scheme, host and port are stripped before lookup, so "sips:cont2@localhost:5061"
		// finds Alice by her SIP address.
		assertEquals("Alice Cont", ContactsManager.ContactFilter.resolveDisplayName("sip:5551234@localhost", m));
		assertEquals("Alice Cont", ContactsManager.ContactFilter.resolveDisplayName("sips:cont2@localhost:5061", m));
		assertEquals("bob", ContactsManager.ContactFilter.resolveDisplayName("777", m));
		// With no contact name, the user part of the address is returned: the nameless contact 3
		// gives 4444, an unknown 9999 gives 9999.
		assertEquals("4444", ContactsManager.ContactFilter.resolveDisplayName("sip:4444@localhost", m));
		assertEquals("9999", ContactsManager.ContactFilter.resolveDisplayName("sip:9999@host.org", m));
		assertNull(ContactsManager.ContactFilter.resolveDisplayName(null, m));

		// A bare user gets "@" and the domain; an address that already has a domain is unchanged;
		// null stays null.
		assertEquals("bob@localhost", ContactsManager.ContactFilter.addDomain("bob", "localhost"));
		assertEquals("sip:bob@a.org:5060", ContactsManager.ContactFilter.addDomain("sip:bob@a.org:5060", "localhost"));
		assertNull(ContactsManager.ContactFilter.addDomain(null, "localhost"));
	}

	/** Taps the dial pad's contact button and returns the given contact from the picker. */
	private static void pick(HomeActivity home, int id) {
		// The dial pad must call the system picker with request code 421; Book's contacts branch
		// answers the returned URI.
		home.findViewById(R.id.home_select_contact).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(421, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
	}

	/**
	 * A contact with one number fills the field with its digits and puts the cursor after them (7
	 * for "5551234"); a contact with several addresses offers a choice, SIP first.
	 */
	@Test
	public void dialPadContactButtonFillsTheNumberOrOffersAChoice() throws Exception {
		Book.phones.add(new Object[] { 1, "555-12-34", Phone.TYPE_MOBILE, null, "Ann" });
		Book.phones.add(new Object[] { 2, "777", Phone.TYPE_HOME, null, "Ben" });
		Book.sips.add(new Object[] { 2, "ben", SipAddress.TYPE_HOME, null });
		start(2);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		pick(home, 1);
		assertEquals("5551234", home.numberField.getText().toString());
		assertEquals(7, home.numberField.getSelectionStart());

		home.findViewById(R.id.home_delete_number).performLongClick();
		pick(home, 2);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[ben, 777]", Arrays.toString(shadowOf(choice).getItems()));
		// Item 1 is the phone number 777; the cursor lands at its end, 3.
		shadowOf(choice).clickOnItem(1);
		assertEquals("777", home.numberField.getText().toString());
		assertEquals(3, home.numberField.getSelectionStart());
	}

	private static ContactRecord favorite(int id, String name, String number, ContactItem.Label label) {
		ContactRecord r = new ContactRecord(id, name);
		r.phoneNum = number;
		// Description and type both come from the label, as its text and its ordinal.
		r.typeDescription = label.toString();
		r.phoneType = label.ordinal();
		return r;
	}

	private static String favorites(ContactsManager m) {
		List<String> s = new ArrayList<>();
		for (ContactRecord r : m.getFavorites())
			s.add(r.displayName + " " + r.phoneNum);
		return s.toString();
	}

	/**
	 * Favorites whose contact is gone (Ben) or whose number is gone (Ann's 222) are dropped after
	 * a reload.
	 */
	@Test
	public void favoritesArePrunedWhenTheirContactOrNumberIsGone() throws Exception {
		Book.phones.add(new Object[] { 1, "111", Phone.TYPE_MOBILE, null, "Ann" });
		Book.phones.add(new Object[] { 1, "222", Phone.TYPE_WORK, null, "Ann" });
		Book.phones.add(new Object[] { 2, "333", Phone.TYPE_HOME, null, "Ben" });
		ContactsManager m = start(2);
		assertEquals("[]", favorites(m));
		assertTrue(m.addFavorite(favorite(1, "Ann", "111", ContactItem.Label.MOBILE)));
		m.addFavorite(favorite(1, "Ann", "222", ContactItem.Label.WORK));
		m.addFavorite(favorite(2, "Ben", "333", ContactItem.Label.HOME));
		assertEquals("[Ann 111, Ann 222, Ben 333]", favorites(m));

		// Index 2 (Ben's 333) is removed first, so that index 1 still refers to Ann's 222.
		Book.phones.remove(2);
		Book.phones.remove(1);
		changed();
		loaded(1);
		assertEquals("[Ann 111]", favorites(m));
		// A second read must give the same pruned list.
		assertEquals("[Ann 111]", favorites(m));
	}

	/**
	 * Opens the detail screen for a number that belongs to no contact, with only a name and a
	 * phone as extras.
	 */
	private static ContactDetailActivity unknown(String name, String phone) {
		Intent intent = new Intent(Host.app(), ContactDetailActivity.class).putExtra("name", name).putExtra("phone", phone);
		return Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
	}

	private static Intent tapRow(ContactDetailActivity detail, int row) {
		ListView list = detail.findViewById(R.id.contact_details_listview);
		// Returns the intent the row started for a result, so the test can feed back its outcome.
		list.performItemClick(list.getChildAt(row), row, row);
		return shadowOf(detail).getNextStartedActivityForResult().intent;
	}

	/**
	 * An unknown number offers to create a contact or add to one. When the editor returns while
	 * the reload is still blocked, a dialog stays up until the reload ends, and then the saved
	 * contact is shown.
	 */
	@Test
	public void unknownNumberOffersTheEditorAndShowsTheSavedContact() throws Exception {
		Book.phones.add(new Object[] { 1, "111", Phone.TYPE_MOBILE, null, "Ann" });
		ContactsManager m = start(1);
		ContactDetailActivity carol = unknown("Carol", "5550000");
		String shown = Host.screenshot(carol, "contact-unknown");
		assertTrue(shown, shown.contains("[Carol] ") && shown.contains("[Other] [5550000] [Create New Contact] [Add to Existing Contact]"));
		carol.findViewById(R.id.detail_audio_call).performClick();
		// Without a login the call is refused with this toast.
		assertEquals("please login at first", ShadowToast.getTextOfLatestToast());

		// Row 1 creates a new contact with the name and phone filled in; row 2 edits an existing
		// one and passes only the phone.
		Intent create = tapRow(carol, 1);
		assertEquals(Intent.ACTION_INSERT, create.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, create.getData());
		assertEquals("Carol", create.getStringExtra("name"));
		assertEquals("5550000", create.getStringExtra("phone"));
		Intent add = tapRow(carol, 2);
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals("vnd.android.cursor.item/person", add.getType());
		assertEquals("5550000", add.getStringExtra("phone"));
		ContactDetailActivity dave = unknown("Dave", "5551111");
		Intent daveAdd = tapRow(dave, 2);

		// The editor saved both; Carol's screen comes back while the contacts still reload.
		Book.gate = new CountDownLatch(1);
		// Reset so the wait below sees only the reload that changed() starts.
		Book.querying = false;
		// Carol is saved as "555-0000"; matching her to 5550000 relies on the dashes being
		// removed.
		Book.phones.add(new Object[] { 3, "555-0000", Phone.TYPE_MOBILE, null, "Carol" });
		Book.phones.add(new Object[] { 4, "5551111", Phone.TYPE_HOME, null, "Dave" });
		changed();
		// Carol's result is delivered only once the reload is held at the gate, so it arrives
		// mid-load.
		Host.waitFor(() -> Book.querying, 5000);
		shadowOf(carol).receiveResult(create, Activity.RESULT_OK, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog shows while the reload is pending; releasing the gate lets the load finish,
		// which closes it and fills in Carol's contact.
		assertTrue(dialog.isShowing());
		Book.gate.countDown();
		loaded(3);
		Host.waitFor(() -> !dialog.isShowing() && carol.contact != null, 5000);
		assertTrue(Host.screenshot(carol, "contact-saved").contains("[Mobile] [5550000]"));

		// Dave's screen comes back after the reload.
		shadowOf(dave).receiveResult(daveAdd, Activity.RESULT_OK, null);
		// With the reload done, Dave's number resolves to contact 4.
		Host.waitFor(() -> dave.contact != null, 5000);
		assertEquals(4, dave.contact.id);
		assertTrue(Host.screenshot(dave, "contact-added").contains("[Home] [5551111]"));
	}
}
