/*
 * Drives the dial pad tab against a live SIP peer, checking three things: dialled calls that are
 * answered or rejected, how the number field is edited and when the app refuses to dial, and the
 * two-call limit with transfer by REFER. Each test gets its pad from pad(), which builds the
 * tabbed activity, takes the intent of its "home" tab and builds HomeActivity from that intent by
 * hand. The app's activity starts are queued by Robolectric and read in order, either by
 * nextStarted() or by Host.next(), which throws unless the next start is of the expected class.
 * Tests that need a peer keep it in the shared field so tearDown can close it.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ellazo.PortApplication;
import com.ellazo.ui.MainActivity;
import com.ellazo.ui.PortActivityPending;
import com.ellazo.ui.PortTabActivity;
import com.voipmost.kkmeet.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Dial pad (first tab), outgoing calls through the SIP server, and transfer. */
@RunWith(RobolectricTestRunner.class)
public class DialTest {
	/**
	 * Set only by tests that call a second user, and null otherwise; tearDown closes it even after
	 * a failed assertion.
	 */
	private Peer peer;

	@After
	public void tearDown() {
		// The service is destroyed before the peer is closed, so the app's SDK is shut down while
		// the peer is still reachable.
		Host.stopService();
		if (peer != null) {
			peer.close();
		}
	}

	/** The dial pad as PortTabActivity's first tab. */
	private static HomeActivity pad() {
		// The tab activity is built only to read the intent behind its "home" tab, because
		// Robolectric does not start tab content.
		PortTabActivity tabs = Robolectric.buildActivity(PortTabActivity.class).setup().get();
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("home")).getContentAsIntent();
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	/** Letters by keyboard, then the digits on the pad's keys. */
	private static void type(HomeActivity pad, String letters, int... keys) {
		// The cursor is moved to the end so that key clicks append after the letters; for example,
		// "dial" followed by key 2 gives "dial2".
		pad.numberField.setText(letters);
		pad.numberField.setSelection(letters.length());
		for (int key : keys) {
			pad.findViewById(key).performClick();
		}
	}

