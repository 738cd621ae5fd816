package app.call;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.ellazo.PortApplication;
import com.portsip.SipEventListener;

/**
 * Turns SDK events into account, call and history changes. Events come on the SIP stack's
 * thread; observers that touch views move to the UI thread themselves.
 */
public final class SdkEventHandler implements SipEventListener {
	private final SipEngine engine;
	private final Application app;

	public SdkEventHandler(SipEngine engine, Application app) {
		this.engine = engine;
		this.app = app;
	}

	/** "sip:user@domain" -> "user@domain", the form the screens and history use. */
	private static String stripScheme(String uri) {
		if (uri != null && uri.startsWith("sip:")) {
			return uri.substring(4);
		}
		return uri;
	}

	@Override
	public void onRegisterSuccess(String reason, int code) {
		engine.accountManager.setState(1, reason);
	}

	@Override
	public void onRegisterFailure(String reason, int code) {
		engine.accountManager.setState(0, reason);
		engine.listeners.releaseWifiLock();
	}

	@Override
	public void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String callee,
			boolean existsAudio, boolean existsVideo) {
		// Ordinal of the media mode: 1 audio, 2 video, 3 audio and video.
		int type = existsVideo ? (existsAudio ? 3 : 2) : 1;
		String number = stripScheme(caller);
		String name = callerDisplayName == null || callerDisplayName.isEmpty() ? number : callerDisplayName;
		try {
			CallSession2 call = engine.callManager.addIncoming(engine.callController, sessionId, name, number, type);
			((PortApplication) app).sendPendingIntent(call.callId);
		} catch (AppException | CallLimitException e) {
			// addIncoming has already rejected the call.
			e.printStackTrace();
		}
	}

	@Override
	public void onInviteTrying(long sessionId) {
		CallSession2 call = engine.callManager.getCallBySessionId(sessionId);
		if (call != null) {
			call.setState(3, null);
		}
	}

	@Override
	public void onInviteRinging(long sessionId, boolean existsEarlyMedia) {
		CallSession2 call = engine.callManager.getCallBySessionId(sessionId);
		if (call != null) {
			call.setState(existsEarlyMedia ? 5 : 4, null);
		}
	}

	@Override
	public void onInviteAnswered(long sessionId, boolean existsVideo) {
		CallSession2 call = engine.callManager.getCallBySessionId(sessionId);
		if (call != null) {
			call.videoEnabled = existsVideo;
			call.setState(6, null);
		}
	}

	@Override
	public void onInviteFailure(long sessionId, String reason, int code) {
		CallSession2 call = engine.callManager.getCallBySessionId(sessionId);
		if (call != null) {
			call.setState(7, reason);
			call.setState(8, reason);
		}
	}

	@Override
	public void onInviteClosed(long sessionId) {
		CallSession2 call = engine.callManager.getCallBySessionId(sessionId);
		if (call != null) {
			call.setState(7, "closed");
			call.setState(8, "closed");
			// State 8 has removed the call, so the count is of the calls left.
			if (engine.callController.conference && engine.callManager.getCallCount() <= 1) {
				engine.sdk.destroyConference();
				engine.callController.conference = false;
			}
		}
	}

	@Override
	public void onVideoSize(long sessionId, int width, int height) {
		CallSession2 call = engine.callManager.getCallBySessionId(sessionId);
		if (call != null) {
			call.notifyVideoSize(width, height);
		}
	}

	@Override
	public void onMessageReceived(String fromDisplayName, String from, String to, String mimeType,
			String subMimeType, byte[] data, int length) {
		String remote = stripScheme(from);
		String name = fromDisplayName == null || fromDisplayName.isEmpty() ? remote : fromDisplayName;
		CallSession message = new CallSession(6, remote, name, CallEntry.CallState.Incoming);
		message.remoteUri = new String(data, 0, length);
		message.localParty = stripScheme(to);
		message.seen = false;
		engine.history.prepend(message);
	}

	@Override
	public void onMessageSent(long messageId, boolean delivered, String reason, int code) {
		// The chat adds the message to the history on the main thread right after sending it, so
		// the report is handled there, after that.
		new Handler(Looper.getMainLooper()).post(() -> {
			CallSession message = engine.history.findById(messageId);
			if (message != null) {
				message.state = delivered ? CallEntry.CallState.Outgoing : CallEntry.CallState.Failed;
				message.setState(message.state);
				engine.history.update(message);
				engine.history.getItemList().update(null, null);
			}
		});
	}
}
