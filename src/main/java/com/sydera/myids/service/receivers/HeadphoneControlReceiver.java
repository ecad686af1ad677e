package com.sydera.myids.service.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import app.log.SecureLog;

/**
 * Follows wired headset plugging and Bluetooth connections (the screens register it); the state
 * is shared, so getInstance() answers for whichever receiver saw the change.
 */
public class HeadphoneControlReceiver extends MAMBroadcastReceiver {
    private static final String TAG = "HeadphoneControlReceiver";
    private static HeadphoneControlReceiver instance;
    private static boolean wiredHeadsetConnected = false;
    private static boolean bluetoothConnected = false;

    public static HeadphoneControlReceiver getInstance() {
        if (instance == null) {
            instance = new HeadphoneControlReceiver();
        }
        return instance;
    }

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            wiredHeadsetConnected = intent.getIntExtra("state", 0) == 1;
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            bluetoothConnected = true;
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            bluetoothConnected = false;
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) != BluetoothAdapter.STATE_ON) {
            bluetoothConnected = false;
        }
        SecureLog.info(TAG, "onReceive " + action + " wired: " + wiredHeadsetConnected + " bluetooth: " + bluetoothConnected);
    }

    public boolean isWiredHeadsetConnected() {
        return wiredHeadsetConnected;
    }

    public boolean isBluetoothConnected() {
        return bluetoothConnected;
    }

    public boolean isHeadsetConnected() {
        return wiredHeadsetConnected || bluetoothConnected;
    }
}
