/*
 * Foreground service that, when the app's task is removed, either cancels its notification and
 * stops itself or, while SIP calls are active, restarts the SIP stack instead.
 */
package com.sydera.myids.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.SipCallObserver;
import com.sydera.myids.util.NotificationHelper;

import app.log.SecureLog;
import app.sip.SipService;

import java.util.ArrayList;

public class OngoingCallService extends ForegroundBaseService{

    private static final String TAG = "OngoingCallService";

    /**
     * Cancels the foreground notification and then stops foreground mode and the service. On
     * Android N and later, the int-flag form runs before the boolean form.
     */
    public void stopForegroundService() {
        SecureLog.info(TAG, "stopForegroundService");
        NotificationHelper.cancelNotification(FOREGROUND_NOTIFICATION_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Remove the notification that passed as parameter in the start foreground.
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        }
        stopForeground(true);
        this.stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SecureLog.info(TAG, "onTaskRemoved");
        // Stops when an identity is available or SIP has not started. With SIP running, no
        // identity and at least one active call, it restarts the SIP stack instead.
        if (MyIDsApplication.hasIdentityAvailable() || !SipService.isSipStarted()) {
            stopForegroundService();
        } else {
            ArrayList calls = SipCallObserver.getActiveCalls();
            SecureLog.info(TAG, "callsize : " + calls.size());

            //With pending calls, restart the SIP stack instead of stopping
            if (calls.size() > 0) {
                SecureLog.info(TAG, "starting sip amd starting notification");
                SipService.getInstance().startSipStack("OngoingCallService onTaskRemoved",false);
            } else {
                stopForegroundService();
            }
        }

        super.onTaskRemoved(rootIntent);
    }
}
