package com.sydera.myids.service.receivers;

import android.content.Context;
import android.content.Intent;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.myids.app.MyIDsApplication;

import app.log.SecureLog;

/**
 * Device boot and shutdown (also the QUICKBOOT forms): after boot the Exchange sync alarms, which
 * the system dropped, are set up again.
 */
public class BootReceiver extends MAMBroadcastReceiver {
    private static final String TAG = "BootReceiver";

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SecureLog.info(TAG, "onReceive " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            MyIDsApplication.setupExchangeSync(context);
        }
    }
}
