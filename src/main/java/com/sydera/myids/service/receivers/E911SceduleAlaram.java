package com.sydera.myids.service.receivers;

import android.content.Context;
import android.content.Intent;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.myids.app.MyIDsApplication;

import app.contact.Identity;
import app.log.SecureLog;

/**
 * Fires when the emergency period that DateUtils.scheduleEmergencyAlarm started (24 hours) is
 * over, and clears the active identity's flag that it set.
 */
public class E911SceduleAlaram extends MAMBroadcastReceiver {
    private static final String TAG = "E911SceduleAlaram";

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        SecureLog.info(TAG, "emergency 24 hrs alarm");
        Identity identity = new Identity();
        try {
            if (identity.loadById(MyIDsApplication.getActiveIdentityId())) {
                identity.setE911TwentyFourHrsEnable(false);
                identity.updateById(identity.getRowId());
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onReceive exception: " + e.getMessage());
        } finally {
            identity.close();
        }
    }
}
