/*
 * Logs a battery or Data Saver broadcast together with the current SIP registration state and
 * network connectivity, then reacts to connectivity. A battery-changed intent is formatted field
 * by field through statusToString and healthToString, and any other action is logged with its
 * action string. With connectivity, a RESTRICT_BACKGROUND_CHANGED action sets the
 * data-saver-changed flag in the main settings. Without connectivity, DozeFix.startPrompt is
 * called whatever the action was.
 */
package com.sydera.myids.service.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.DozeFix;

import app.log.SecureLog;
import app.sip.account.SipManager;
import app.sip.account.SipAccount;

public class BatteryChangeReceiver extends MAMBroadcastReceiver {
    private static final String TAG = "BatteryChangeReceiver";

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        String log;
        // The SIP state and connectivity are read once before the action check, so both log
        // formats and the branch at the end use the same snapshot.
        int state = SipManager.getSipState();

        boolean connected = ConnectivityReceiver.hasConnectivity(context);
        String sipState = SipAccount.stateName(state);

        if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // Scale defaults to 100, so a missing extra leaves the level read as a percentage; the
            // percent is level*100/scale in integer math, e.g. level 45 with scale 50 prints 90%.
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

            Bundle extras = intent.getExtras();
            String technology = extras.getString(BatteryManager.EXTRA_TECHNOLOGY);
            // Temperature arrives in tenths of a degree and is divided by 10f for the log, so 315
            // prints as 31.5 C.
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

            log = String.format("onReceive( health: %s, level: %s, plugged in: %d, status: %s, technology: %s,  temperature: %.1f C, voltage: %d mV, sipState: %s, connected: %b )",
                    healthToString(health), String.valueOf(level*100/scale) + "%", plugged, statusToString(status),
                    technology, temperature/10f, voltage, sipState, connected);
        } else {
            // This branch logs the raw numeric SIP state rather than its name.
            log = "onReceive Data Saver Intent - " + intent.getAction() + " sipState: " + state + ", connected: " + connected;
        }

        SecureLog.infoRedacted(TAG, log);

        if (connected) {

            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (intent.getAction().equals("android.net.conn.RESTRICT_BACKGROUND_CHANGED")) {
                MyIDsApplication.getMainConfig().getSettings().setDataSaverModeChanged(true);
            }
        }
        else {
            DozeFix.startPrompt(context, false);
        }
    }

    /**
     * Turns a battery status code into a label for the log; codes outside 1 to 5 come back as
     * their decimal text.
     */
    String statusToString(int status) {
        switch (status)
        {
            case 1:
                return "UNKNOWN";
            case 2:
                return "CHARGING";
            case 3:
                return "DISCHARGING";
            case 4:
                return "NOT-CHARGING";
            case 5:
                return "BATTERY FULL";
            default:
                return "" + status;
        }
    }

    /**
     * Same approach for health codes 1 to 7, with any other value returned as plain digits.
     */
    String healthToString(int health)
    {
        switch (health) {
            case 1:
                return "UNKNOWN";
            case 2:
                return "GOOD";
            case 3:
                return "OVERHEATED";
            case 4:
                return "DEAD";
            case 5:
                return "OVERVOLTAGE";
            case 6:
                return "UNSPECIFIED_FAILURE";
            case 7:
                return "COLD";
            default:
                return "" + health;
        }
    }
}
