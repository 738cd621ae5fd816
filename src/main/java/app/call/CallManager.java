/*
 * Keeps the app's call sessions in one list, capped at maxCalls (set to 2), and creates, looks up
 * and bulk-controls them. dialOutgoing and addIncoming build a CallSession2. They reject it when
 * the limit is hit, or for incoming calls when another session matches ConnectingFilter; otherwise
 * they append it with addCall, which also registers this manager as the session's observer.
 * Through update, a session that reports state 7 has its callInfo prepended once to the history
 * listener, and one that reports state 8 is removed from the list. The list is created lazily by
 * prepareCalls or getCalls, and the lookup and bulk methods read calls.items directly, so one of
 * those two must run first.
 */
package app.call;

import android.util.Log;

import java.util.Observable;
import java.util.Observer;

public final class CallManager extends BaseService implements CallManagerApi, Observer {
    /**
     * Set to true only through setEnabled, and only while fewer than maxCalls sessions exist.
     */
    private boolean enabled;

    private AccountList<CallSession2> calls;
    /**
     * Held apart from the list and changed only by setActiveCall, so removing a session in update
     * leaves this reference as it was.
     */
    private CallSession2 activeCall;
    /**
     * Fixed at 2 by the constructor; setEnabled, dialOutgoing and addIncoming all compare the
     * session count against it.
     */
    private int maxCalls;
    /**
     * Receives each session's callInfo through prepend in update.
     */
    private CallHistoryProvider   listener;

    public CallManager(CallHistoryProvider listener)
    {
        this.listener = listener;
        maxCalls = 2;
    }

    @Override
    public final boolean prepareCalls(AppContext ctx) {
        // Repeated calls keep the existing list, so sessions already added stay.
        if (this.calls == null) {
            this.calls = new AccountList<CallSession2>(true);
        }

        return true;
    }
    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final boolean setEnabled(boolean value) {
        boolean result = true;

        if (value) {

            int size = 0;

            // A list not yet created counts as zero calls.
            if (this.calls != null) {
                size = this.calls.items.size();
            }

            // Enabling is refused at or above the limit: with 2 sessions and maxCalls 2 this
            // returns false and leaves enabled as it was, while disabling always returns true.
            if (size >= this.maxCalls) {
                result = false;
            } else {
                this.enabled = true;
            }

        } else {
            this.enabled = false;
        }

        return result;
    }
    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final void setActiveCall(CallSession2 value) {
        this.activeCall = value;
    }

    @Override
    public final CallSession2 getActiveCall() {
        return this.activeCall;
    }

    @Override
    public final AccountList<CallSession2> getCalls() {
        if (this.calls == null) {
            this.calls = new AccountList<CallSession2>(true);
        }
        return this.calls;
    }
    @Override
    public final CallSession2 getLiveCall() {
        // Each lookup hands calls.items and a CallSession2 filter to ListMerger.findFirst, so the
        // list must already have been created.
        return ListMerger.findFirst(this.calls.items, new CallSession2.NotEndedFilter());
    }
    @Override
    public final CallSession2 getRingingCall() {
        return ListMerger.findFirst(this.calls.items, new CallSession2.ConnectingFilter());
    }
    @Override
    public final CallSession2 getCallInProgress() {
        return ListMerger.findFirst(this.calls.items, new CallSession2.ActiveFilter());
    }
    @Override
    public final CallSession2 getCallBySessionId(long sessionId) {
        return ListMerger.findFirst(this.calls.items, new CallSession2.BySessionId(sessionId));
    }
    @Override
    public final CallSession2 getCallById(String callId) {
        return ListMerger.findFirst(this.calls.items, new CallSession2.ByCallId(callId));
    }

    @Override
    public final synchronized boolean setMuted(boolean value) {
        // Only sessions whose flag differs are changed and sent to muteSession, so repeating the
        // same value sends nothing, and the requested value is returned either way.
        for (CallSession2 c : this.calls.items) {

            if (c.muted != value) {
                c.muted = value;
                c.engine.sdk.muteSession(c.sessionId, false, c.muted, false, false);
            }
        }

        return value;
    }

    private synchronized void addCall(CallSession2 call) {
        // Registering before insertion lets each later state change of the session reach update,
        // which does the history entry and the removal.
        call.addObserver(this);

        AccountList<CallSession2> list = this.calls;

        int location = list.items.size();

        Log.d("add", "location  " + location);

        // Inserting at index size appends, so the list keeps arrival order.
        list.add(location, call);
    }

