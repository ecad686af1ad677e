/*
 * Reacts to connectivity events by binding the whole app process to the network that becomes
 * available and keeping the SIP stack in step with that choice. The caller must set the wanted
 * network type through setNetworkType before registering; the default is wifi. The result of each
 * bind is written to shared NetworkBinder flags, which onLost later reads to decide whether to
 * trigger wifi recovery. The ConnectivityManager is fetched lazily and cached.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import com.sydera.myids.service.network.NetworkBindHelper;

import app.log.SecureLog;
import app.sip.account.SipManager;
import app.sip.SipService;

public class NetworkBindingCallback extends ConnectivityManager.NetworkCallback {
    private static final String TAG = "NetworkManager";

    /**
     * Instance fields rather than static constants, so callers compare against them through an
     * instance.
     */
    public final int wifiNetworkType = 1;
    public final int cellularNetworkType = 2;

    private int networkType = wifiNetworkType;

    private ConnectivityManager connectivityManager;
    private Context context;

    public NetworkBindingCallback(final Context context) {
        this.context = context;
    }

    public ConnectivityManager getConnectivityManager() {
        // Cached on first use; later calls return the same manager.
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(final int networkType) {
        this.networkType = networkType;
    }

    @Override
    public void onAvailable(final Network network) {
        int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
        super.onAvailable(network);
        SecureLog.debug(TAG, "onAvailable"+getNetworkType());
        if (getNetworkType() == cellularNetworkType) {
            SecureLog.debug(TAG, "binding app to cellular network" );
            // bindProcessToNetwork exists from API 23 (M) on. On older devices the flag is not
            // updated and keeps its earlier value.
            if (currentAPIVersion >= android.os.Build.VERSION_CODES.M)
                NetworkBinder.setBoundToCellular(getConnectivityManager().bindProcessToNetwork(network));
            // An ongoing call restarts the SIP stack on the new network; with no call, only the
            // in-progress marker is cleared.
            if(SipManager.getInstance().isCallInProgress()){
                SipService.getInstance().startSipStack(TAG+" onAvailable for Call ",true);
            }else {
                SipManager.getInstance().setInProgress(false);
            }
            NetworkBindHelper.postWifiEvent(false);
        } else if (getNetworkType() == wifiNetworkType) {
            SecureLog.debug(TAG, "binding app to wifi network" );
            if (currentAPIVersion >= android.os.Build.VERSION_CODES.M)
                NetworkBinder.setBindingPending(getConnectivityManager().bindProcessToNetwork(network));
            // Below API 23 this reads a flag left from earlier, because the bind above was
            // skipped.
            if(NetworkBinder.isBindingPending()) {
                NetworkBinder.setBoundToCellular(false);
                new NetworkBindHelper().registerSipOnWifi(TAG);
            }

        }
    }

    @Override
    public void onCapabilitiesChanged(final Network network, final NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
    }

    @Override
    public void onLost(@NonNull final Network network) {
        super.onLost(network);
        SecureLog.debug(TAG, "onLost of last binded Network");

        // Recovery runs only when the lost network was the cellular one that was bound, as
        // recorded in onAvailable.
        if (NetworkBinder.isBoundToCellular()) {
            NetworkBindHelper.getInstance().checkWifiRecoveryFromZombie(TAG);
        }
    }
}
