/*
 * Receives the result of the SIP server reachability check that CallNumberAction starts, and
 * either retries the call or reports that the server is unavailable.
 */
package com.sydera.myids.service.actions;

import android.os.Handler;
import android.os.Looper;

import app.contacts.events.ServerConfig;
import app.log.SecureLog;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.network.ReachabilityCallback;
import org.greenrobot.eventbus.EventBus;

class SipReachabilityCallback implements ReachabilityCallback {

    private static final String TAG = "ActionCallService";

    /**
     * These fields hold the original call arguments, and RetryCallRunnable reads them when the
     * retry runs.
     */
    final String identityId;
    final String number;
    final long contactId;

    SipReachabilityCallback(String identityId, String number, long contactId) {
        this.identityId = identityId;
        this.number = number;
        this.contactId = contactId;
    }

    @Override
    public void onResult(boolean result) {
        SecureLog.info(TAG, " CheckSipServerReachability onCheck : "+result);
        // On success, the whole callNumberBackground flow reruns on the main thread with the
        // stored arguments.
        if (result) {
            new Handler(Looper.getMainLooper()).post(new RetryCallRunnable(this));
        } else {
            SecureLog.info(TAG, " show sip_server_unavailable");
            // This event carries only a message token and no number, unlike the other call error
            // events.
            ServerConfig anEvent = new ServerConfig();
            anEvent.token = MyIDsApplication.getContext().getResources().getString(R.string.sip_server_unavailable);
            EventBus.getDefault().post(anEvent);
        }
    }
}
