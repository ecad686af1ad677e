package com.sydera.myids_vvm.receivers;

import android.content.Context;
import android.content.Intent;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.myids_vvm.sms.Utils;

import app.voicemail.VvmUtil;

/**
 * Hears the voicemail broadcasts while a screen is in the foreground. Once the client has logged
 * in to the mailbox (Utils.loginDoneMessage, with the "slsNumber" of the mailbox) it starts the
 * first sync of the inbox, of the trash and of the greetings.
 */
public class VVMReceiver extends MAMBroadcastReceiver {

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        if (Utils.loginDoneMessage.equals(intent.getAction())) {
            String slsNumber = intent.getStringExtra("slsNumber");
            VvmUtil vvmUtil = new VvmUtil(context);
            vvmUtil.startInboxSync(slsNumber);
            vvmUtil.startTrashSync(slsNumber);
            vvmUtil.startGreetingsSync(slsNumber);
        }
    }
}
