/*
 * Listener variant that adds an asynchronous fetch taking a country code, a call session and a
 * call history provider.
 */
package app.call;

public interface Listener extends BaseListener {
    void fetchAsync(String countryCode, CallSession callSession, CallHistoryProvider callHistory);
}
