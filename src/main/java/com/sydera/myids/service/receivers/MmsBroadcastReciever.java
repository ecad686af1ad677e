/*
 * Receives broadcasts and ignores them, since onMAMReceive has an empty body.
 */
package com.sydera.myids.service.receivers;

import android.content.Context;
import android.content.Intent;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

public class MmsBroadcastReciever extends MAMBroadcastReceiver
{
    @Override
    public void onMAMReceive(Context context, Intent intent)
    {
    }
}
