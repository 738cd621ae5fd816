/*
 * Handles connectivity broadcasts for a ListenerRegistry. On each one it asks ConnectivityManager
 * whether the Wi-Fi and mobile networks are connected, then passes both flags to the registry's
 * current listener.
 */
package app.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityReceiver extends BroadcastReceiver {
    private ListenerRegistry owner;

    ConnectivityReceiver(ListenerRegistry listenerRegistry) {
        this.owner = listenerRegistry;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean mobileConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing NetworkInfo counts as disconnected, and only CONNECTED counts as connected,
        // not CONNECTING.
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean wifiConnected = wifiInfo != null && NetworkInfo.State.CONNECTED == wifiInfo.getState();
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null && NetworkInfo.State.CONNECTED == mobileInfo.getState()) {
            mobileConnected = true;
        }
        // The listener is read from the registry at every broadcast, so one set or cleared after
        // registration takes effect on the next event. When none is set, the result is dropped.
        if (this.owner.listener != null) {
            this.owner.listener.onConnectivityChanged(wifiConnected, mobileConnected);
        }
    }
}
