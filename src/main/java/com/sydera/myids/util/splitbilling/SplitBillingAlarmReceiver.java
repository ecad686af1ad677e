package com.sydera.myids.util.splitbilling;

import android.content.Context;
import android.content.Intent;

import app.log.SecureLog;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.myids.service.receivers.ConnectivityReceiver;

public class SplitBillingAlarmReceiver extends MAMBroadcastReceiver {
    private static final String TAG = "SplitBillingAlarmRcvr";

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        SecureLog.debug(TAG, "Alarm Receiver: onReceive");
        SplitBillingDataManager splitBillManager = SplitBillingDataManager.getInstance(context);

        // Type 2 is the value performUpdates treats as mobile. An alarm arriving on any other
        // connection type records nothing.
        if (ConnectivityReceiver.getConnectionType(context) == 2) {
            splitBillManager.updateDataUsage();
        }
    }
}
