// Stand-in for the outside SIP SDK, written from the app's calls. SIP signalling is handed to the JAIN-SIP stack
// (javax.sip interfaces only); media is a device: the values given are kept in public fields and nothing more.
package com.portsip;

import android.view.SurfaceView;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ReferToHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Return codes: 0 ok; -1 not initialized (or no user set, or initialized twice); -2 unknown session or wrong call
 * state; -3 the SIP stack refused. Session and message ids come from one counter per instance, starting at 1.
 */
public class PortSipSdk {
	/** One call; its public fields keep the media values given for it. */
	public static class Session {
		public final long id;
		public final boolean outgoing;
		public boolean video, answered, held, sendingVideo, inConference;
		public boolean mutedIncomingAudio, mutedOutgoingAudio, mutedIncomingVideo, mutedOutgoingVideo;
		public String recordFile;
		public SurfaceView remoteVideoWindow;
		/** Digits sent as RFC 2833 events (method 0), kept only. */
		public final List<Integer> rtpDtmf = new ArrayList<>();
		String callId, toTag;
		Dialog dialog;
		ClientTransaction invite;
		ServerTransaction incoming;
		boolean closed, sized;

		Session(long id, boolean outgoing) {
			this.id = id;
			this.outgoing = outgoing;
		}
	}

	private static final String DTMF = "0123456789*#ABCD";

	public int transport;
	public boolean enableLog;
	public String user, displayName, authName, password, userDomain, sipServer, stunServer, outboundServer;
	public int sipPort, stunPort, outboundPort, registerExpires, registerRetries;
	/** Forwarding target, null when forwarding is off. */
	public String forwardTarget;
	public boolean forwardBusyOnly;
	public final Set<Integer> audioCodecs = new LinkedHashSet<>(), videoCodecs = new LinkedHashSet<>();
	public int audioRtpPortMin, audioRtpPortMax, videoRtpPortMin, videoRtpPortMax;
	public boolean vad, cng, videoNack, loudspeaker, localVideoShown, videoDecoderCallback, conference;
	public int aec, ans, agc, srtpPolicy, videoBitrate, videoFrameRate, videoWidth, videoHeight, videoOrientation,
			videoDeviceId;
	public SurfaceView localVideoWindow, conferenceVideoWindow;
	/** Live calls by session id. */
	public final Map<Long, Session> sessions = new ConcurrentHashMap<>();

	private SipEventListener events = new SipEventListener() {};
	private SipStack stack;
	private SipProvider provider;
	private ListeningPoint point;
	private HeaderFactory headers;
	private AddressFactory addresses;
	private MessageFactory messages;
	private Timer timer;
	private TimerTask refresh;
	private final AtomicLong ids = new AtomicLong();
	private String registerCallId;
	private long registerSeq, sdpVersion;
	private boolean registering, registered;

	public PortSipSdk() {
	}

	public void setSipEventListener(SipEventListener listener) {
		events = listener;
	}

