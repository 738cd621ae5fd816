package app.call;

public interface Listener extends BaseListener {
    void handleCallback(String callId, CallSession callSession, CallHistoryProvider callHistory);
}
