/*
 * Wraps WebRequest so that a data request is sent only after the device reports a connected
 * network with a ready data connection. requestData first calls waitForNetwork, which checks
 * connectivity through ConnectivityReceiver and retries a few times with short sleeps. If the
 * check passes, the request goes to the base class; otherwise a Bundle shaped like a failed server
 * reply is returned.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.os.Bundle;

import app.branding.AppConfig;
import app.log.SecureLog;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.webclientlibrary.WebRequest;

public class VettedWebRequest extends WebRequest {
    private static final String LOG_TAG = "VettedWebRequest";

    public VettedWebRequest(String serverIP, String serverPort, String serverDirectory) {
        super(serverIP, serverPort, serverDirectory);
    }

    public VettedWebRequest(String serverIP,
                            String serverPort,
                            String serverDirectory,
                            int timeout) {
        super(serverIP, serverPort, serverDirectory, timeout);
    }

    /**
     * Checks once, then up to three more times with a 500 ms sleep before each recheck, so it
     * blocks the calling thread for about 1.5 seconds at most while the network stays down. On
     * interruption it restores the interrupt flag, after which later sleeps throw at once and the
     * remaining checks run without waiting.
     */
    private boolean waitForNetwork() {
        int THREAD_SLEEP_TIME = 500;
        int THREAD_SLEEP_COUNT = 3;
        boolean cellDataAvailable = false;
        Context appContext = MyIDsApplication.getContext();

        cellDataAvailable = ConnectivityReceiver.isNetworkConnected(appContext)
                && ConnectivityReceiver.isDataConnectionReady(appContext, false);

        int countAttempts = 0;
        while (!cellDataAvailable && (countAttempts < THREAD_SLEEP_COUNT)) {
            countAttempts++;
            SecureLog.warn(LOG_TAG, "Attempt " + countAttempts + " failed");
            try {
                Thread.sleep(THREAD_SLEEP_TIME);
            } catch (InterruptedException e) {
                SecureLog.error(LOG_TAG, e.getMessage());
                Thread.currentThread().interrupt();
            }

            cellDataAvailable = ConnectivityReceiver.isNetworkConnected(appContext)
                    && ConnectivityReceiver.isDataConnectionReady(appContext, false);
        }

        return cellDataAvailable;
    }

    @Override
    public Bundle requestData(String fileName) {
        // Stays null if anything throws, because the exception is only printed, so callers then
        // get null rather than the error Bundle.
        Bundle returnData = null;
        try {
            if (waitForNetwork()) {
                returnData = super.requestData(fileName);
            } else {
                SecureLog.infoRedacted(LOG_TAG, "Celluar data not ready");
                // Report a connection failure in the same shape as a server response
                returnData = new Bundle();
                // The failure puts "-1" under key "return[1]" and a localized connection error
                // message under "desc[1]".
                returnData.putString("return[1]", "-1");
                AppConfig.getInstance();
                returnData.putString("desc[1]", AppConfig.getContext().getString(R.string.err_connect_web_server));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnData;
    }
}
