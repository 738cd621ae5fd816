/*
 * Declares the call manager: it prepares and enables calling, holds the call list and the active
 * call, and finds calls by state, SDK session id or callId. It also mutes, syncs the conference,
 * holds or hangs up calls, and creates outgoing and incoming calls, which throw CallLimitException
 * when too many calls would be open at once.
 */
package app.call;

public interface CallManagerApi
{
	boolean prepareCalls(AppContext ctx);

	boolean isReady();

	boolean setEnabled(boolean value);

	boolean isEnabled();

	void setActiveCall(CallSession2 value);

	CallSession2 getActiveCall();

	AccountList<CallSession2> getCalls();

	CallSession2 getLiveCall();

	CallSession2 getRingingCall();

	CallSession2 getCallInProgress();

	CallSession2 getCallBySessionId(long sessionId);

	CallSession2 getCallById(String callId);

	boolean setMuted(boolean value);

	int getCallCount();

	int getMaxCalls();

	void syncConference();

	void startPending();

	void holdOthers(CallSession2 ringing);

	void hangUpAll();

	CallSession2 dialOutgoing(CallController engine, String name, String number, int type) throws CallLimitException;

	CallSession2 addIncoming(CallController engine, long callId, String name, String number, int callType)
			throws AppException, CallLimitException;
}
