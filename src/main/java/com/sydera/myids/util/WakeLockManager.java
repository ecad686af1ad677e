/*
 * Holds one process-wide partial wake lock and one full Wi-Fi lock in static fields, created
 * lazily from the first context passed in. The wake-lock acquire methods act only once
 * acquireWifiLock has created the Wi-Fi lock, so the Wi-Fi lock must be acquired first. Each
 * acquire checks isHeld, so repeated calls don't stack holds, and each release checks it too, so
 * releasing an unheld lock does nothing.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import app.log.SecureLog;

public class WakeLockManager {

	private static PowerManager.WakeLock wakeLock=null;
	private static PowerManager powerManager = null;
	private static final String WAKE_LOCK_TAG = "PartialWakeLock";
	
	private static WifiManager.WifiLock wifiLock=null;
	private static WifiManager wifiManager=null;
	
	public static void acquireWakeLock(Context context) {
		if (powerManager == null) {
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
		}
		if (wifiLock != null) {
			if(!wakeLock.isHeld()) {				
				wakeLock.acquire();
			}
		}
	}
	
	/**
	 * interval_seconds is converted to milliseconds: 30 gives a 30,000 ms timeout, after which the
	 * wake lock releases itself.
	 */
	public static void acquireWakeLockFor(Context context,long interval_seconds) {
		if (powerManager == null) {
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
		}
		if (wifiLock != null) {
			if(!wakeLock.isHeld()) {				
				wakeLock.acquire(interval_seconds*1000);
			}
		}
	}

	public static void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public static void acquireWifiLock(Context context) {
		if (wifiManager == null) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			
			wifiLock  = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
		}
		if (wifiLock != null) {
			if (!wifiLock.isHeld()) {
				SecureLog.debug(WAKE_LOCK_TAG, "aquiring WiFi Wakelock");
				wifiLock.acquire();
			}
		}
	}

	public static void releaseWifiLock() {
		if (wifiLock != null) {
			if (wifiLock.isHeld()) {
				SecureLog.debug(WAKE_LOCK_TAG, "releasing WiFi Wakelock");
				wifiLock.release();
			}
		}
	}

    /**
     * Posts to the main looper, so it can be called from any thread. interval_seconds later, for
     * example 10,000 ms for 10, the Wi-Fi lock is released if it is still held.
     */
    public static void releaseWifiLockAfter(long interval_seconds) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }, interval_seconds * 1000);
    }

}
