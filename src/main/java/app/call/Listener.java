package app.call;

public interface Listener extends BaseListener {
    void fetchAsync(String callId, CallSession callSession, CallHistoryProvider callHistory);

    default void send(String callId, CallSession callSession, CallHistoryProvider callHistory) {
        fetchAsync(callId, callSession, callHistory);
    }
}
