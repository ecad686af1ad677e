/*
 * Reports whether a Wi-Fi or mobile connection is currently connected, through one lazily created
 * shared instance that asks ConnectivityManager afresh on every call.
 */
package app.voicemail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.main.VvmApp;

public class NetworkState {
	private static NetworkState instance;
	
	/**
	 * Resolved when the instance is built, so the first getInstance call must come after VvmApp
	 * can supply its context.
	 */
	private Context context = VvmApp.getContext();
	private ConnectivityManager conn_manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	private NetworkInfo mobileInfo;
	private NetworkInfo wifiInfo;
	
	protected NetworkState() {
		
	}
	
	public static NetworkState getInstance() {
		if(instance == null) {
			instance = new NetworkState();
		}
		
		return instance;
	}
	
	/**
	 * Wi-Fi is checked first, and the mobile query runs only when Wi-Fi is not connected.
	 */
	public boolean isNetworkAvailable() {
		if(isWifiConnected() || isMobileConnected()) {
			return true;
		}
		return false;
	}
	
	public boolean isMobileConnected() {
		mobileInfo = conn_manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null && mobileInfo.isConnected()) {
		    return true;
		}
		return false;
	}
	
	public boolean isWifiConnected() {
		wifiInfo = conn_manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null && wifiInfo.isConnected()) {
		    return true;
		}
		return false;
	}
}
