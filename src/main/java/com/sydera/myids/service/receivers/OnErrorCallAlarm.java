/*
 * Ends a call that stays without SIP registration or connectivity for a while. onErrorCall arms a
 * one-shot wake-up alarm when a call is in progress and cancels it otherwise. When the alarm
 * fires, onMAMReceive ends the current call if the link is still down, then cancels. The static
 * isAlarmOn flag stops this code from arming a second alarm while one is on.
 */
package com.sydera.myids.service.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.myids.app.MyIDsApplication;

import app.log.SecureLog;
import app.sip.account.SipManager;

public class OnErrorCallAlarm extends MAMBroadcastReceiver {
    /**
     * The same request code and explicit intent are used to arm and to cancel, so getBroadcast
     * returns a matching PendingIntent and AlarmManager.cancel removes the armed alarm.
     */
    private static final int requestCode = 1234567890;
    private static final long alarmDelayMillis = 20000;
    public static final String TAG = "OnErrorCallAlarm";
    private static final String TAG_NAME = "OnErrorCallAlarm";
    private static boolean isAlarmOn = false;


    public static void onErrorCall(String tag, Context context) {
        SecureLog.info(TAG, "tag from " + tag + "");
        // A null context falls back to the application context; if that is also null nothing
        // happens.
        if (context == null)
            context = MyIDsApplication.getContext();

        if (context != null) {
            if (SipManager.getInstance().isCallInProgress()) {
                setAlarm(context);
            } else {
                cancelAlarm(context);
            }
        }
    }

    private static void cancelAlarm(Context context) {
        SecureLog.info(TAG, "cancelAlarm isSipRegistered : " + SipManager.isRegistered()
                + " isAlarmOn : " + isAlarmOn);
        // The flag is cleared even when SIP is not registered, in which case the AlarmManager
        // entry is left in place.
        isAlarmOn = false;
        if (SipManager.isRegistered()) {
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final PendingIntent pIntent = MAMPendingIntent.getBroadcast(context, requestCode, new Intent(context, OnErrorCallAlarm.class), 0);
            if(pIntent != null) {
                SecureLog.info(TAG, "cancelAlarm canceled");
                am.cancel(pIntent);
            }
        }
    }

    private static void setAlarm(Context context) {
        SecureLog.info(TAG,"setAlarm isSipRegistered : " + SipManager.isRegistered() );
        SecureLog.info(TAG, "setAlarm hasConnectivity : " + ConnectivityReceiver.hasConnectivity(context));
        // Arms only when no alarm is on and SIP is not both registered and connected; e.g. losing
        // registration during a call schedules a wake-up 20000 ms later.
        if (!isAlarmOn && !(SipManager.isRegistered() && ConnectivityReceiver.hasConnectivity(context))) {
            SecureLog.info(TAG, "setAlarm processed");
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final PendingIntent pIntent = MAMPendingIntent.getBroadcast(context, requestCode
                    ,new Intent(context,OnErrorCallAlarm.class), 0);
            am.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + alarmDelayMillis,pIntent);
            isAlarmOn = true;
        }
    }

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        SecureLog.info(TAG, "onReceive");
        SecureLog.info(TAG, "onReceive isSipRegistered : " + SipManager.isRegistered());
        SecureLog.info(TAG, "onReceive hasConnectivity : " + ConnectivityReceiver.hasConnectivity(context));

        // Rechecks the same condition at fire time, so a link that recovered within the 20 seconds
        // leaves the call running.
        if (!(SipManager.isRegistered() && ConnectivityReceiver.hasConnectivity(context))) {
            SecureLog.info(TAG, "Sip.endCurrentCall");
            SipManager.endCurrentCall("OnErrorCallAlarm");
        }
        cancelAlarm(context);
    }
}