	/** Starts a SIP stack on UDP 127.0.0.1 and a free port (transport is kept only). */
	public int initialize(int transport, boolean enableLog) {
		if (stack != null)
			return -1;
		this.transport = transport;
		this.enableLog = enableLog;
		try {
			SipFactory factory = SipFactory.getInstance();
			factory.setPathName("gov.nist");
			Properties p = new Properties();
			p.setProperty("javax.sip.STACK_NAME", "sdk-" + UUID.randomUUID());
			p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
			stack = factory.createSipStack(p);
			headers = factory.createHeaderFactory();
			addresses = factory.createAddressFactory();
			messages = factory.createMessageFactory();
			int port;
			try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
				port = s.getLocalPort();
			}
			point = stack.createListeningPoint("127.0.0.1", port, ListeningPoint.UDP);
			provider = stack.createSipProvider(point);
			provider.addSipListener(new Listener());
			timer = new Timer(true);
			return 0;
		} catch (Exception e) {
			uninitialize();
			return -3;
		}
	}

	public void uninitialize() {
		if (timer != null)
			timer.cancel();
		if (stack != null) {
			stack.stop();
			SipFactory.getInstance().resetFactory();
		}
		stack = null;
		timer = null;
		sessions.clear();
		registering = registered = false;
	}

	public int setUser(String user, String displayName, String authName, String password, String userDomain,
			String sipServer, int sipPort, String stunServer, int stunPort, String outboundServer, int outboundPort) {
		if (stack == null)
			return -1;
		this.user = user;
		this.displayName = displayName;
		this.authName = authName;
		this.password = password;
		this.userDomain = userDomain;
		this.sipServer = sipServer;
		this.sipPort = sipPort;
		this.stunServer = stunServer;
		this.stunPort = stunPort;
		this.outboundServer = outboundServer;
		this.outboundPort = outboundPort;
		return 0;
	}

	/** Sends REGISTER to sipServer:sipPort and renews it; reports the first result (and any later failure). */
	public int registerServer(int expires, int retryTimes) {
		if (stack == null || user == null)
			return -1;
		registerExpires = expires;
		// retryTimes is only stored; this stub never re-sends a failed REGISTER, while the real
		// SDK retries up to that many times.
		registerRetries = retryTimes;
		registering = true;
		return register(expires);
	}

	public int unRegisterServer() {
		if (stack == null || user == null)
			return -1;
		registering = registered = false;
		if (refresh != null)
			refresh.cancel();
		return register(0);
	}

	public void enableCallForward(boolean forBusyOnly, String target) {
		forwardBusyOnly = forBusyOnly;
		forwardTarget = target;
	}

	public void disableCallForward() {
		forwardTarget = null;
	}

	/** callee: "user", "user@domain" or "sip:user@domain". Returns the session id, or a negative code. */
	public long call(String callee, boolean video) {
		if (stack == null || user == null)
			return -1;
		try {
			URI to = target(callee);
			Session s = new Session(ids.incrementAndGet(), true);
			s.callId = provider.getNewCallId().getCallId();
			s.video = video;
			Request r = request(Request.INVITE, to, s.callId, 1);
			sdp(r, video, "sendrecv");
			s.invite = provider.getNewClientTransaction(r);
			s.invite.setApplicationData(s);
			s.dialog = s.invite.getDialog();
			sessions.put(s.id, s);
			s.invite.sendRequest();
			return s.id;
		} catch (Exception e) {
			return -3;
		}
	}

	public int answerCall(long sessionId, boolean video) {
		return act(sessionId, s -> {
			if (s.outgoing || s.answered)
				throw new IllegalStateException();
			s.video = video && s.video;
			Response ok = response(s.incoming.getRequest(), Response.OK, s.toTag);
			sdp(ok, s.video, "sendrecv");
			s.incoming.sendResponse(ok);
			s.answered = true;
		});
	}

	public int rejectCall(long sessionId, int code) {
		return act(sessionId, s -> {
			if (s.outgoing || s.answered)
				throw new IllegalStateException();
			sessions.remove(s.id);
			s.incoming.sendResponse(response(s.incoming.getRequest(), code, s.toTag));
		});
	}

	/** CANCEL (or a 603 to an incoming call) before an answer, BYE after. */
	public int hangUp(long sessionId) {
		return act(sessionId, s -> {
			sessions.remove(s.id);
			s.closed = true;
			if (s.answered)
				send(s, dialogRequest(s, Request.BYE));
			else if (s.outgoing)
				provider.getNewClientTransaction(s.invite.createCancel()).sendRequest();
			else
				s.incoming.sendResponse(response(s.incoming.getRequest(), Response.DECLINE, s.toTag));
		});
	}

	public int hold(long sessionId) {
		return reInvite(sessionId, true);
	}

	public int unHold(long sessionId) {
		return reInvite(sessionId, false);
	}

	public int refer(long sessionId, String referTo) {
		return act(sessionId, s -> {
			Request r = dialogRequest(s, Request.REFER);
			r.addHeader(headers.createReferToHeader(addresses.createAddress(target(referTo))));
			send(s, r);
		});
	}

	/** method 1 sends a SIP INFO (application/dtmf-relay); others (0: RFC 2833) are kept in Session.rtpDtmf. */
	public int sendDtmf(long sessionId, int method, int code, int duration, boolean playTone) {
		return act(sessionId, s -> {
			if (method != 1) {
				// No RTP is sent in this stub; the real SDK sends the digit as an RTP event in the
				// call's media.
				s.rtpDtmf.add(code);
				return;
			}
			Request r = dialogRequest(s, Request.INFO);
			r.setContent("Signal=" + DTMF.charAt(code) + "\r\nDuration=" + duration + "\r\n",
					headers.createContentTypeHeader("application", "dtmf-relay"));
			send(s, r);
		});
	}

	/** Sends MESSAGE through the server; returns the message id reported later by onMessageSent. */
	public long sendOutOfDialogMessage(String to, String mimeType, String subMimeType, byte[] message, int messageLength) {
		if (stack == null || user == null)
			return -1;
		try {
			Request r = request(Request.MESSAGE, target(to), provider.getNewCallId().getCallId(), 1);
			r.setContent(Arrays.copyOf(message, messageLength), headers.createContentTypeHeader(mimeType, subMimeType));
			long id = ids.incrementAndGet();
			ClientTransaction ct = provider.getNewClientTransaction(r);
			ct.setApplicationData(id);
			ct.sendRequest();
			return id;
		} catch (Exception e) {
			return -3;
		}
	}

	// Media: kept only.

	public void clearAudioCodec() {
		audioCodecs.clear();
	}

	public void addAudioCodec(int codec) {
		audioCodecs.add(codec);
	}

	public void clearVideoCodec() {
		videoCodecs.clear();
	}

	public void addVideoCodec(int codec) {
		videoCodecs.add(codec);
	}

	public void setRtpPortRange(int audioMin, int audioMax, int videoMin, int videoMax) {
		audioRtpPortMin = audioMin;
		audioRtpPortMax = audioMax;
		videoRtpPortMin = videoMin;
		videoRtpPortMax = videoMax;
	}

	public void enableVAD(boolean enable) {
		vad = enable;
	}

	public void enableAEC(int mode) {
		aec = mode;
	}

	public void enableANS(int mode) {
		ans = mode;
	}

	public void enableAGC(int mode) {
		agc = mode;
	}

	public void enableCNG(boolean enable) {
		cng = enable;
	}

	public void setVideoNackStatus(boolean enable) {
		videoNack = enable;
	}

	/** sessionId -1: all calls. */
	public void setVideoBitrate(long sessionId, int bitrate) {
		// sessionId is ignored and one value serves all calls, while the real SDK sets the bitrate
		// of the session given.
		videoBitrate = bitrate;
	}

	public void setVideoFrameRate(long sessionId, int frameRate) {
		// sessionId is ignored here too; the real SDK sets the frame rate of the given session.
		videoFrameRate = frameRate;
	}

	public void setVideoResolution(int width, int height) {
		videoWidth = width;
		videoHeight = height;
	}

	public void setSrtpPolicy(int policy) {
		srtpPolicy = policy;
	}

	public void setVideoOrientation(int degrees) {
		videoOrientation = degrees;
	}

	public void setVideoDeviceId(int id) {
		videoDeviceId = id;
	}

	/** When on, onVideoSize reports videoWidth x videoHeight once a call with video is answered. */
	public void enableVideoDecoderCallback(boolean enable) {
		videoDecoderCallback = enable;
	}

	public void setLoudspeakerStatus(boolean enable) {
		loudspeaker = enable;
	}

	public void displayLocalVideo(boolean enable) {
		localVideoShown = enable;
	}

	public int setLocalVideoWindow(SurfaceView view) {
		localVideoWindow = view;
		return 0;
	}

	public void setConferenceVideoWindow(SurfaceView view) {
		conferenceVideoWindow = view;
	}

	public int setRemoteVideoWindow(long sessionId, SurfaceView view) {
		return act(sessionId, s -> s.remoteVideoWindow = view);
	}

	public int sendVideo(long sessionId, boolean send) {
		return act(sessionId, s -> s.sendingVideo = send);
	}

	public int muteSession(long sessionId, boolean incomingAudio, boolean outgoingAudio, boolean incomingVideo,
			boolean outgoingVideo) {
		return act(sessionId, s -> {
			s.mutedIncomingAudio = incomingAudio;
			s.mutedOutgoingAudio = outgoingAudio;
			s.mutedIncomingVideo = incomingVideo;
			s.mutedOutgoingVideo = outgoingVideo;
		});
	}

	/** Keeps dir/name in Session.recordFile; the other options are ignored. */
	public int startRecord(long sessionId, String dir, String name, boolean option, int p1, int p2, int p3, int p4) {
		// No file is written here; the real SDK records the call's media to that file.
		return act(sessionId, s -> s.recordFile = dir + "/" + name);
	}

	public int stopRecord(long sessionId) {
		return act(sessionId, s -> s.recordFile = null);
	}

	public int createConference() {
		conference = true;
		return 0;
	}

	public int joinToConference(long sessionId) {
		return act(sessionId, s -> s.inConference = true);
	}

	public void destroyConference() {
		conference = false;
		for (Session s : sessions.values())
			s.inConference = false;
	}

	// SIP

	private interface Action {
		void run(Session s) throws Exception;
	}

	private int act(long sessionId, Action action) {
		Session s = sessions.get(sessionId);
		if (s == null)
			return -2;
		try {
			action.run(s);
			return 0;
		} catch (IllegalStateException e) {
			return -2;
		} catch (Exception e) {
			return -3;
		}
	}

	private int reInvite(long sessionId, boolean hold) {
		return act(sessionId, s -> {
			Request r = dialogRequest(s, Request.INVITE);
			r.addHeader(contact());
			sdp(r, s.video, hold ? "sendonly" : "sendrecv");
			send(s, r);
			s.held = hold;
		});
	}

	private int register(int expires) {
		try {
			if (registerCallId == null)
				registerCallId = provider.getNewCallId().getCallId();
			Request r = request(Request.REGISTER, addresses.createSipURI(null, userDomain), registerCallId, ++registerSeq);
			r.setHeader(headers.createToHeader(((FromHeader) r.getHeader(FromHeader.NAME)).getAddress(), null));
			r.addHeader(headers.createExpiresHeader(expires));
			ClientTransaction ct = provider.getNewClientTransaction(r);
			ct.setApplicationData(expires > 0 ? "register" : null);
			ct.sendRequest();
			return 0;
		} catch (Exception e) {
			return -3;
		}
	}

	private void registered(int code, String reason) {
		// No credentials are ever sent here, so a 401 or 407 challenge ends in onRegisterFailure.
		// The real SDK answers such a challenge with the stored auth name and password.
		if (code >= 300) {
			registered = false;
			events.onRegisterFailure(reason, code);
		} else if (code >= 200 && registering) {
			refresh = new TimerTask() {
				public void run() {
					register(registerExpires);
				}
			};
			timer.schedule(refresh, registerExpires * 750L);
			if (!registered) {
				registered = true;
				events.onRegisterSuccess(reason, code);
			}
		}
	}

	/** An out-of-dialog request from this user, routed through the server. */
	private Request request(String method, URI to, String callId, long seq) throws Exception {
		Address from = addresses.createAddress(addresses.createSipURI(user, userDomain));
		if (displayName != null && !displayName.isEmpty())
			from.setDisplayName(displayName);
		Request r = messages.createRequest(to, method, headers.createCallIdHeader(callId),
				headers.createCSeqHeader(seq, method), headers.createFromHeader(from, tag()),
				headers.createToHeader(addresses.createAddress(to), null),
				new ArrayList<>(List.of(headers.createViaHeader("127.0.0.1", point.getPort(), ListeningPoint.UDP, null))),
				headers.createMaxForwardsHeader(70));
		r.addHeader(contact());
		SipURI server = addresses.createSipURI(null, sipServer);
		server.setPort(sipPort);
		server.setLrParam();
		r.addHeader(headers.createRouteHeader(addresses.createAddress(server)));
		return r;
	}

	private Request dialogRequest(Session s, String method) throws Exception {
		if (!s.answered)
			throw new IllegalStateException();
		return s.dialog.createRequest(method);
	}

	private void send(Session s, Request r) throws Exception {
		ClientTransaction ct = provider.getNewClientTransaction(r);
		ct.setApplicationData(s);
		s.dialog.sendRequest(ct);
	}

	private Response response(Request r, int code, String toTag) throws Exception {
		Response resp = messages.createResponse(code, r);
		if (toTag != null)
			((ToHeader) resp.getHeader(ToHeader.NAME)).setTag(toTag);
		if (code > 100 && code < 300)
			resp.addHeader(contact());
		return resp;
	}

	private ContactHeader contact() throws Exception {
		SipURI uri = addresses.createSipURI(user, "127.0.0.1");
		uri.setPort(point.getPort());
		return headers.createContactHeader(addresses.createAddress(uri));
	}

	private URI target(String to) throws Exception {
		if (to.startsWith("sip:"))
			to = to.substring(4);
		return addresses.createURI("sip:" + (to.contains("@") ? to : to + "@" + sipServer));
	}

	private void sdp(Message m, boolean video, String direction) throws Exception {
		String a = "a=" + direction + "\r\n";
		// The offer is fixed at audio port 40000 payload 0 and video port 40002 payload 34,
		// ignoring the codecs and RTP ranges set earlier. The real SDK builds it from those
		// settings.
		m.setContent("v=0\r\no=- 1 " + ++sdpVersion + " IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=audio 40000 RTP/AVP 0\r\n" + a + (video ? "m=video 40002 RTP/AVP 34\r\n" + a : ""),
				headers.createContentTypeHeader("application", "sdp"));
	}

	private static String body(Message m) {
		byte[] b = m.getRawContent();
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	private static boolean hasVideo(String sdp) {
		return sdp.contains("m=video ") && !sdp.contains("m=video 0 ");
	}

	private static String tag() {
		return Integer.toHexString(ThreadLocalRandom.current().nextInt());
	}

	private Session find(Request r) {
		String callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
		for (Session s : sessions.values())
			if (callId.equals(s.callId))
				return s;
		return null;
	}

	private void incoming(Request r, ServerTransaction st) throws Exception {
		if (forwardTarget != null && (!forwardBusyOnly || !sessions.isEmpty())) {
			Response moved = response(r, Response.MOVED_TEMPORARILY, tag());
			moved.addHeader(headers.createContactHeader(addresses.createAddress(target(forwardTarget))));
			st.sendResponse(moved);
			return;
		}
		Session s = new Session(ids.incrementAndGet(), false);
		String sdp = body(r);
		s.callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
		s.video = hasVideo(sdp);
		s.incoming = st;
		s.dialog = st.getDialog();
		s.toTag = tag();
		sessions.put(s.id, s);
		st.sendResponse(response(r, Response.RINGING, s.toTag));
		Address from = ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress();
		events.onInviteIncoming(s.id, from.getDisplayName() == null ? "" : from.getDisplayName(),
				from.getURI().toString(), ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().getURI().toString(),
				sdp.contains("m=audio "), s.video);
	}

	private void inviteResponse(ResponseEvent e, Session s) throws Exception {
		Response r = e.getResponse();
		int code = r.getStatusCode();
		if (code >= 200 && code < 300) {
			Dialog d = e.getDialog();
			d.sendAck(d.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
			if (s.answered)
				return;
			s.answered = true;
			s.dialog = d;
			if (s.closed) {
				// hung up while the answer was on its way
				send(s, d.createRequest(Request.BYE));
				return;
			}
			s.video = hasVideo(body(r));
			events.onInviteAnswered(s.id, s.video);
			videoSize(s);
		} else if (s.answered || s.closed) {
			return;
		} else if (code == 100) {
			events.onInviteTrying(s.id);
		} else if (code < 200) {
			events.onInviteRinging(s.id, !body(r).isEmpty());
		} else {
			sessions.remove(s.id);
			events.onInviteFailure(s.id, r.getReasonPhrase(), code);
		}
	}

	/** Once per answered call with video, when the decoder callback is on. */
	private void videoSize(Session s) {
		if (s.video && videoDecoderCallback && !s.sized) {
			s.sized = true;
			events.onVideoSize(s.id, videoWidth, videoHeight);
		}
	}

	private class Listener implements SipListener {
		public void processRequest(RequestEvent e) {
			Request r = e.getRequest();
			Session s = find(r);
			try {
				if (Request.ACK.equals(r.getMethod())) {
					if (s != null)
						videoSize(s);
					return;
				}
				ServerTransaction st = e.getServerTransaction();
				if (st == null)
					st = provider.getNewServerTransaction(r);
				switch (r.getMethod()) {
				case Request.INVITE:
					if (s == null || ((ToHeader) r.getHeader(ToHeader.NAME)).getTag() == null) {
						incoming(r, st);
						break;
					}
					boolean held = body(r).contains("a=sendonly") || body(r).contains("a=inactive");
					Response ok = response(r, Response.OK, null);
					sdp(ok, s.video, held ? "recvonly" : "sendrecv");
					st.sendResponse(ok);
					events.onRemoteHold(s.id, held);
					break;
				case Request.CANCEL:
					st.sendResponse(response(r, Response.OK, null));
					if (s != null && !s.answered && sessions.remove(s.id) != null) {
						s.incoming.sendResponse(response(s.incoming.getRequest(), Response.REQUEST_TERMINATED, s.toTag));
						events.onInviteClosed(s.id);
					}
					break;
				case Request.BYE:
					st.sendResponse(response(r, Response.OK, null));
					if (s != null && sessions.remove(s.id) != null)
						events.onInviteClosed(s.id);
					break;
				case Request.MESSAGE:
					st.sendResponse(response(r, Response.OK, null));
					ContentTypeHeader type = (ContentTypeHeader) r.getHeader(ContentTypeHeader.NAME);
					byte[] data = r.getRawContent() == null ? new byte[0] : r.getRawContent();
					Address from = ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress();
					events.onMessageReceived(from.getDisplayName() == null ? "" : from.getDisplayName(),
							from.getURI().toString(), ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().getURI().toString(),
							type == null ? "text" : type.getContentType(), type == null ? "plain" : type.getContentSubType(),
							data, data.length);
					break;
				case Request.INFO:
					st.sendResponse(response(r, Response.OK, null));
					String info = body(r);
					int i = info.indexOf("Signal=");
					if (s != null && i >= 0)
						events.onDtmfReceived(s.id, DTMF.indexOf(info.substring(i + 7).trim().charAt(0)));
					break;
				case Request.REFER:
					st.sendResponse(response(r, Response.ACCEPTED, null));
					if (s != null)
						events.onReferReceived(s.id,
								((ReferToHeader) r.getHeader(ReferToHeader.NAME)).getAddress().getURI().toString());
					break;
				default:
					st.sendResponse(response(r, Response.METHOD_NOT_ALLOWED, null));
				}
			} catch (Exception x) {
				// a retransmission that already has its transaction, or a request the stack refused
			}
		}

		public void processResponse(ResponseEvent e) {
			Response r = e.getResponse();
			ClientTransaction ct = e.getClientTransaction();
			Object data = ct == null ? null : ct.getApplicationData();
			try {
				if (data instanceof Long id) {
					if (r.getStatusCode() >= 200)
						events.onMessageSent(id, r.getStatusCode() < 300, r.getReasonPhrase(), r.getStatusCode());
				} else if ("register".equals(data)) {
					registered(r.getStatusCode(), r.getReasonPhrase());
				} else if (data instanceof Session s && Request.INVITE.equals(ct.getRequest().getMethod())) {
					inviteResponse(e, s);
				}
			} catch (Exception x) {
				// the stack refused the ACK or BYE
			}
		}

		public void processTimeout(TimeoutEvent e) {
			if (e.isServerTransaction())
				return;
			Object data = e.getClientTransaction().getApplicationData();
			if (data instanceof Long id)
				events.onMessageSent(id, false, "Request Timeout", Response.REQUEST_TIMEOUT);
			else if ("register".equals(data))
				registered(Response.REQUEST_TIMEOUT, "Request Timeout");
			else if (data instanceof Session s && !s.answered && sessions.remove(s.id) != null)
				events.onInviteFailure(s.id, "Request Timeout", Response.REQUEST_TIMEOUT);
		}

		public void processIOException(IOExceptionEvent e) {
		}

		public void processTransactionTerminated(TransactionTerminatedEvent e) {
		}

		public void processDialogTerminated(DialogTerminatedEvent e) {
		}
	}
}
