/*
 * Steers the process's traffic between Wi-Fi and cellular through ConnectivityManager. One static
 * NetworkBindingCallback serves every request and is tagged 1 for a Wi-Fi request or 2 for a
 * cellular one; bindToCellular and bindToWifi pass it to requestNetwork, while unbind and
 * releaseWifiCallback unregister it by tag and drop it so the next request builds a new one.
 * Static flags track whether the process counts as bound to cellular, whether a binding is pending
 * and whether a cellular request is outstanding, and each change of the cellular flag is posted
 * through NetworkBindHelper. A dialog sends the user to system settings when mobile data is
 * missing.
 */
package com.sydera.myids.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import app.log.SecureLog;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.network.NetworkBindHelper;

public class NetworkBinder {

    private static final String TAG = "NetworkBinder";
    /**
     * Null when no request is held; its tag decides whether unbind or releaseWifiCallback releases
     * it.
     */
    private static NetworkBindingCallback networkManager;
    private static boolean boundToCellular;
    private static boolean bindingPending;
    /**
     * Set while a cellular requestNetwork is outstanding, so repeated bindToCellular calls don't
     * file the callback twice; cleared by unbind or a failed request.
     */
    private static boolean cellularRequested;


    /**
     * On Android M and later, binds the process to the active network when status is true or
     * clears the binding when false; with no active network, or on older versions, nothing
     * changes. The result is true in every case.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean bindActiveNetwork(Context context, boolean status) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getNetworkInfo(activeNetwork);
                if (activeNetworkInfo != null) {
                    SecureLog.debug(TAG, "bind to active network: " + activeNetworkInfo.getTypeName());
                    Network network = status ? activeNetwork : null;
                    connectivityManager.bindProcessToNetwork(network);
                }
            }
        }

        return true;

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void bindToCellular(Context context) {
        SecureLog.debug(TAG, "bindToCellular ");
        // Clears the cellular flag, which also posts an event, and cancels any pending binding
        // before the new request.
        setBoundToCellular(false);
        bindingPending = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // request a cellular network
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

            // create the request
            NetworkRequest request = builder.build();

            // A Wi-Fi callback is released first; any other existing callback is reused and
            // retagged as cellular.
            releaseWifiCallback();
            NetworkBindingCallback nm = getNetworkManager(context);
            // 2 marks the callback as handling the cellular network
            nm.setNetworkType(2);
            if (!cellularRequested) {
                cellularRequested = true;
                // binding to cellular
                SecureLog.debug(TAG, "request TRANSPORT_CELLULAR");
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.requestNetwork(request, nm);
                } catch (Exception e) {
                    // Reset so that a later call can retry the request.
                    cellularRequested = false;
                    e.printStackTrace();
                }
            }


        }

    }


    // bind to Wi Fi, if available
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void bindToWifi(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SecureLog.info(TAG, "bindToWiFi");
            bindingPending = false;
            // unbind drops a cellular callback and releaseWifiCallback a Wi-Fi one, so an old
            // request of either kind is gone before the new one.
            unbind(context);
            releaseWifiCallback();
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            NetworkRequest request = builder.build();
            // Also discards a callback with any other tag, so getNetworkManager always builds a
            // new one here.
            networkManager = null;
            NetworkBindingCallback nm = getNetworkManager(context);
            // 1 marks the callback as handling the Wi-Fi network
            nm.setNetworkType(1);
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            connMgr.requestNetwork(request, nm);
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void releaseWifiCallback() {
        // Unregisters through the callback's own ConnectivityManager; the reference is dropped
        // even if that fails, so the next bind creates a new callback.
        if (networkManager != null && networkManager.getNetworkType() == 1) {
            try {
                networkManager.getConnectivityManager().unregisterNetworkCallback(networkManager);
            } catch (Exception e) {
                SecureLog.error(TAG, "releaseWifiCallback " + e.getMessage());
            }
            networkManager = null;
        }
    }

    /**
     * Later calls reuse the existing callback whatever its tag.
     */
    private static NetworkBindingCallback getNetworkManager(Context context) {
        if (networkManager == null) {
            SecureLog.debug(TAG, "NetworkManager created");
            networkManager = new NetworkBindingCallback(context);
        }
        return networkManager;
    }

    private static void showMobileDataDialog(final Context context) {
        // No dialog without an available identity; setCancelable(false) stops back presses and
        // outside touches from closing it.
        if (MyIDsApplication.hasIdentityAvailable()) {
            AlertDialog.Builder alertDialogBuilder = new MAMAlertDialogBuilder(context);

            alertDialogBuilder.setMessage(context.getString(R.string.mobile_connectivity_error))
                    .setTitle(context.getString(R.string.call_no_data_connection_title)).setCancelable(false)
                    .setPositiveButton(context.getText(R.string.settings),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                    // The context may not be an Activity, and starting an activity
                                    // from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }

                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            // When onboarding asks for it, the dialog becomes an overlay window: Android O and
            // later require TYPE_APPLICATION_OVERLAY, older versions use TYPE_SYSTEM_ALERT.
            if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }
            alertDialog.show();
        }

    }

    public static boolean isBoundToCellular() {
        SecureLog.infoRedacted(TAG, "isBoundToCellular : " + boundToCellular);
        return boundToCellular;
    }

    public static boolean isBindingPending() {
        return bindingPending;
    }

    /**
     * Dialogs must be built on the main thread: from there it shows synchronously, otherwise it is
     * posted to the main looper and shown later.
     */
    public static void showMobileDataDialogOnMainThread(final Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showMobileDataDialog(context);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showMobileDataDialog(context);
                }
            });
        }

    }


    /**
     * The event is posted on every call, even when the value is unchanged.
     */
    public static void setBoundToCellular(boolean boundToCellular) {
        NetworkBinder.boundToCellular = boundToCellular;
        NetworkBindHelper.postWifiEvent(boundToCellular);
    }

    public static void setBindingPending(boolean bindPending) {
        NetworkBinder.bindingPending = bindPending;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void unbindCellularAndCheckWifi(final Context context, String fromClass) {
        SecureLog.info(TAG, "unBindCellularAndCheckWifi called from : " + fromClass);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //cancel any pending binding
            bindingPending = false;
            unbind(context);
            NetworkBindHelper.getInstance().forceToCellularIfZombieWifi("NetworkBinder from unBindCellular");
        }
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean unbind(Context context) {

        SecureLog.info(TAG, "unbind");

        // only a callback bound to cellular (type 2) is released here
        if (networkManager != null && networkManager.getNetworkType() == 2) {
            // app unbinds from all networks,
            // so that the system can restore default network routing.
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager.getBoundNetworkForProcess() != null) {

                connectivityManager.bindProcessToNetwork(null);

            }

            try {
                networkManager.getConnectivityManager()
                        .unregisterNetworkCallback(networkManager);

            } catch (Exception e) {

                SecureLog.error(TAG, "unbind " + e.getMessage());
            }
            networkManager = null;
            cellularRequested = false;
            setBoundToCellular(false);
            SecureLog.error(TAG, "unbind boundToCellular..." + boundToCellular);

        }
        return boundToCellular;
    }

}
