package app.call;

import java.util.Observable;

/**
 * What screens read of a call without knowing its kind (see CallSession2).
 */
public abstract class ActiveCall extends Observable {
	public final CallController engine;
	/** -1 while the SDK has no session for the call. */
	public long sessionId;
	/** 1 none, 2 incoming, 3 dialling, 4 ringing, 5 early media, 6 in call, 7 ending, 8 ended. */
	public int state = 1;

	protected ActiveCall(CallController engine, long sessionId) {
		this.engine = engine;
		this.sessionId = sessionId;
	}
}
