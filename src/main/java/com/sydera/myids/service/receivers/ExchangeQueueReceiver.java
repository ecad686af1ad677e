package com.sydera.myids.service.receivers;

import android.content.Context;
import android.content.Intent;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.ExchangeContactSync;
import com.sydera.myids.service.actions.QueueExchangeContactsService;

import app.contacts.provider.SyncMode;
import app.log.SecureLog;

/**
 * Sends the contacts queued for Exchange once the network is back (connectivity change) or when
 * MyIDsApplication's queue alarm fires for an identity ("_id" extra, else the active identity).
 * The sync hands queued contacts to QueueExchangeContactsService.
 */
public class ExchangeQueueReceiver extends MAMBroadcastReceiver {
    private static final String TAG = "ExchangeQueueReceiver";

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        long identityId = intent.getLongExtra("_id", MyIDsApplication.getActiveIdentityId());
        SecureLog.info(TAG, "onReceive " + intent.getAction() + " identity: " + identityId);
        if (ConnectivityReceiver.isConnected(context) && QueueExchangeContactsService.isContactQueued(identityId)) {
            ExchangeContactSync.startSync(context, identityId, SyncMode.Sync.getValue());
        }
    }
}
