/*
 * Drives incoming calls end to end: each test logs the app in as one user with Host.login, makes
 * Peer callers that dial it, and waits until the pending screen is the next started activity.
 * Every peer goes into a list so tearDown closes all of them and stops the service, even after a
 * failed assertion. ring stores the caller's side of the session in callerSession, which later
 * hangUp calls from the caller rely on, so ring must come first. Tests then press accept, video
 * accept, hang-up or back, and check what the peer reports, the call state and the call count.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.ellazo.PortApplication;
import com.ellazo.ui.MainActivity;
import com.ellazo.ui.PortActivityPending;
import com.portsip.PortSipSdk;
import com.voipmost.kkmeet.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job: receive a call (issue 10). A peer calls the logged-in user; the pending screen answers or ends it. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
	private final List<Peer> peers = new ArrayList<>();
	private SipEngine engine;
	/**
	 * Session id on the caller's side of the latest ring; each ring overwrites it, so a test that
	 * needs an earlier one copies it first, as firstCall does.
	 */
	private long callerSession;

	@After
	public void tearDown() {
		peers.forEach(Peer::close);
		Host.stopService();
	}

	private Peer peer(String user) throws InterruptedException {
		Peer peer = new Peer(user);
		peers.add(peer);
		return peer;
	}

	/** The peer calls the app's user; returns the pending screen the app opens for it. */
	private PortActivityPending ring(Peer peer, boolean video) throws InterruptedException {
		// Waiting for the peer's "ringing" makes sure the app has received the call before the
		// pending screen is looked for.
		callerSession = peer.sdk.call(engine.sdk.user, video);
		peer.expect("ringing");
		// peekNextStartedActivity leaves the intent queued so Host.next can then take it; only a
		// PortActivityPending start ends the wait, within 10 seconds.
		Host.waitFor(() -> {
			Intent next = shadowOf(Host.app()).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(PortActivityPending.class.getName());
		}, 10000);
		return Host.next(PortActivityPending.class);
	}

	private static int shown(PortActivityPending screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	@Test
	public void incomingAudioCallIsAnsweredAndOpensCallScreen() throws Exception {
		engine = Host.login("recv1");
		Peer caller = peer("recv2");
		PortActivityPending pending = ring(caller, false);
		CallSession2 call = pending.currentCall;
		// An unanswered incoming call is in state 2 here and has the loudspeaker on both in the
		// call and in the sdk.
		assertEquals(2, call.state);
		assertTrue(call.loudspeaker && engine.sdk.loudspeaker);
		String texts = Host.screenshot(pending, "recv-incoming-audio");
		assertTrue(texts, texts.contains("[recv2] [Incoming audio call]"));
		assertEquals(View.VISIBLE, shown(pending, R.id.pending_accept_audiocall));
		assertEquals(View.GONE, shown(pending, R.id.pending_accept_videocall));

		// After an audio answer the caller sees video=false, the call moves to state 6, and the
		// pending screen finishes so the main call screen opens.
		pending.findViewById(R.id.pending_accept_audiocall).performClick();
		assertEquals("answered video=false", caller.expect("answered"));
		assertEquals(6, call.state);
		Host.waitFor(pending::isFinishing, 5000);
		MainActivity main = Host.next(MainActivity.class);
		assertFalse(main.isFinishing());

		// Ending the call from the caller's side must close the main call screen too.
		caller.sdk.hangUp(callerSession);
		Host.waitFor(main::isFinishing, 5000);
	}

	@Test
	public void videoCallShowsVideoAcceptAndAnsweringHoldsOrJoinsTheOtherCalls() throws Exception {
		engine = Host.login("recv3");
		Peer first = peer("recv4");
		Peer second = peer("recv5");
		ring(first, false).findViewById(R.id.pending_accept_audiocall).performClick();
		first.expect("answered");
		// Kept because the next ring overwrites callerSession.
		long firstCall = callerSession;

		PortActivityPending pending = ring(second, true);
		String texts = Host.screenshot(pending, "recv-incoming-video");
		assertTrue(texts, texts.contains("[recv5] [Incoming video call]"));
		assertEquals(View.VISIBLE, shown(pending, R.id.pending_accept_audiocall));
		assertEquals(View.VISIBLE, shown(pending, R.id.pending_accept_videocall));
		// Taking the second call with video answers it with video and puts the first caller on
		// hold.
		pending.findViewById(R.id.pending_accept_videocall).performClick();
		assertEquals("answered video=true", second.expect("answered"));
		assertEquals("hold true", first.expect("hold"));
		assertTrue(pending.currentCall.videoEnabled);

		// two calls are the limit: a third caller is turned away
		Peer third = peer("pick1");
		third.sdk.call("recv3", false);
		assertEquals("failure 486", third.expect("failure"));
		// The refused third call is not counted; the two answered calls stay.
		assertEquals(2, engine.callManager.getCallCount());

		// with a conference on (as the call screen's merge makes it) the answered call joins it; none is held
		first.sdk.hangUp(firstCall);
		Host.waitFor(() -> engine.callManager.getCallCount() == 1, 10000);
		// The conference flag is true only when createConference returns 0; syncConference then
		// passes it to the call manager before the next answer.
		engine.callController.conference = engine.sdk.createConference() == 0;
		engine.callManager.syncConference();
		PortActivityPending joining = ring(third, false);
		joining.findViewById(R.id.pending_accept_audiocall).performClick();
		third.expect("answered");
		// The joined session is in the conference and no session is held, unlike the hold seen
		// above.
		assertTrue(engine.sdk.sessions.get(joining.currentCall.sessionId).inConference);
		for (PortSipSdk.Session s : engine.sdk.sessions.values())
			assertFalse(s.held);
	}

	@Test
	public void answerAfterCallerGaveUpFailsAndScreenCloses() throws Exception {
		engine = Host.login("recv6");
		Peer caller = peer("recv7");
		PortActivityPending pending = ring(caller, false);
		CallSession2 call = pending.currentCall;
		caller.sdk.hangUp(callerSession);
		// The CANCEL ends the call on the SIP thread; the screen has not been refreshed yet.
		long end = System.currentTimeMillis() + 10000;
		// Plain sleeps poll the state set on the SIP thread without running the main looper; after
		// 10 seconds the loop stops waiting without failing, and the assertions below decide.
		while (call.state != 8 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Accepting a call that already ended shows call_failed_tips, closes the screen and leaves
		// no call.
		pending.findViewById(R.id.pending_accept_audiocall).performClick();
		assertEquals(Host.app().getString(R.string.call_failed_tips), ShadowToast.getTextOfLatestToast());
		Host.waitFor(pending::isFinishing, 5000);
		assertEquals(0, engine.callManager.getCallCount());
	}

	@Test
	public void hangUpRejectsIncomingAndEndsOutgoing() throws Exception {
		engine = Host.login("recv8");
		Peer peer = peer("recv9");
		PortActivityPending pending = ring(peer, false);
		// Hang-up on a ringing incoming call rejects it with 486 busy.
		pending.findViewById(R.id.pending_hanup_call).performClick();
		assertEquals("failure 486", peer.expect("failure"));
		Host.waitFor(pending::isFinishing, 5000);

		// dialOutgoing places the call and sendPendingIntent opens the pending screen for its
		// callId; the peer sees it arrive from recv8.
		CallSession2 out = engine.callManager.dialOutgoing(engine.callController, "recv9", "recv9", 1);
		((PortApplication) Host.app()).sendPendingIntent(out.callId);
		peer.expect("incoming sip:recv8@localhost video=false");
		pending = Host.next(PortActivityPending.class);
		String texts = Host.screenshot(pending, "recv-outgoing");
		assertTrue(texts, texts.contains("[Calling (audio)…]"));
		// An outgoing call's screen offers no accept button.
		assertEquals(View.GONE, shown(pending, R.id.pending_accept_audiocall));
		pending.findViewById(R.id.pending_hanup_call).performClick();
		peer.expect("closed");
		Host.waitFor(pending::isFinishing, 5000);
		assertEquals(0, engine.callManager.getCallCount());
	}

	@Test
	public void secondCallWhileConnectingIsRejectedAndHeldBackKeyEndsRinging() throws Exception {
		engine = Host.login("recv10");
		Peer first = peer("recv11");
		Peer second = peer("recv12");
		PortActivityPending pending = ring(first, false);
		// A second call arriving while the first is still ringing is refused with 486 and not
		// counted.
		second.sdk.call("recv10", false);
		assertEquals("failure 486", second.expect("failure"));
		assertEquals(1, engine.callManager.getCallCount());

		// A back press with repeat count 0 is ignored: after the main looper runs, the call is
		// still ringing in state 2 and the screen stays.
		pending.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pending.currentCall.state);
		assertFalse(pending.isFinishing());
		// The same key with repeat count 1, a held back key, rejects the ringing call with 486 and
		// closes the screen.
		pending.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
		assertEquals("failure 486", first.expect("failure"));
		Host.waitFor(pending::isFinishing, 5000);
	}
}
