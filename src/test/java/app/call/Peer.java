/*
 * Drives a second PortSipSdk as the far end of a test call or message. The constructor initializes
 * it and sets the user with password "pw" against localhost:5060, then blocks until registration
 * succeeds. Each SDK callback becomes a short text line on the events queue, and tests call expect
 * with a prefix to wait for the line they need. The session of the last incoming call is kept for
 * answering it, and close unregisters before tearing the SDK down.
 */
package app.call;

import com.portsip.PortSipSdk;
import com.portsip.SipEventListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The other party of a call or message: a second SDK registered at the SIP server as another user. */
final class Peer implements SipEventListener {
	final PortSipSdk sdk = new PortSipSdk();
	final String user;
	/**
	 * Filled by SDK callback threads and drained by expect on the test thread; any line that
	 * expect skips is lost.
	 */
	final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	/**
	 * Volatile because onInviteIncoming writes it from a callback thread while the test thread
	 * reads it.
	 */
	volatile long session;

	Peer(String user) throws InterruptedException {
		this.user = user;
		// Set before registerServer so that the registration result lands in this queue.
		sdk.setSipEventListener(this);
		sdk.initialize(0, false);
		sdk.setUser(user, user, user, "pw", "localhost", "localhost", 5060, null, 0, null, 0);
		sdk.registerServer(120, 0);
		expect("registered");
	}

	/** Waits for the next event that starts with the given text, skipping others; returns it. */
	String expect(String prefix) throws InterruptedException {
		// The ten-second deadline is polled in 100 ms steps, and a prefix not seen by then fails
		// the test. With "ringing" then "answered video=false" queued, expect("answered") drops
		// ringing and returns the second line.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			String event = events.poll(100, TimeUnit.MILLISECONDS);
			if (event != null && event.startsWith(prefix)) {
				return event;
			}
		}
		throw new AssertionError(user + " got no " + prefix);
	}

	void close() {
		sdk.unRegisterServer();
		sdk.uninitialize();
	}

	@Override
	public void onRegisterSuccess(String reason, int code) {
		events.add("registered");
	}

	@Override
	public void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String callee,
			boolean existsAudio, boolean existsVideo) {
		session = sessionId;
		events.add("incoming " + caller + " video=" + existsVideo);
	}

	@Override
	public void onInviteRinging(long sessionId, boolean existsEarlyMedia) {
		events.add("ringing");
	}

	@Override
	public void onInviteAnswered(long sessionId, boolean existsVideo) {
		events.add("answered video=" + existsVideo);
	}

	@Override
	public void onInviteFailure(long sessionId, String reason, int code) {
		events.add("failure " + code);
	}

	@Override
	public void onInviteClosed(long sessionId) {
		events.add("closed");
	}

	@Override
	public void onRemoteHold(long sessionId, boolean held) {
		events.add("hold " + held);
	}

	@Override
	public void onMessageReceived(String fromDisplayName, String from, String to, String mimeType,
			String subMimeType, byte[] data, int length) {
		events.add("message " + from + " " + new String(data, 0, length));
	}

	@Override
	public void onMessageSent(long messageId, boolean delivered, String reason, int code) {
		events.add("sent " + delivered);
	}

	@Override
	public void onReferReceived(long sessionId, String referTo) {
		events.add("refer " + referTo);
	}

	@Override
	public void onDtmfReceived(long sessionId, int code) {
		events.add("dtmf " + code);
	}
}
