/*
 * Wraps the default Bluetooth adapter to obtain the headset profile proxy and report when it
 * arrives and when it is lost. connect asks the adapter for the proxy asynchronously, and the
 * anonymous ServiceListener stores it in headset and forwards the event to the single
 * HeadsetListener. disconnect closes whichever proxy is held at that time. isHeadsetConnected does
 * not use the proxy and asks the adapter directly.
 */
package com.sydera.myids.service.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import app.log.SecureLog;

public class BluetoothHeadsetManager {

    private static String TAG_NAME = "BluetoothHeadsetManager";
    private BluetoothAdapter adapter;
    private Context          context;
    private BluetoothHeadset headset;

    public interface HeadsetListener {
        void onHeadsetConnected(BluetoothHeadset bluetoothHeadset);

        void onHeadsetDisconnected();
    }

    private HeadsetListener listener;

    /**
     * The callbacks call listener without a null check, so setListener must run before connect.
     */
    private BluetoothProfile.ServiceListener serviceListener
            = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
            SecureLog.debug(TAG_NAME, "onServiceConnected: " + profile);
            if (profile == BluetoothHeadset.HEADSET) {
                headset = (BluetoothHeadset) bluetoothProfile;
                listener.onHeadsetConnected(getHeadset());
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            SecureLog.debug(TAG_NAME, "onServiceDisconnected: " + profile);
            if (profile == BluetoothHeadset.HEADSET) {
                // Clearing the field here means a later disconnect passes null as the proxy.
                headset = null;
                listener.onHeadsetDisconnected();
            }
        }
    };

    public BluetoothHeadsetManager(Context context) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    private BluetoothHeadset getHeadset() {
        return headset;
    }

    public void setListener(HeadsetListener l) {
        listener = l;
    }

    public void connect() {
        adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
    }

    public void disconnect() {
        adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /**
     * Returns true only when an adapter exists, Bluetooth is enabled and the headset profile
     * reports STATE_CONNECTED; a device without an adapter logs and yields false.
     */
    public boolean isHeadsetConnected() {
        boolean isConnected = false;
        if(adapter != null) {
            if (adapter.isEnabled() && adapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
                isConnected = true;
            }
        } else {
            Log.i(TAG_NAME, "Bluetooth Adapter is null");
        }
        return isConnected;
    }
}
