/*
 * Sets the device's data-channel mode on the server. startFixDataChannel queues an Intent for
 * BackProcessorService and registers the handler on first use. runAction checks connectivity,
 * reads the extras and runs a FixDataChannelTask on the thread pool. The task chooses a mode from
 * the wifi-only flag, the requested index, or a pending index held in the shared static
 * Constants.lastEventId. It sends that mode with the identity and credentials, then posts a
 * SyncPolicy event describing the result. Along the way it resets BackProcessorService.initialized
 * and clears lastEventId, both shared static state.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.Constants;
import com.sydera.myids.util.ServiceEndpoints;
import com.sydera.myids.util.TypeUtils;

import app.log.SecureLog;
import app.contacts.events.SyncPolicy;

import org.greenrobot.eventbus.EventBus;

public class FixDataChannelAction extends BaseServiceAction {

	private static final String TAG = "FixDataChannel";

	private static final String ACTION_FIX_DATA_CHANNEL = "com.sydera.myids.service.action.fixDataChannel";

	/**
	 * Holds one request's parameters, so the pool thread works on values fixed at queue time.
	 */
	class FixDataChannelTask implements Runnable {
		long inboundMech;
		String identityNum;
		String sipPassword;
		boolean deleteRemote;
		boolean wifiOnly;

		public FixDataChannelTask(long inboundMech, String identityNum, String sipassword, boolean remove, boolean isWifiOnly) {
			this.inboundMech = inboundMech;
			this.identityNum = identityNum;
			this.sipPassword = sipassword;
			this.deleteRemote = remove;
			this.wifiOnly = isWifiOnly;
		}

		public void run() {
			SyncPolicy policy = new SyncPolicy();
			String fixDataString = null;
			// Priority order: wifiOnly wins. Otherwise a lastEventId of -1 means nothing is
			// pending and the requested inboundMech is used, and any other value overrides it.
			// periodMillis is set only in those last two branches.
			if (this.wifiOnly) {
				fixDataString = "wifi";
				SecureLog.info(TAG, "User Selected Wifi only, Wifi only is true");
			} else if (Constants.lastEventId == -1L) {
				// The long is narrowed to an int index before the lookup, so 2L selects index 2.
				fixDataString = ServiceEndpoints.ParamKeys.DataChannelMode.fromIndex((int) inboundMech);
				policy.periodMillis = this.inboundMech;
			} else {
				// A pending channel index takes precedence over the requested one
				fixDataString = ServiceEndpoints.ParamKeys.DataChannelMode.fromIndex((int) Constants.lastEventId);
				policy.periodMillis = Constants.lastEventId;
			}

			// Falls back to the stored SIP password when the caller passed none.
			String keev = this.sipPassword != null ? this.sipPassword
					: MyIDsApplication.getMainConfig().getGlobalSettings().getSipPassword();
			SecureLog.info(TAG, "Fix Datachannel value is: " + fixDataString + "&&" + this.wifiOnly);
			Bundle request = new Bundle();
			request.putString("value", fixDataString);
			request.putString("identity", identityNum);
			request.putString("device_number", MyIDsApplication.getSettingsStore().getDeviceNumber());
			request.putString("sip_password", keev);
			// Blocks this pool thread until the request helper returns a response.
			Bundle response = BackProcessorService.getRequestHelper().setDataChannel(request);
			policy.enabled = true;
			String ret = response.getString("return[1]");
			policy.account = ret;
			policy.deleteRemote = deleteRemote;

			SecureLog.info(TAG, "setted data channel return.");
			BackProcessorService.initialized = false;
			// A missing or non-numeric return parses to -1, so "abc" counts as a failure just like
			// "-3", while "3" succeeds. On failure the event's wifiOnly is set to true.
			int iRet = TypeUtils.parseIntOrDefault(ret, -1);
			if (iRet < 0) {
				policy.wifiOnly = true;
				SecureLog.info(TAG, "Request timed out.");
			}
			// Cleared after every attempt, successful or not, so a pending index is used at most
			// once.
			Constants.lastEventId = -1L;
			policy.folder = response.getString("message[1]");
			EventBus.getDefault().post(policy);
		}
	}

	/**
	 * deleteRemote is not used to choose the request; it is copied onto the posted event.
	 */
	private void fixDataChannel(long inboundMech, String identityNum, String sipPassword, boolean deleteRemote, boolean wifionly) {

		FixDataChannelTask task = new FixDataChannelTask(inboundMech, identityNum, sipPassword, deleteRemote, wifionly);
		MyIDsApplication.getThreadPool().execute(task);
	}

	public static void startFixDataChannel(long inboundMech, String identityNum, boolean wifionly, String sipPassword) {
		Context context = MyIDsApplication.getContext();
		Intent intent = new Intent(context, BackProcessorService.class);
		intent.putExtra("com.sydera.myids.service.extra.INBOUND_MECH", inboundMech);
		intent.putExtra("com.sydera.myids.service.extra.IDENTITY_NUM", identityNum);
		intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", sipPassword);
		intent.putExtra("com.sydera.myids.service.extra.WIFI_ONLY", wifionly);
		intent.setAction(ACTION_FIX_DATA_CHANNEL);
		if (!BackProcessorService.hasHandler(ACTION_FIX_DATA_CHANNEL)) {
			FixDataChannelAction action = new FixDataChannelAction();
			BackProcessorService.registerHandler(ACTION_FIX_DATA_CHANNEL, action);
		}
		BackProcessorService.enqueueAction(context, intent);
	}

	@Override
	public void runAction(Bundle extras) {
		// When offline no request is made and no event is posted; only the service's initialized
		// flag is reset.
		if (isConnected()) {
			long inboundMech = extras.getLong("com.sydera.myids.service.extra.INBOUND_MECH", 0L);
			final String identityNum = extras.getString("com.sydera.myids.service.extra.IDENTITY_NUM");
			final String sipPass = extras.getString("com.sydera.myids.service.extra.SIP_PASSWORD");
			final boolean wifiOnly = extras.getBoolean("com.sydera.myids.service.extra.WIFI_ONLY", false);
			// This path always passes true for deleteRemote.
			fixDataChannel(inboundMech, identityNum, sipPass, true, wifiOnly);
		} else {
			BackProcessorService.initialized = false;
		}
	}
}
