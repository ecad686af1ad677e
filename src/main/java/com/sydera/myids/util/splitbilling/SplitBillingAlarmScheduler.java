/*
 * Keeps one repeating AlarmManager broadcast with action SPLIT_BILLING_RECEIVER, firing at the
 * configured data reporting interval. getInstance lazily builds the single instance with the first
 * context it receives. The constructor reads the interval, in minutes, and converts it to
 * milliseconds. startAlarm and stopAlarm are guarded by alarmStarted, so repeated calls neither
 * register nor cancel twice. SplitBillingDataManager.performUpdates starts the alarm on mobile
 * connections and stops it otherwise.
 */
package com.sydera.myids.util.splitbilling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.log.SecureLog;

import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.sydera.myids.app.MyIDsApplication;

public class SplitBillingAlarmScheduler {
    private static final String TAG = "SplitBillingAlarmSched";
    public static final String ALARM_ACTION = "SPLIT_BILLING_RECEIVER";
    /**
     * Static and set in the constructor, so it is refreshed only when the instance is first built.
     */
    private static int cycleMillis;

    /** singleton instance */
    private static SplitBillingAlarmScheduler instance;
    private boolean alarmStarted;

    private Context context;
    private PendingIntent pendingIntent = null;
    private AlarmManager alarmManager = null;

    private SplitBillingAlarmScheduler(Context c) {
        context = c;
        alarmStarted = false;
        SecureLog.debug(TAG, "ctor");

        // Minutes to milliseconds: an interval of 15 gives 15 * 60 * 1000 = 900000 ms.
        cycleMillis = MyIDsApplication.getMainConfig().getGlobalSettings().getDataReportingInterval() * 60 * 1000;
        SecureLog.debug(TAG, "CYCLE: " + cycleMillis);
}

    public static SplitBillingAlarmScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new SplitBillingAlarmScheduler(context);
        }
        return instance;
    }

    public void startAlarm() {
        if (!alarmStarted) {
            SecureLog.debug(TAG, "startAlarm: " + cycleMillis);
            Intent intent = new Intent(ALARM_ACTION);
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Request code 0 and an intent with the same action give the same PendingIntent each
            // time, which is what stopAlarm later cancels.
            pendingIntent = MAMPendingIntent.getBroadcast(context, 0, intent, 0);
            long base = System.currentTimeMillis();
            // The first alarm is due immediately. RTC does not wake a sleeping device, and inexact
            // repeating lets the system shift or batch deliveries.
            alarmManager.setInexactRepeating(AlarmManager.RTC, base, cycleMillis, pendingIntent);
            alarmStarted = true;
        }
    }

    public void stopAlarm() {
        // alarmManager stays null until startAlarm has run once, so stopping first does nothing.
        if (alarmManager != null && alarmStarted) {
            SecureLog.debug(TAG, "Scheduler: stopAlarm");
            alarmManager.cancel(pendingIntent);
            alarmStarted = false;
        }
    }

}
