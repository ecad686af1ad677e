package com.sydera.myids.service.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;

import org.greenrobot.eventbus.EventBus;

import app.contacts.events.ContactMerger;
import app.log.SecureLog;

/**
 * Tracks the device's network connection. MyIDsApplication registers it for connectivity and
 * Wi-Fi state changes; while a screen listens (setListening), each change is posted on EventBus
 * as a ContactMerger (the network change event). The static checks read the active network:
 * connection types are 0 (none), 1 (Wi-Fi) and 2 (mobile).
 */
public class ConnectivityReceiver extends MAMBroadcastReceiver {
    private static final String TAG = "ConnectivityReceiver";

    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private static boolean listening = false;

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        int type = getConnectionType(context);
        SecureLog.info(TAG, "onReceive " + intent.getAction() + " connection: " + connectionTypeName(type));
        if (listening) {
            EventBus.getDefault().post(new ContactMerger());
        }
    }

    /**
     * Starts or stops posting network change events for the screens.
     */
    public static void setListening(Context context, boolean listen) {
        listening = listen;
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * 0 when there is no connected network, 1 for Wi-Fi (or ethernet), 2 for mobile data.
     */
    public static int getConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return TYPE_WIFI;
            default:
                return TYPE_MOBILE;
        }
    }

    public static int getNetworkType(Context context) {
        return getConnectionType(context);
    }

    public static int getNetworkState(Context context) {
        return getConnectionType(context);
    }

    public static int getConnectionStatus(Context context) {
        return getConnectionType(context);
    }

    public static String connectionTypeName(int type) {
        switch (type) {
            case TYPE_WIFI:
                return "WiFi";
            case TYPE_MOBILE:
                return "Mobile";
            default:
                return "None";
        }
    }

    public static boolean isConnected(Context context) {
        return getConnectionType(context) != TYPE_NONE;
    }

    public static boolean isConnected() {
        return isConnected(MyIDsApplication.getContext());
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    public static boolean hasConnectivity(Context context) {
        return isConnected(context);
    }

    public static boolean hasConnection(Context context) {
        return isConnected(context);
    }

    public static boolean hasNetwork(Context context) {
        return isConnected(context);
    }

    public static boolean isNetworkReachable() {
        return isConnected();
    }

    /**
     * True while a network is connected or connecting.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True once the active network carries data; with wifiOnly, only a Wi-Fi network counts.
     */
    public static boolean isDataConnectionReady(Context context, boolean wifiOnly) {
        int type = getConnectionType(context);
        return wifiOnly ? type == TYPE_WIFI : type != TYPE_NONE;
    }

    public static boolean isWifiConnected(Context context) {
        return getConnectionType(context) == TYPE_WIFI;
    }

    /**
     * Tells the user that there is no network (a toast on the main thread), when show is set.
     */
    public static void notifyNoNetwork(boolean show, String source) {
        SecureLog.info(TAG, "notifyNoNetwork from " + source);
        if (show) {
            final Context context = MyIDsApplication.getContext();
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, context.getString(R.string.network_unreachable), Toast.LENGTH_SHORT).show());
        }
    }
}
