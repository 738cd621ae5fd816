package app.call;

import android.graphics.Rect;

import java.util.UUID;

/**
 * One call. Observers get the reason of each state change, and a Rect when the remote video size
 * changes. SDK calls are skipped while sessionId is -1.
 */
public class CallSession2 extends ActiveCall {
	/** Any live call: not yet ending. */
	public static final class NotEndedFilter implements Filter {
		@Override
		public final boolean matches(Object o) {
			return ((CallSession2) o).state < 7;
		}
	}

	/** A call still connecting: incoming, dialling, ringing or early media. */
	public static final class ConnectingFilter implements Filter {
		@Override
		public final boolean matches(Object o) {
			int state = ((CallSession2) o).state;
			return state >= 2 && state <= 5;
		}
	}

	/** A call in progress and not on hold. */
	public static final class ActiveFilter implements Filter {
		@Override
		public final boolean matches(Object o) {
			CallSession2 call = (CallSession2) o;
			return call.state == 6 && !call.onHold;
		}
	}

	/** The call with this SDK session id; -1 matches nothing. */
	public static final class BySessionId implements Filter {
		private final long id;

		public BySessionId(long id) {
			this.id = id;
		}

		@Override
		public final boolean matches(Object o) {
			return id != -1 && ((CallSession2) o).sessionId == id;
		}
	}

	/** The call with this callId (the "ID" extra of the pending screen). */
	public static final class ByCallId implements Filter {
		private final String callId;

		public ByCallId(String callId) {
			this.callId = callId;
		}

		@Override
		public final boolean matches(Object o) {
			return ((CallSession2) o).callId.equals(callId);
		}
	}

	public final String callId = UUID.randomUUID().toString();
	public final String number;
	public final String contactName;
	/** Mode 2 audio, 3 video, 4 audio and video. */
	public final int callType;
	/** True for calls this side placed. */
	public final boolean autoDial;
	/** The history record of this call. */
	public final CallInfo callInfo;
	public String reason;
	public boolean videoEnabled;
	public boolean sendingVideo;
	public boolean loudspeaker;
	public boolean onHold;
	/** Microphone muted. */
	public boolean muted;
	public boolean recordingOn;
	public boolean addedToHistory;
	private boolean connected;

	/**
	 * @param type ordinal of the media mode: 1 audio, 2 video, 3 audio and video
	 * @param outgoing true for a call to be dialled on setState(3)
	 */
	public CallSession2(CallController engine, long sessionId, String number, String name, int type, boolean outgoing) {
		super(engine, sessionId);
		this.number = number;
		this.contactName = name;
		this.callType = CallModeMapper.map(type);
		this.videoEnabled = callType == 3 || callType == 4;
		this.autoDial = outgoing;
		callInfo = new CallInfo(videoEnabled, number, name);
		callInfo.state = outgoing ? CallEntry.CallState.Outgoing : CallEntry.CallState.Incoming;
		callInfo.setState(callInfo.state);
	}

	/**
	 * State 3 dials an outgoing call that has no session yet; a failed dial ends the call (7, 8).
	 */
	public void setState(int state, String reason) {
		this.state = state;
		this.reason = reason;
		if (state == 3 && autoDial && sessionId == -1) {
			long id = engine.sdk.call(number, videoEnabled);
			if (id <= 0) {
				setState(7, "call failed");
				setState(8, "call failed");
				return;
			}
			sessionId = id;
		}
		if (state == 6 && !connected) {
			connected = true;
			callInfo.inCallTime = System.currentTimeMillis();
			sendingVideo = videoEnabled;
		} else if (state == 7) {
			callInfo.endTime = System.currentTimeMillis();
			// A call that never connected is recorded as failed (placed) or missed (received).
			if (!connected) {
				if (autoDial) {
					callInfo.state = CallEntry.CallState.Failed;
				} else {
					callInfo.state = CallEntry.CallState.Missed;
					callInfo.seen = false;
				}
				callInfo.setState(callInfo.state);
			}
		}
		setChanged();
		notifyObservers(reason);
	}

	/** Answers with videoEnabled; 0 means answered. */
	public long answer() {
		if (sessionId == -1) {
			return -1;
		}
		int result = engine.sdk.answerCall(sessionId, videoEnabled);
		if (result == 0) {
			setState(6, null);
		}
		return result;
	}

	public void hold() {
		if (sessionId != -1 && engine.sdk.hold(sessionId) == 0) {
			onHold = true;
		}
	}

	public void unhold() {
		if (sessionId != -1 && engine.sdk.unHold(sessionId) == 0) {
			onHold = false;
		}
	}

	/** Rejects a received call (486 Busy Here). */
	public void terminate() {
		if (sessionId != -1) {
			engine.sdk.rejectCall(sessionId, 486);
		}
		setState(7, "terminate");
		setState(8, "terminate");
	}

	/** Hangs up a placed or connected call. */
	public void decline() {
		if (sessionId != -1) {
			engine.sdk.hangUp(sessionId);
		}
		setState(7, "terminate");
		setState(8, "terminate");
	}

	/** Sends '0'..'9', '*' or '#' as DTMF code 0..11 lasting 160 ms. */
	public void sendDigit(int dtmfMethod, char c, boolean playTone) {
		if (sessionId == -1) {
			return;
		}
		int code;
		if (c == '*') {
			code = 10;
		} else if (c == '#') {
			code = 11;
		} else {
			code = c - '0';
		}
		engine.sdk.sendDtmf(sessionId, dtmfMethod, code, 160, playTone);
	}

	/** Tells observers the remote video size. */
	public void notifyVideoSize(int width, int height) {
		setChanged();
		notifyObservers(new Rect(0, 0, width, height));
	}
}
