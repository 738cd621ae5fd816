package app.call;

/**
 * History entry of a call: mode 4 (audio and video) for a video call, else 2 (audio).
 */
public class CallInfo extends CallEntry
{
	public CallInfo(boolean video, String remoteParty, String displayName)
	{
		super(video ? 4 : 2, remoteParty, displayName);
	}
}