	private static boolean shown(HomeActivity pad, int id) {
		return pad.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Each call consumes one queued start, so a second call returns the start after it, or null
	 * once the queue is empty.
	 */
	private static String nextStarted() {
		Intent intent = shadowOf(Host.app()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void outgoingCallReachesPeerThenGoesInOrEnds() throws Exception {
		SipEngine engine = Host.login("dial1");
		peer = new Peer("dial2");
		HomeActivity pad = pad();
		// Gives "dial2", the peer's user name.
		type(pad, "dial", R.id.home_number2);

		pad.findViewById(R.id.home_video_call).performClick();
		// Throws unless the next started activity is the pending screen; otherwise the screen is
		// built from the app's own intent.
		PortActivityPending pending = Host.next(PortActivityPending.class);
		CallSession2 call = pending.currentCall;
		assertEquals("dial2", ((TextView) pending.findViewById(R.id.pending_remote)).getText().toString());
		assertEquals(pad.getString(R.string.pending_video_out),
				((TextView) pending.findViewById(R.id.pending_state)).getText().toString());
		assertEquals("incoming sip:dial1@localhost video=true", peer.expect("incoming"));
		// The peer answers with video; waitFor polls for up to 10 s and idles the main looper
		// between checks so SIP callbacks posted there can run.
		peer.sdk.answerCall(peer.session, true);
		Host.waitFor(() -> call.state == 6, 10000);
		assertEquals(MainActivity.class.getName(), nextStarted());
		// The first call is ended and the peer must report it closed before the field, still
		// "dial2", is dialled again.
		call.decline();
		peer.expect("closed");

		pad.findViewById(R.id.home_audio_call).performClick();
		PortActivityPending pending2 = Host.next(PortActivityPending.class);
		CallSession2 call2 = pending2.currentCall;
		assertEquals(pad.getString(R.string.pending_audio_out),
				((TextView) pending2.findViewById(R.id.pending_state)).getText().toString());
		assertEquals("incoming sip:dial1@localhost video=false", peer.expect("incoming"));
		// The peer rejects with SIP code 486 instead of answering, so the second call must end
		// without reaching the call screen.
		peer.sdk.rejectCall(peer.session, 486);
		Host.waitFor(() -> call2.state == 8, 10000);
		// After the rejection the manager holds no calls and the pending screen has finished
		// itself.
		assertEquals(0, engine.callManager.getCallCount());
		assertTrue(pending2.isFinishing());
	}

	@Test
	public void padEditsEmptyFieldAndLoginGate() throws Exception {
		// Starts the service without logging in, which leaves the account state at 0 for the gate
		// checks below.
		Host.app().startService(new Intent(Host.app(), AppContext.class));
		Host.startService();
		SipEngine engine = ((PortApplication) Host.app()).component;
		HomeActivity pad = pad();
		assertTrue(shown(pad, R.id.home_select_contact) && !shown(pad, R.id.home_delete_number));

		// digits and * # go in at the cursor; the delete button replaces the contact button
		type(pad, "", R.id.home_number1, R.id.home_number2, R.id.home_number3);
		// Worked trace: cursor after "1", then 5 gives "15|23", # gives "15#|23", and * gives
		// "15#*|23", which leaves the cursor at 4.
		pad.numberField.setSelection(1);
		pad.findViewById(R.id.home_number5).performClick();
		pad.findViewById(R.id.home_numbersharp).performClick();
		pad.findViewById(R.id.home_numberstar).performClick();
		assertEquals("15#*23", pad.numberField.getText().toString());
		assertEquals(4, pad.numberField.getSelectionStart());
		assertTrue(shown(pad, R.id.home_delete_number) && !shown(pad, R.id.home_select_contact));
		// delete takes the character before the cursor, none at the start
		pad.findViewById(R.id.home_delete_number).performClick();
		assertEquals("15#23", pad.numberField.getText().toString());
		assertEquals(3, pad.numberField.getSelectionStart());
		pad.numberField.setSelection(0);
		pad.findViewById(R.id.home_delete_number).performClick();
		assertEquals("15#23", pad.numberField.getText().toString());
		// long press clears and brings the contact button back
		pad.findViewById(R.id.home_delete_number).performLongClick();
		assertEquals("", pad.numberField.getText().toString());
		assertTrue(shown(pad, R.id.home_select_contact) && !shown(pad, R.id.home_delete_number));

		// an empty field takes the last history number and does not dial
		engine.history.prepend(new CallInfo(false, "dial8", "dial8"));
		// prepend puts the newest entry in front, so dial9, added after dial8, is the number the
		// empty field takes.
		engine.history.prepend(new CallInfo(false, "dial9", "dial9"));
		pad.findViewById(R.id.home_video_call).performClick();
		assertEquals("dial9", pad.numberField.getText().toString());
		assertNull(nextStarted());

		// not logged in, or logging in: a toast and no call
		assertEquals(0, engine.accountManager.getState());
		pad.findViewById(R.id.home_audio_call).performClick();
		assertEquals("please login at first", ShadowToast.getTextOfLatestToast());
		// The toast text differs between state 0 and state 2, and neither state creates a call or
		// opens a screen.
		engine.accountManager.setState(2, null);
		pad.findViewById(R.id.home_video_call).performClick();
		assertEquals("is on logining, please wait a moment", ShadowToast.getTextOfLatestToast());
		assertEquals(0, engine.callManager.getCallCount());
		assertNull(nextStarted());
	}

	@Test
	public void callLimitAndTransfer() throws Exception {
		SipEngine engine = Host.login("dial3");
		peer = new Peer("dial4");
		// The finally block hangs up every call even when an assertion fails.
		try {
			HomeActivity pad = pad();
			type(pad, "dial", R.id.home_number4);
			pad.findViewById(R.id.home_audio_call).performClick();
			CallSession2 first = Host.next(PortActivityPending.class).currentCall;
			peer.expect("incoming");
			peer.sdk.answerCall(peer.session, false);
			// Only the first call is answered; the second one keeps ringing at the peer.
			Host.waitFor(() -> first.state == 6, 10000);
			pad.findViewById(R.id.home_audio_call).performClick();
			peer.expect("incoming");

			// the limit is two calls: a third is not dialled
			pad.findViewById(R.id.home_audio_call).performClick();
			// Both the app's call count and the SDK's session map stay at two, so the third click
			// created nothing at either level.
			assertEquals(2, engine.callManager.getCallCount());
			assertEquals(2, engine.sdk.sessions.size());

			// the call screen's transfer button makes the call current and opens the pad
			engine.callManager.setActiveCall(first);
			// Drains every queued start, including the pending screens of both calls, so the
			// assertNull and the final nextStarted see only new starts.
			while (nextStarted() != null) {
			}
			// a history entry tapped at the limit: no call screen, the user is told
			engine.history.prepend(new CallInfo(false, "dial6", "dial6"));
			ListViewHost history = Robolectric.buildActivity(ListViewHost.class).setup().get();
			// The prepended entry is shown under the dialled filter, so the tab is switched before
			// row 0 is tapped.
			history.findViewById(R.id.rb_history_dialed).performClick();
			int toasts = ShadowToast.shownToastCount();
			history.listView.performItemClick(null, 0, 0);
			// Comparing against the earlier count proves that exactly one toast was shown for the
			// tap.
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(history.getString(R.string.call_limit_tips), ShadowToast.getTextOfLatestToast());
			assertNull(nextStarted());
			// A fresh pad shows the transfer button instead of the call buttons, because an active
			// call is now set.
			HomeActivity transfer = pad();
			assertTrue(shown(transfer, R.id.home_transfer_call));
			assertTrue(!shown(transfer, R.id.home_audio_call) && !shown(transfer, R.id.home_video_call));
			type(transfer, "dial", R.id.home_number5);
			transfer.findViewById(R.id.home_transfer_call).performClick();
			// The answered first call carries the REFER, which targets "dial5", the number typed
			// into the transfer pad.
			assertEquals("refer sip:dial5@localhost", peer.expect("refer"));
			// After the transfer the active call is cleared and the app returns to MainActivity.
			assertNull(engine.callManager.getActiveCall());
			assertEquals(MainActivity.class.getName(), nextStarted());
		} finally {
			// Ends both calls, including the one still ringing, so that no SIP session outlives
			// the test.
			engine.callManager.hangUpAll();
		}
	}
}
