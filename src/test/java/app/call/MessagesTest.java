package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.voipmost.kkmeet.R;

import gateway.SmsGateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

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
			if (e.type == type) {
				stored.add(0, e.remoteParty + " " + ((CallSession) e).remoteUri + " " + e.state);
			}
		}
		return stored;
	}

	@Test
	public void imGoesThroughServerBothWays() throws Exception {
		SipEngine engine = Host.login("msg1");
		Peer peer = peer("msg2");
		FormViews chat = imChat("msg2");

		assertFalse(chat.sendButton.isEnabled());
		chat.composeField.setText("hello");
		assertTrue(chat.sendButton.isEnabled());
		chat.sendButton.performClick();
		assertEquals("message sip:msg1@localhost hello", peer.expect("message"));
		assertEquals("", chat.composeField.getText().toString());
		Host.waitFor(() -> rows(chat).equals(List.of("msg1: hello")), 10000);
		assertEquals(List.of("msg2@localhost hello Outgoing"), stored(engine, 6));

		peer.sdk.sendOutOfDialogMessage("msg1", "text", "plain", "hi back".getBytes(), 7);
		Host.waitFor(() -> rows(chat).size() == 2, 10000);
		assertEquals(List.of("msg1: hello", "msg2: hi back"), rows(chat));
		assertEquals(List.of("msg2@localhost hello Outgoing", "msg2@localhost hi back Incoming"), stored(engine, 6));
	}

	@Test
	public void imSendGateFailureFilterAndClear() throws Exception {
		// Not logged in: nothing is sent and the text stays.
		Host.app().startService(new Intent(Host.app(), AppContext.class));
		Host.startService();
		FormViews offline = imChat("msg2");
		send(offline, "offline");
		assertEquals("offline", offline.composeField.getText().toString());
		assertTrue(offline.history.getItems().isEmpty());
		Host.stopService();

		SipEngine engine = Host.login("msg1");
		peer("msg2");
		engine.history.add(new CallInfo(false, "msg2@localhost", "msg2"));
		CallSession sms = new CallSession(5, "msg2@localhost", "msg2", CallEntry.CallState.Outgoing);
		sms.remoteUri = "an sms";
		engine.history.add(sms);
		FormViews nobody = imChat("msg3nobody");
		send(nobody, "lost");
		FormViews chat = imChat("msg2");
		send(chat, "found");
		// The unknown user's 404 comes back before the peer's 200.
		Host.waitFor(() -> rows(chat).equals(List.of("msg1: found")), 10000);
		assertEquals(List.of("msg1: lost (failed)"), rows(nobody));
		assertEquals(List.of("msg3nobody@localhost lost Failed", "msg2@localhost found Outgoing"), stored(engine, 6));

		// Clear entries (menu) empties the chat; calls and SMS stay in the history.
		assertTrue(shadowOf(chat).clickMenuItem(1));
		Host.waitFor(() -> rows(chat).isEmpty(), 10000);
		assertEquals(List.of(), stored(engine, 6));
		assertEquals(List.of("msg2@localhost an sms Outgoing"), stored(engine, 5));
		assertEquals(1, engine.history.getItemList().filter(new CallSession.TypeMatcher(2)).size());
	}

	@Test
	public void smsGoesThroughGatewayWithPickedCountry() throws Exception {
		SipEngine engine = Host.login("msg1");
		gateway = new SmsGateway(0);
		Host.app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putString("sms_gateway", "http://localhost:" + gateway.getPort() + "/sms").commit();
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();

		// With no remote, the receiver row and the country picker show; the pick is stored.
		FormViews.startChatWithCode(from, null, null);
		FormViews picker = Host.next(FormViews.class);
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
		Host.waitFor(() -> !gateway.messages.isEmpty() && rows(chat).equals(List.of("msg1: by sms")), 10000);
		assertEquals(List.of(new SmsGateway.Message("445550100", "by sms")), gateway.messages);
		assertEquals(List.of("5550100 by sms Outgoing"), stored(engine, 5));

		// The gateway down: the message is marked failed.
		gateway.stop();
		send(chat, "no gateway");
		Host.waitFor(() -> rows(chat).size() == 2 && rows(chat).get(1).endsWith("(failed)"), 15000);
		assertEquals(List.of("5550100 by sms Outgoing", "5550100 no gateway Failed"), stored(engine, 5));
	}
}
