package com.sydera.myids.service.receivers;

import android.content.Context;
import android.content.Intent;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import app.log.SecureLog;

/**
 * Registered by MyIDsApplication for screen on and off; keeps whether the screen is on.
 */
public class ScreenReceiver extends MAMBroadcastReceiver {
    private static final String TAG = "ScreenReceiver";
    private static boolean screenOn = true;

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOn = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenOn = true;
        }
        SecureLog.info(TAG, "onReceive " + intent.getAction());
    }

    public static boolean isScreenOn() {
        return screenOn;
    }
}
