package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.ui.PortActivityPending;
import com.ellazo.ui.PortTabActivity;
import com.sun.net.httpserver.HttpServer;
import com.voipmost.kkmeet.R;

import gateway.SmsGateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Job 11: IM by SIP MESSAGE through kamailio and SMS through the HTTP gateway, in the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private final List<Peer> peers = new ArrayList<>();
	private SmsGateway gateway;

	@After
	public void tearDown() {
		Host.stopService();
		peers.forEach(Peer::close);
		if (gateway != null) {
			gateway.stop();
		}
	}

	private Peer peer(String user) throws InterruptedException {
		Peer peer = new Peer(user);
		peers.add(peer);
		return peer;
	}

	/** Opens the IM chat for a SIP user as the contact detail screen does. */
	private static FormViews imChat(String remote) {
		FormViews.startSmsChat(Robolectric.buildActivity(Activity.class).setup().get(), remote);
		return Host.next(FormViews.class);
	}

	/** The chat rows as the user sees them: "sender: text", "(failed)" when shown in red. */
	private static List<String> rows(FormViews chat) {
		ListView list = chat.findViewById(R.id.screen_chat_listView);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView content = row.findViewById(R.id.chat_content);
			rows.add(((TextView) row.findViewById(R.id.chat_with)).getText() + ": " + content.getText()
					+ (content.getCurrentTextColor() == Color.RED ? " (failed)" : ""));
		}
		return rows;
	}

	private static void send(FormViews chat, String text) {
		chat.composeField.setText(text);
		chat.sendButton.performClick();
	}

	/** The stored messages of the given type, reloaded from the database: "remote text state". */
	private static List<String> stored(SipEngine engine, int type) {
		engine.history.load();
		List<String> stored = new ArrayList<>();
		for (Object o : engine.history.getItems()) {
			CallEntry e = (CallEntry) o;
			if (e.mediaType == type) {
				stored.add(0, e.remoteParty + " " + ((CallSession) e).remoteUri + " " + e.state);
			}
		}
		return stored;
	}

	@Test
	public void imGoesThroughServerBothWays() throws Exception {
		SipEngine engine = Host.login("msgx1");
		Peer peer = peer("msgx2");
		FormViews chat = imChat("msgx2");

		assertFalse(chat.sendButton.isEnabled());
		chat.composeField.setText("hello");
		assertTrue(chat.sendButton.isEnabled());
		chat.sendButton.performClick();
		// shown as sent, not failed, while its report is on the way
		assertEquals(List.of("msgx1: hello"), rows(chat));
		assertEquals("message sip:msgx1@localhost hello", peer.expect("message"));
		assertEquals("", chat.composeField.getText().toString());
		Host.waitFor(() -> rows(chat).equals(List.of("msgx1: hello")), 10000);
		assertEquals(List.of("msgx2@localhost hello Outgoing"), stored(engine, 6));

		peer.sdk.sendOutOfDialogMessage("msgx1", "text", "plain", "hi back".getBytes(), 7);
		Host.waitFor(() -> rows(chat).size() == 2, 10000);
		assertEquals(List.of("msgx1: hello", "msgx2: hi back"), rows(chat));
		assertEquals(List.of("msgx2@localhost hello Outgoing", "msgx2@localhost hi back Incoming"), stored(engine, 6));
	}

	@Test
	public void imSendGateFailureFilterAndClear() throws Exception {
		// Not logged in: nothing is sent and the text stays.
		Host.app().startService(new Intent(Host.app(), AppContext.class));
		Host.startService();
		FormViews offline = imChat("msgx2");
		send(offline, "offline");
		assertEquals("offline", offline.composeField.getText().toString());
		assertTrue(offline.history.getItems().isEmpty());
		Host.stopService();

		SipEngine engine = Host.login("msgx1");
		peer("msgx2");
		engine.history.prepend(new CallInfo(false, "msgx2@localhost", "msgx2"));
		CallSession sms = new CallSession(5, "msgx2@localhost", "msgx2", CallEntry.CallState.Outgoing);
		sms.remoteUri = "an sms";
		engine.history.prepend(sms);
		FormViews nobody = imChat("msgx3nobody");
		send(nobody, "lost");
		FormViews chat = imChat("msgx2");
		send(chat, "found");
		// The unknown user's 404 comes back before the peer's 200.
		Host.waitFor(() -> rows(chat).equals(List.of("msgx1: found")), 10000);
		assertEquals(List.of("msgx1: lost (failed)"), rows(nobody));
		assertEquals(List.of("msgx3nobody@localhost lost Failed", "msgx2@localhost found Outgoing"), stored(engine, 6));

		// Clear entries (menu) empties the chat; calls and SMS stay in the history.
		assertTrue(shadowOf(chat).clickMenuItem(1));
		Host.waitFor(() -> rows(chat).isEmpty(), 10000);
		assertEquals(List.of(), stored(engine, 6));
		assertEquals(List.of("msgx2@localhost an sms Outgoing"), stored(engine, 5));
		assertEquals(1, engine.history.getItemList().filter(new CallSession.TypeMatcher(2)).size());
	}

	@Test
	public void smsGoesThroughGatewayWithPickedCountry() throws Exception {
		SipEngine engine = Host.login("msgx1");
		gateway = new SmsGateway(0);
		Host.app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putString("sms_gateway", "http://localhost:" + gateway.getPort() + "/sms").commit();
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();

		// The SMS tab opens the SMS screen: the receiver row and the country picker show; the pick is stored.
		PortTabActivity tabs = Robolectric.buildActivity(PortTabActivity.class).setup().get();
		Intent tab = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("message")).getContentAsIntent();
		FormViews picker = Robolectric.buildActivity(FormViews.class, tab).setup().get();
		assertEquals(picker.getString(R.string.string_sms), ((TextView) picker.findViewById(R.id.titlename)).getText().toString());
		assertEquals(View.VISIBLE, picker.findViewById(R.id.layout_receiver).getVisibility());
		View flag = picker.findViewById(R.id.country_code);
		assertEquals(View.VISIBLE, flag.getVisibility());
		flag.performClick();
		List<CountryItem> countries = HistoryDao.loadCountries(picker);
		int gb = 0;
		while (!"44".equals(countries.get(gb).dialCode)) {
			gb++;
		}
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(gb);
		assertEquals("44", engine.sipConfig.getStringSetting("ios_code", null));

		// The next SMS chat starts with that code: the gateway gets code + number.
		FormViews.startChatWithCode(from, null, null);
		FormViews chat = Host.next(FormViews.class);
		chat.receiverField.setText("5550100");
		send(chat, "by sms");
		Host.waitFor(() -> !gateway.messages.isEmpty() && rows(chat).equals(List.of("msgx1: by sms")), 10000);
		assertEquals(List.of(new SmsGateway.Message("445550100", "by sms")), gateway.messages);
		assertEquals(List.of("5550100 by sms Outgoing"), stored(engine, 5));

		// The gateway down: the message is marked failed.
		gateway.stop();
		send(chat, "no gateway");
		Host.waitFor(() -> rows(chat).size() == 2 && rows(chat).get(1).endsWith("(failed)"), 15000);
		assertEquals(List.of("5550100 by sms Outgoing", "5550100 no gateway Failed"), stored(engine, 5));

		// A gateway's answer is read whole, however long and in however many pieces.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 3; i++) {
					out.write("x".repeat(1000).getBytes());
					out.flush();
				}
			}
		});
		server.start();
		try {
			assertEquals("x".repeat(3000), UrlFetcher.fetchUrl("http://localhost:" + server.getAddress().getPort() + "/sms"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void chatCallsDetailsAndContactPick() throws Exception {
		// Not logged in: a call from the chat only toasts.
		Host.app().startService(new Intent(Host.app(), AppContext.class));
		Host.startService();
		imChat("msgx2").findViewById(R.id.chat_audio_call).performClick();
		assertEquals("please login at first", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		Host.stopService();

		SipEngine engine = Host.login("msgx1");
		Peer peer = peer("msgx2");
		FormViews chat = imChat("msgx2");
		chat.findViewById(R.id.btn_sure).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_more_selector).getVisibility());
		for (int id : new int[] { R.id.chat_audio_call, R.id.chat_video_call }) {
			chat.findViewById(id).performClick();
			CallSession2 call = Host.next(PortActivityPending.class).currentCall;
			assertEquals("incoming sip:msgx1@localhost video=" + (id == R.id.chat_video_call), peer.expect("incoming"));
			peer.sdk.rejectCall(peer.session, 486);
			Host.waitFor(() -> call.state == 8, 10000);
		}

		// Details: an unknown address goes as a raw "other" phone; a known contact by its id.
		chat.findViewById(R.id.chat_detail_message).performClick();
		Intent raw = Host.next(ContactDetailActivity.class).getIntent();
		assertEquals("msgx2 msgx2@localhost 7 true -1", raw.getStringExtra("name") + " " + raw.getStringExtra("phone")
				+ " " + raw.getIntExtra("phone_type", 0) + " " + raw.getBooleanExtra("FromChat", false) + " " + raw.getIntExtra("_id", 0));
		Contact bob = new Contact(7, "Bob");
		bob.addItem(ContactItem.Label.SIP_CUSTOM, "msgx2", "");
		bob.addItem(ContactItem.Label.MOBILE, "5550102", "");
		engine.contacts.getContacts().add(bob);
		chat.findViewById(R.id.chat_detail_message).performClick();
		assertEquals(7, Host.next(ContactDetailActivity.class).getIntent().getIntExtra("_id", 0));

		// A new IM chat's contact picker: the number chosen from the picked contact fills the receiver.
		FormViews fresh = imChat(null);
		pickContact(fresh, "7");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("5550102", fresh.receiverField.getText().toString());
		assertEquals("5550102@localhost", fresh.remoteAddress);

		// a picked contact with no number is not among the loaded ones: nothing changes
		RoboCursor none = pickContact(fresh, "8");
		assertEquals("5550102", fresh.receiverField.getText().toString());
		assertTrue(none.isClosed());
	}

	/** Taps the chat's contact button and returns the contact with this id from the picker; gives its cursor. */
	private static RoboCursor pickContact(FormViews chat, String id) {
		chat.findViewById(R.id.chat_select_contact).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK + " 453", pick.intent.getAction() + " " + pick.requestCode);
		Uri picked = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(List.of("_id"));
		cursor.setResults(new Object[][] { { id } });
		shadowOf(chat.getContentResolver()).setCursor(picked, cursor);
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		return cursor;
	}
}
