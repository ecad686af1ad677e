package com.sydera.myids.service.network;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;

import java.net.InetAddress;

import app.contact.GlobalSettings;
import app.log.SecureLog;

/**
 * Checks off the main thread whether the SIP server of the global settings ("host" or
 * "host:port") can be reached, and hands the answer to the callback on the main thread.
 */
public class CheckSipServerReachability extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "CheckSipServerReachability";
    private static final int TIMEOUT_MS = 3000;

    private final ReachabilityCallback callback;

    public CheckSipServerReachability(ReachabilityCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            GlobalSettings settings = MyIDsApplication.getMainConfig().getInitialConfig();
            String address = settings == null ? null : settings.getSipAddress();
            if (TextUtils.isEmpty(address)) {
                return false;
            }
            int colon = address.lastIndexOf(':');
            String host = colon > 0 ? address.substring(0, colon) : address;
            return InetAddress.getByName(host.trim()).isReachable(TIMEOUT_MS);
        } catch (Exception e) {
            SecureLog.error(TAG, "doInBackground exception: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result != null && result);
        }
    }
}
