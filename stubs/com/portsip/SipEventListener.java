// Stand-in for the outside SIP SDK, written from the app's calls: the events PortSipSdk reports.
// They arrive on the SIP stack's own thread.
package com.portsip;

public interface SipEventListener {
	default void onRegisterSuccess(String reason, int code) {}
	default void onRegisterFailure(String reason, int code) {}
	/** caller and callee are SIP URIs ("sip:user@domain"). */
	default void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String callee,
			boolean existsAudio, boolean existsVideo) {}
	default void onInviteTrying(long sessionId) {}
	default void onInviteRinging(long sessionId, boolean existsEarlyMedia) {}
	default void onInviteAnswered(long sessionId, boolean existsVideo) {}
	default void onInviteFailure(long sessionId, String reason, int code) {}
	/** The remote side ended the call (BYE, or CANCEL before an answer). */
	default void onInviteClosed(long sessionId) {}
	default void onRemoteHold(long sessionId, boolean held) {}
	default void onVideoSize(long sessionId, int width, int height) {}
	default void onMessageReceived(String fromDisplayName, String from, String to, String mimeType,
			String subMimeType, byte[] data, int length) {}
	default void onMessageSent(long messageId, boolean delivered, String reason, int code) {}
	default void onReferReceived(long sessionId, String referTo) {}
	default void onDtmfReceived(long sessionId, int code) {}
}
