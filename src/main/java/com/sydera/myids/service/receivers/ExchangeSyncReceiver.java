package com.sydera.myids.service.receivers;

import android.content.Context;
import android.content.Intent;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.myids.service.actions.ExchangeContactSync;

import app.contacts.provider.SyncMode;
import app.log.SecureLog;

/**
 * The repeating Exchange sync alarm that MyIDsApplication.setupExchangeSync sets for each Exchange
 * identity ("_id" extra): starts a sync of that identity's contacts.
 */
public class ExchangeSyncReceiver extends MAMBroadcastReceiver {
    private static final String TAG = "ExchangeSyncReceiver";

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        long identityId = intent.getLongExtra("_id", 0);
        SecureLog.info(TAG, "onReceive identity: " + identityId);
        if (identityId > 0) {
            ExchangeContactSync.startSync(context, identityId, SyncMode.Sync.getValue());
        }
    }
}
