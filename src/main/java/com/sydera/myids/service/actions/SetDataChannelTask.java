package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.contact.Identity;
import app.contacts.events.SyncPolicy;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.util.Constants;
import com.sydera.myids.util.ServiceEndpoints;
import com.sydera.myids.util.TypeUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Sends the data-channel mode of a stored account and posts a SyncPolicy with the server result.
 */
public class SetDataChannelTask extends BaseServiceAction
{
	private static final String logTag = "SetDataChannel";
	private static final String dataChannelAction = "com.sydera.myids.service.action.modifyInboundPath";

	/**
	 * Sends the data channel setting of an account on a worker thread.
	 * @param identity id of the synchronized account for set the datachannel
	 * @param wifiOnly value passed on in the posted result
	 * @param inbound true to use the inbound setting of the account
	 */
	private void applyDataChannel(final long identity, final Boolean wifiOnly, final Boolean inbound)
	{
		Runnable configRunnable = new Runnable()
		{
			public void run()
			{
				// Get the account from local db
				SyncPolicy postResult = new SyncPolicy();
				Identity tidentity = new Identity();

				// If the account exists modify it
				if (tidentity.loadById(identity))
				{
					String value;

					// A wifi-only account always sends "wifi". Otherwise a pending
					// Constants.lastEventId, meaning any value other than -1, chooses the mode by
					// index. Failing that, the account's stored mechanism is used.
					if(tidentity.getWifiOnly()){
						SecureLog.info(logTag, "User Selected Wifi only, Wifi only is true");
						value = "wifi";
					} else {
						long eventId = Constants.lastEventId;
						if(eventId != -1){
							// The long event id is narrowed to int for the index lookup.
							value = ServiceEndpoints.ParamKeys.DataChannelMode.fromIndex((int) eventId);
							postResult.periodMillis = Constants.lastEventId;
						} else {
							if(inbound){
								value = ServiceEndpoints.ParamKeys.DataChannelMode.fromIndex((int) tidentity.getCallMechanismIn());
							} else {
								// Only an outbound mechanism of "data" or "wifi" maps to index 1.
								// Empty or any other value maps to index 0.
								if(!TextUtils.isEmpty(tidentity.getDefaultOutboundCalling()) && (tidentity.getDefaultOutboundCalling().equals("data") || tidentity.getDefaultOutboundCalling().equals("wifi"))){
									value = ServiceEndpoints.ParamKeys.DataChannelMode.fromIndex(1);
								} else {
									value = ServiceEndpoints.ParamKeys.DataChannelMode.fromIndex(0);
								}
							}
							postResult.periodMillis = tidentity.getCallMechanismIn();
						}
					}

					SecureLog.info(logTag, "Datachannel value is: "+ value + "&&" + tidentity.getWifiOnly());

					Bundle params = new Bundle();
					params.putString("value", value);
					params.putString("identity", tidentity.getNumber());
					params.putString("device_number", MyIDsApplication.getSettingsStore().getDeviceNumber());
					params.putString("sip_password", tidentity.getSipPassword());

					Bundle result = BackProcessorService.getRequestHelper().setDataChannel(params);

					postResult.enabled = true;
					postResult.account = result.getString("return[1]");
					postResult.deleteRemote = wifiOnly;

					SecureLog.info(logTag, "setted data channel return.");

					// A missing or non-numeric return code becomes -1. Like any negative code, it
					// sets wifiOnly on the result and is logged as a timeout.
					int resultVal = TypeUtils.parseIntOrDefault(postResult.account, -1);

					SecureLog.info(logTag, "Result: "+ resultVal);

					if(resultVal < 0){
						postResult.wifiOnly = true;
						SecureLog.info(logTag, "Request timed out.");
					}

					// A pending event id is saved as the inbound mechanism only when the request
					// did not fail. This check also runs for wifi-only accounts.
					if(Constants.lastEventId != -1 && !postResult.wifiOnly){
						tidentity.setCallMechanismIn(Constants.lastEventId);
						tidentity.updateById(tidentity.getRowId());
					}

					// Cleared after every attempt, success or failure, so the pending choice is
					// applied at most once.
					Constants.lastEventId = -1;

					postResult.folder = result.getString("message[1]");

					// Post the result to the GUI
					EventBus.getDefault().post(postResult);

					// Clear the pending flags now that the request has completed.
					BackProcessorService.initialized = false;
					// Reached only when the account loaded. If the load fails, the initialized
					// flag set in runAction stays true.
					SettingPersist.inboundPermissionPending = false;
				}
				// Runs whether or not the load succeeded.
				tidentity.close();
			}

		};

		MyIDsApplication.getThreadPool().execute(configRunnable);

	}

	/**
	 * start the task to set the selected data channel.
	 * @param account synchronize account database unique row id.
	 * @param inbound true modify inbound, false modify onutbound path.
	 */
	public static void start(long account, boolean inbound)
	{
	    final Context context = MyIDsApplication.getContext();
	    // Construct our Intent using the method for our service.
		Intent intent = new Intent(context, BackProcessorService.class);

        intent.putExtra("com.sydera.myids.service.extra.ID", account);
        intent.putExtra("com.sydera.myids.service.extra.INBOUND", inbound);
        intent.setAction(dataChannelAction);

        // Register this action if needed, then start the service.
		if (!BackProcessorService.hasHandler(dataChannelAction))
		{
			BackProcessorService.registerHandler(dataChannelAction, new SetDataChannelTask());
		}

		BackProcessorService.enqueueAction(context, intent);
	}

	/**
	 * Reads the account id and inbound flag from the extras and applies the data channel.
	 * @param extras the intent extras
	 */

    @Override
    public void runAction(Bundle extras) {
        if (!BaseServiceAction.isConnected())
            return;

        // A missing ID extra gives 0, and a missing INBOUND extra defaults to inbound.
        long accountIdToSet = extras.getLong("com.sydera.myids.service.extra.ID", 0);
        boolean inbound = extras.getBoolean("com.sydera.myids.service.extra.INBOUND", true);
        // Set before the worker is queued and cleared by the worker once a request completes.
        BackProcessorService.initialized = true;

        // This path always passes TRUE, so deleteRemote is true in every result it posts.
        applyDataChannel(accountIdToSet, Boolean.TRUE, inbound);
    }
}