    private synchronized void removeCall(CallSession2 call) {
        this.calls.remove(call);
    }

    @Override
    public final int getCallCount() {

        int callCount = 0;

        if (this.calls != null) {
            callCount = this.calls.items.size();
        }
        return callCount;
    }
    @Override
    public final int getMaxCalls() {
        return this.maxCalls;
    }
    @Override
    public final void syncConference() {
        // For each session: stop any recording, resume it if held, then join the conference when
        // the engine's conference flag is set, so unhold is called before joinToConference.
        for (CallSession2 c : this.calls.items) {
            if (c.recordingOn) {
                c.recordingOn = false;
                c.engine.sdk.stopRecord(c.sessionId);
            }

            if (c.onHold) {
                c.unhold();
            }

            if (c.engine.conference) {
                c.engine.sdk.joinToConference(c.sessionId);
            }
        }
    }
    @Override
    public final void startPending() {
        // Calls unhold on each held session and leaves the others as they are.
        for (CallSession2 c : this.calls.items) {
            if (c.onHold) {
                c.unhold();
            }
        }
    }
    @Override
    public final synchronized void holdOthers(CallSession2 ringing) {
        for (CallSession2 c : this.calls.items) {
            // Sessions already on hold and the one passed in, compared by identity, are skipped;
            // every other session is put on hold.
            if (!c.onHold) {
                if (c != ringing) {
                    c.hold();
                }
            }
        }
    }

    @Override
    public final synchronized void hangUpAll() {
        for (CallSession2 c : this.calls.items) {
            // Only sessions not on hold are declined; held sessions are left alone.
            if (!c.onHold) {
                c.decline();
            }
        }
    }

    @Override
    public final CallSession2 dialOutgoing(CallController engine, String name, String number, int type)
            throws CallLimitException
    {

        int calls = 0;

        if (this.calls != null) {
            calls = this.calls.items.size();
        }

        CallSession2 call;

        // Example: with 2 sessions and maxCalls 2, 2 <= 2 takes this branch; the session built
        // here is moved to states 7 and 8 but never passed to addCall, so it is neither in the
        // list nor observed by this manager.
        if (this.maxCalls <= calls) {
            call = new CallSession2(engine, -1, number, name, type, true);
            call.setState(7, "terminate");
            call.setState(8, "terminate");
            throw new CallLimitException();
        }

        call = new CallSession2(engine, -1, number, name, type, true);
        // addCall runs before setState(3), so this manager already observes the session when that
        // state is set.
        this.addCall(call);
        // Outgoing calls start with the loudspeaker off, while addIncoming turns it on.
        call.loudspeaker = false;
        call.engine.sdk.setLoudspeakerStatus(false);
        call.setState(3, null);

        return call;
    }
    @Override
    public final CallSession2 addIncoming(CallController engine, long callId, String name, String number, int callType)
            throws AppException, CallLimitException {

        CallSession2 call = new CallSession2(engine, callId, number, name, callType, false);

        // Video is on only for call types 3 and 4.
        call.videoEnabled = call.callType == 4 ||
                call.callType == 3;

        CallSession2 connected = ListMerger.findFirst(this.calls.items, new CallSession2.ConnectingFilter());

        // Any ConnectingFilter match rejects the call, and so does reaching maxCalls, as for an
        // outgoing call.
        if (connected != null) {
            // The rejected session is terminated and never added, so it does not count toward the
            // limit.
            call.terminate();
            throw new AppException();
        } else if (this.maxCalls <= this.getCallCount()) {
            call.terminate();
            throw new CallLimitException();
        } else {
            // Same order as for outgoing calls: observe and append first, then set the
            // loudspeaker, then set state 2.
            this.addCall(call);
            call.loudspeaker = true;
            call.engine.sdk.setLoudspeakerStatus(true);
            call.setState(2, null);
        }

        return call;
    }

    @Override
    public final void update(Observable observable, Object data) {

        // Notifications from anything but a CallSession2 are ignored.
        if (observable instanceof CallSession2) {
            CallSession2 call = (CallSession2) observable;
            // addedToHistory stops a session that reports state 7 more than once from being
            // prepended twice.
            if (call.state == 7 &&
                    !call.addedToHistory) {
                this.listener.prepend(call.callInfo);
                call.addedToHistory = true;
            }
            else if (call.state == 8){
                // A session reaching state 8 leaves the list, which frees a slot under maxCalls.
                this.removeCall(call);
            }
        }
    }
}
