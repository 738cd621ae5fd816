/*
 * Tracks connectivity for the call layer and manages a Wi-Fi lock. start stores the context, gets
 * the WifiManager and registers a ConnectivityReceiver that reports to the package-visible
 * listener field. stop unregisters the receiver and releases the lock. acquireWifiLockIfNeeded
 * uses the active network and two boolean settings to decide whether calls may use Wi-Fi, taking a
 * full Wi-Fi lock, or mobile data. It records success in lockHeld until releaseWifiLock clears the
 * flag. acquireWifiLockIfNeeded uses the context stored by start, so start must run first.
 */
package app.call;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.voipmost.kkmeet.R;

public final class ListenerRegistry implements BaseListener {
    private AppContext context;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Set by callers. ConnectivityReceiver reads this field on every broadcast.
     */
    ConnectivityListener listener;
    private boolean lockHeld;
    private boolean receiverRegistered;
    private boolean started;
    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;

    @Override
    public final boolean start(AppContext appContext) {
        this.context = appContext;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager the receiver is never registered and started stays false, so a
        // later stop returns false.
        if (this.wifiManager == null) {
            return false;
        }
        if (this.connectivityReceiver == null) {
            this.receiverRegistered = false;
            this.connectivityReceiver = new ConnectivityReceiver(this);
        }
        if (this.connectivityReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            this.context.registerReceiver(this.connectivityReceiver, intentFilter);
        }
        this.started = true;
        return true;
    }

    @Override
    public final boolean stop() {
        // Keeps stop from unregistering a receiver that start never registered.
        if (!this.started) {
            return false;
        }
        if (this.connectivityReceiver != null) {
            this.context.unregisterReceiver(this.connectivityReceiver);
            // Cleared so that the next start builds a fresh receiver.
            this.connectivityReceiver = null;
        }
        releaseWifiLock();
        this.started = false;
        return true;
    }

    interface ConnectivityListener {
        void onConnectivityChanged(boolean wifiConnected, boolean mobileConnected);
    }

    public final boolean acquireWifiLockIfNeeded(SipConfigurator sipConfigurator) {
        // After one successful call, later calls return true without checking the network again,
        // until releaseWifiLock resets the flag.
        if (this.lockHeld) {
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean networkUsable = false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }
        int type = activeNetworkInfo.getType();
        int subtype = activeNetworkInfo.getSubtype();
        boolean useWifi = sipConfigurator.getBooleanSetting(R.string.prefrence_usewifi, this.context.getResources().getBoolean(R.bool.wifi_default));
        boolean allowMobile = sipConfigurator.getBooleanSetting(R.string.prefrence_allowcall, this.context.getResources().getBoolean(R.bool.threeg_default));
        // A Wi-Fi connection with Wi-Fi allowed never reaches the mobile branch, even if the lock
        // is not taken. In the mobile branch the subtype tests accept every subtype from 1 up.
        if (useWifi && type == ConnectivityManager.TYPE_WIFI) {
            if (this.wifiManager != null && this.wifiManager.isWifiEnabled()) {
                this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "EllaZo");
                WifiInfo connectionInfo = this.wifiManager.getConnectionInfo();
                if (connectionInfo != null && this.wifiLock != null) {
                    NetworkInfo.DetailedState detailedStateOf = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState());
                    // The lock is taken while the supplicant is connected, connecting or obtaining
                    // an address, not only once it is fully connected.
                    if (detailedStateOf == NetworkInfo.DetailedState.CONNECTED || detailedStateOf == NetworkInfo.DetailedState.CONNECTING || detailedStateOf == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        this.wifiLock.acquire();
                        networkUsable = true;
                    }
                }
            }
        } else if (allowMobile && (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_WIMAX) && (subtype >= 3 || subtype == 1 || subtype == 2)) {
            // mobile or WiMAX data with a known subtype
            networkUsable = true;
        }
        // On failure lockHeld stays false, so the next call checks the network again.
        if (!networkUsable) {
            return false;
        }
        this.lockHeld = true;
        return true;
    }

    public final boolean releaseWifiLock() {
        if (this.wifiLock != null) {
            // release is called only on a lock that is held. The lock object is dropped either
            // way, and the next Wi-Fi acquisition creates a new one.
            if (this.wifiLock.isHeld()) {
                this.wifiLock.release();
            }
            this.wifiLock = null;
        }
        this.lockHeld = false;
        return true;
    }

}
