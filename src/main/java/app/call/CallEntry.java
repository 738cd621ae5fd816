package app.call;

/**
 * One history entry: a call (CallInfo) or a message (CallSession). mediaType is the mode
 * 1..7 (ordinal + 1): 2 audio, 3 video, 4 audio and video, 5 SMS, 6 IM.
 */
public abstract class CallEntry
{
	/**
	 * Stored by ordinal in the history table: keep this order and append new constants at the end.
	 */
	public enum CallState
	{
		Outgoing, Incoming, Missed, Failed;

		/** Inverse of ordinal(). */
		public static CallState fromValue(int value)
		{
			return values()[value];
		}
	}

	/** History row id, set by CallHistoryProvider.prepend (-1 when the insert failed). */
	public int id;
	public final int mediaType;
	public final String remoteParty;
	public final String displayName;
	public String localParty;
	/** Times in ms (System.currentTimeMillis); 0 when not set. */
	public long startTime;
	public long endTime;
	public long inCallTime;
	public boolean seen;
	public CallState state = CallState.Outgoing;

	public CallEntry(int mediaType, String remoteParty, String displayName)
	{
		this.mediaType = mediaType;
		this.remoteParty = remoteParty;
		this.displayName = displayName;
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * State hook, called after the caller has assigned state; it sets state again.
	 */
	public void setState(CallState state)
	{
		this.state = state;
	}
}
