/*
 * Checks the call history: call ends are logged and persist across a service restart, the history
 * tab filters entries into received and dialled and shows their durations, tapping a row redials
 * it, and deleting a row or clearing a filter reaches the database. Entries are built by call()
 * for CallInfo or directly as CallSession objects, then prepended or appended to the engine's
 * CallHistoryProvider. rows() first idles the main looper so that posted list changes take effect,
 * then renders each adapter row as "name media duration". describe() flattens every stored field
 * for round-trip comparison, and rowsWithId() counts rows straight from the history table through
 * its own DatabaseSession.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ellazo.PortApplication;
import com.ellazo.ui.PortActivityPending;
import com.ellazo.ui.PortTabActivity;
import com.voipmost.kkmeet.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode lets Host.screenshot draw real pixels from the history screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {
	/**
	 * Closed in tearDown when set; only the live-call test creates a peer.
	 */
	private Peer peer;

	@After
	public void tearDown() {
		Host.stopService();
		if (peer != null) {
			peer.close();
		}
	}

	/** Real call ends are logged, survive a restart, are filtered on the history tab and redialled. */
	@Test
	public void callsAreLoggedKeptAndRedialled() throws Exception {
		SipEngine engine = Host.login("hist1");
		peer = new Peer("hist2");
		// a dialled call, answered and hung up after more than a second
		CallSession2 out = engine.callManager.dialOutgoing(engine.callController, "hist2", "hist2", 1);
		peer.expect("incoming");
		peer.sdk.answerCall(peer.session, false);
		// Waiting for more than 1100 ms after connection ensures that the logged duration is at
		// least one second, which the dialled row check below relies on.
		Host.waitFor(() -> out.state == 6 && System.currentTimeMillis() - out.callInfo.inCallTime > 1100, 10000);
		out.decline();
		peer.expect("closed");
		// a received call the caller cancels: missed
		long in = peer.sdk.call("hist1", false);
		Host.waitFor(() -> engine.callManager.getCallCount() == 1, 10000);
		peer.sdk.hangUp(in);
		Host.waitFor(() -> engine.history.getItems().size() == 2, 10000);
		// Discards the screens queued by both calls so that the redial below is the next start
		// Host.next reads.
		shadowOf(Host.app()).clearNextStartedActivities();

		// Restarting and logging in again gives a fresh engine, so the two entries must come from
		// storage, newest first.
		Host.stopService();
		SipEngine again = Host.login("hist1");
		List<CallEntry> loaded = again.history.getItems();
		assertEquals(2, loaded.size());
		assertEquals(CallEntry.CallState.Missed, loaded.get(0).state);
		assertEquals(CallEntry.CallState.Outgoing, loaded.get(1).state);

		PortTabActivity tabs = Robolectric.buildActivity(PortTabActivity.class).setup().get();
		Intent tab = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("history")).getContentAsIntent();
		ListViewHost screen = Robolectric.buildActivity(ListViewHost.class, tab).setup().get();
		// The received filter shows the unanswered call with no connected time; the pattern allows
		// any text around hist2 in the name.
		List<String> received = rows(screen);
		assertEquals(1, received.size());
		assertTrue(received.get(0), received.get(0).matches(".*hist2.* Audio 00:00:00"));
		screen.findViewById(R.id.rb_history_dialed).performClick();
		List<String> dialled = rows(screen);
		assertEquals(1, dialled.size());
		// The dialled row must show between 1 and 59 seconds, matching the wait of more than a
		// second before the hang-up.
		assertTrue(dialled.get(0), dialled.get(0).matches("hist2 Audio 00:00:[0-5]\\d") && !dialled.get(0).endsWith(":00"));
		// radio drawables animate their change; the paused looper never runs that animation
		screen.getWindow().getDecorView().jumpDrawablesToCurrentState();
		Host.screenshot(screen, "history");

		// Tapping a row redials its number, here as an audio call, which opens the pending screen.
		screen.listView.performItemClick(null, 0, 0);
		Host.next(PortActivityPending.class);
		peer.expect("incoming sip:hist1@localhost video=false");
		// Ends the redial through the new engine's first call so that the peer sees it closed
		// before tearDown.
		again.callManager.getCalls().items.get(0).decline();
		peer.expect("closed");
	}

	/** append, prepend, update and load keep every field of each kind of entry. */
	@Test
	public void entriesRoundTripPerKind() {
		CallHistoryProvider history = startService().history;
		// Connected from 10000 to 60000, with seen and localParty also set so that the round trip
		// covers them.
		CallInfo audio = call(false, "hist5@localhost", "Ann", CallEntry.CallState.Incoming, 10000, 60000);
		audio.seen = true;
		audio.localParty = "hist1@localhost";
		// Passing 0 as the end makes call() store an end time of 2000; update later changes it to
		// 5000.
		CallInfo video = call(true, "hist6", "", CallEntry.CallState.Failed, 0, 0);
		// CallSession entries also carry remoteUri and label, which describe() compares as well.
		CallSession sms = new CallSession(5, "5551234", "5551234", CallEntry.CallState.Outgoing);
		sms.remoteUri = "hello";
		sms.label = "44";
		sms.localParty = "hist1@localhost";
		CallSession im = new CallSession(6, "hist7@localhost", "Bob", CallEntry.CallState.Failed);
		im.remoteUri = "hi";
		history.append(audio);
		// Prepending in this order leaves im, sms, video, audio as the list order.
		for (CallEntry e : new CallEntry[] { video, sms, im }) {
			history.prepend(e);
		}
		im.state = CallEntry.CallState.Incoming;
		im.seen = true;
		im.endTime = 90000;
		// update has to rewrite the stored row, or the reload would bring back im's earlier state
		// and end time.
		history.update(im);
		video.endTime = 5000;
		history.update(video);

		List<String> before = describe(history.getItems());
		assertTrue(history.load());
		assertEquals(before, describe(history.getItems()));
		// After load() the list holds new objects instead of the ones that were added, so the
		// equal descriptions must come from storage.
		assertTrue(history.getItems().get(0) != im);
	}

	/** Filters, duration, the more button, a tap when logged out, delete one and clear filtered. */
	@Test
	public void screenFiltersDeletesAndClears() throws Exception {
		CallHistoryProvider history = startService().history;
		history.prepend(call(false, "hist5", "Ann", CallEntry.CallState.Incoming, 10000, 70000));
		history.prepend(call(true, "hist6@localhost", "", CallEntry.CallState.Missed, 0, 0));
		history.prepend(call(false, "hist7", "Cy", CallEntry.CallState.Outgoing, 5000, 35000));
		history.prepend(call(true, "hist8", "Di", CallEntry.CallState.Failed, 0, 0));
		history.prepend(new CallSession(6, "hist9", "Ed", CallEntry.CallState.Incoming));
		// Newest first, the list becomes 555, Ed, Di, Cy, hist6, Ann.
		history.prepend(new CallSession(5, "555", "555", CallEntry.CallState.Outgoing));
		ListViewHost screen = Robolectric.buildActivity(ListViewHost.class).setup().get();

		// The received filter shows the missed and incoming audio/video entries but not Ed's
		// CallSession; hist6 has no name, so its number is shown without "@localhost". Ann ran
		// from 10000 to 70000, that is 60 s, shown as 00:01:00.
		assertEquals(List.of("hist6 Audio/Video 00:00:00", "Ann Audio 00:01:00"), rows(screen));
		screen.findViewById(R.id.rb_history_dialed).performClick();
		// Cy ran from 5000 to 35000, that is 30 s; Di failed and shows no time.
		assertEquals(List.of("Di Audio/Video 00:00:00", "Cy Audio 00:00:30"), rows(screen));

		// Row 0 of the dialled filter is Di, so the more button opens contact details with Di's
		// number and an _id of -1.
		View row = screen.listView.getAdapter().getView(0, null, screen.listView);
		row.findViewById(R.id.history_detail_more).performClick();
		Intent detail = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("hist8", detail.getStringExtra("phone"));
		assertEquals(-1, detail.getIntExtra("_id", 0));

		// While logged out, tapping a row only shows a toast and starts nothing.
		screen.listView.performItemClick(null, 0, 0);
		assertEquals(screen.getString(R.string.please_login_tips), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());

		// long press the failed call and confirm
		CallEntry failed = (CallEntry) screen.listView.getItemAtPosition(0);
		screen.listView.getOnItemLongClickListener().onItemLongClick(screen.listView, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(List.of("Cy Audio 00:00:30"), rows(screen));
		assertEquals(5, history.getItems().size());
		// The deleted entry leaves both the memory list, which goes from 6 to 5, and its database
		// row; 5 rows remain.
		assertEquals(0, rowsWithId(failed.id));
		assertEquals(5, rowsWithId(-1));

		// clear all clears the dialled calls only
		shadowOf(screen).clickMenuItem(0);
		assertEquals(List.of(), rows(screen));
		assertEquals(4, history.getItems().size());
		assertEquals(4, rowsWithId(-1));
		screen.findViewById(R.id.rb_history_received).performClick();
		assertEquals(2, rows(screen).size());

		// a video call logged on another thread reaches the list on the main thread only
		Thread logger = new Thread(() -> history.prepend(new CallSession(3, "hist4", "Vi", CallEntry.CallState.Incoming)));
		logger.start();
		logger.join();
		// Right after join the adapter still counts 2, because the prepend from the other thread
		// has not reached the list yet.
		assertEquals(2, screen.listView.getAdapter().getCount());
		// rows() idles the main looper, and after that the new entry shows first; its kind 3 is
		// shown as "Video".
		assertEquals("Vi Video 00:00:00", rows(screen).get(0));
	}

	private static SipEngine startService() {
		// Queues the start request that Host.startService then builds the service from; no login
		// follows, so the account state stays 0.
		Host.app().startService(new Intent(Host.app(), AppContext.class));
		Host.startService();
		return ((PortApplication) Host.app()).component;
	}

	/** A call entry as CallSession2 leaves it: connected from inCall to end when inCall > 0. */
	private static CallInfo call(boolean video, String number, String name, CallEntry.CallState state,
			long inCall, long end) {
		CallInfo e = new CallInfo(video, number, name);
		e.state = state;
		e.startTime = 1000;
		e.inCallTime = inCall;
		// A call with no end is given an end of 2000, after its start of 1000.
		e.endTime = end > 0 ? end : 2000;
		return e;
	}

	private static List<String> describe(List<CallEntry> entries) {
		List<String> out = new ArrayList<>();
		for (CallEntry e : entries) {
			// The simple class name keeps CallInfo and CallSession entries with equal fields
			// apart.
			String s = e.getClass().getSimpleName() + " " + e.mediaType + " " + e.remoteParty + " "
					+ e.displayName + " " + e.localParty + " " + e.state + " " + e.seen + " " + e.startTime + " "
					+ e.inCallTime + " " + e.endTime;
			if (e instanceof CallSession) {
				s += " " + ((CallSession) e).remoteUri + " " + ((CallSession) e).label;
			}
			out.add(s);
		}
		return out;
	}

	/** Name, media and duration of each row the history list shows. */
	private static List<String> rows(ListViewHost screen) {
		// Runs posted work first, so the adapter reflects the latest changes to the history.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = screen.listView.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row for each position.
			View v = adapter.getView(i, null, screen.listView);
			rows.add(text(v, R.id.history_detail_remote) + " " + text(v, R.id.history_detail_avType) + " "
					+ text(v, R.id.history_detail_call_time));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Rows of the history table with this id; -1 counts all rows. */
	private static int rowsWithId(int id) {
		// Uses a separate session so that the query reads the stored table rather than the
		// in-memory list; both the database and its helper are closed afterwards.
		DatabaseSession s = new DatabaseSession();
		s.open(Host.app());
		try (Cursor c = id == -1 ? s.database.rawQuery("select count(*) from history", null)
				: s.database.rawQuery("select count(*) from history where id = ?", new String[] { String.valueOf(id) })) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			s.database.close();
			s.helper.close();
		}
	}
}
