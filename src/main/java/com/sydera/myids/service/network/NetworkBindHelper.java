package com.sydera.myids.service.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.util.NetworkBinder;

import org.greenrobot.eventbus.EventBus;

import app.contact.Identity;
import app.log.SecureLog;
import app.sip.SipService;

/**
 * Decides when the process leaves a "zombie" Wi-Fi (connected, but without working internet) for
 * cellular data, and when it goes back to Wi-Fi once that recovers. The binding itself is done by
 * NetworkBinder; each change of the cellular binding is posted on EventBus as a FlagHolder.
 */
public class NetworkBindHelper {
    private static final String TAG = "NetworkBindHelper";
    private static NetworkBindHelper instance;

    public static NetworkBindHelper getInstance() {
        if (instance == null) {
            instance = new NetworkBindHelper();
        }
        return instance;
    }

    /**
     * Tells the screens whether the process is now bound to cellular.
     */
    public static void postWifiEvent(boolean boundToCellular) {
        EventBus.getDefault().post(new FlagHolder(boundToCellular));
    }

    private static boolean isWifiOnly() {
        Identity identity = MyIDsApplication.getCurrentIdentity();
        return identity != null && identity.getWifiOnly();
    }

    /**
     * True when the active network is Wi-Fi that the system has not validated for internet use.
     */
    private boolean isZombieWifi(Context context) {
        if (ConnectivityReceiver.getConnectionType(context) != ConnectivityReceiver.TYPE_WIFI) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Binds to cellular when the Wi-Fi is a zombie and the current identity may use cellular.
     */
    public void forceToCellularIfZombieWifi(String from) {
        Context context = MyIDsApplication.getContext();
        SecureLog.info(TAG, "forceToCellularIfZombieWifi called from : " + from);
        if (!isWifiOnly() && isZombieWifi(context) && !NetworkBinder.isBoundToCellular()) {
            NetworkBinder.bindToCellular(context);
        }
    }

    public void performZombieWifiCheck(String from) {
        forceToCellularIfZombieWifi(from);
    }

    /**
     * Goes back to Wi-Fi once it works again after a cellular binding.
     */
    public void checkWifiRecoveryFromZombie(String from) {
        Context context = MyIDsApplication.getContext();
        SecureLog.info(TAG, "checkWifiRecoveryFromZombie called from : " + from);
        if (NetworkBinder.isBoundToCellular() && !isZombieWifi(context)) {
            NetworkBinder.unbindCellularAndCheckWifi(context, from);
        }
    }

    /**
     * Same check, made when the server changes during a call.
     */
    public void checkWifiRecoveryFromZombieOnCall(String from) {
        checkWifiRecoveryFromZombie(from);
    }

    /**
     * Restarts SIP registration on the Wi-Fi network that the process was just bound to.
     */
    public void registerSipOnWifi(String from) {
        SecureLog.info(TAG, "registerSipOnWifi called from : " + from);
        if (!MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient()) {
            SipService.getInstance().startSipStack(from + " registerSipOnWifi", true);
        }
    }

    /**
     * True while calls and data go over cellular because the Wi-Fi is a zombie.
     */
    public boolean isCellularBindingReady(Context context) {
        return NetworkBinder.isBoundToCellular();
    }

    /**
     * Cellular may carry SIP unless the current identity is Wi-Fi only or no mobile network exists.
     */
    public boolean isAllowedToUseCellularNetwork(Context context) {
        if (isWifiOnly()) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile != null && mobile.isAvailable();
    }
}
