/*
 * Asks the web API for the broadcast-call (parallel) extension status of an identity's device and
 * saves the answer on the identity. startGetExtensionStatus queues an Intent on
 * BackProcessorService carrying the identity id, SIP password, device number and field set.
 * runAction reads those extras back, and getExtensionStatusInBackground makes the request on the
 * application thread pool. The reply is posted on EventBus as a ServerAddress, also when the
 * request throws.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.adk.WebRequestAPI;
import app.contact.Identity;
import app.contacts.events.ServerAddress;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;

public class GetBcCallExtensionStatusAction extends BaseServiceAction {

	private static final String ACTION = "com.sydera.myids.service.action.getbroadcastcallextension";
	private static final String TAG = "GetBcCallExtensionStatus";
	
	
/**
 * The identity must be loaded before the request because its number is sent as the identity
 * parameter; the finally block closes it whether the call succeeds or throws.
 */
private void getExtensionStatusInBackground(final long identityId, final String sipPassword, final String deviceNumber,final String fieldSet) {

		MyIDsApplication.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				Bundle data = new Bundle();
				Identity identity = new Identity();
				try
				{
					identity.loadById(identityId);
					data.putString("identity", identity.getNumber());
					data.putString("sip_password", sipPassword);
					data.putString("device_number", deviceNumber);
					data.putString("fieldset", fieldSet);
					Bundle result = new WebRequestAPI().getBroadcastCallExtensionStatus(data);
					
					SecureLog.info(TAG, "Response ret :"
							+ result.getString("return[1]") + " desc " + result.getString("desc[1]") + " parallel : " + result.getString("parallel[1]"));

					String ret = result.getString("return[1]");
					// On return code "0", a non-empty parallel value is stored and persisted; an
					// empty or missing one leaves the stored value as it was.
					if (ret != null && TextUtils.equals(ret, "0")) {
						
						String bcCalls =  result.getString("parallel[1]");
						if(bcCalls == null || bcCalls.isEmpty()) 
						{
							
						}
						else 
						{
							identity.setBroadcastExtensions(bcCalls);
							identity.updateById(identity.getRowId());
						}
					} else {
						// Any other code sets the value to "false" in memory only; no updateById
						// follows on this branch.
						identity.setBroadcastExtensions("false");
					}
				
					// create an event and post
					ServerAddress result_set = new ServerAddress();
					// ServerAddress is used to carry the reply: host holds the return code, path
					// the description and scheme the parallel value.
					result_set.host = result.getString("return[1]");
					result_set.path = result.getString("desc[1]");
					result_set.scheme = result.getString("parallel[1]");
					SecureLog.debug(TAG, "result.ret= " + result_set.host);
					EventBus.getDefault().post(result_set);
				}catch(Exception ex)
				{
					SecureLog.error(TAG, "GetBcCallExtensionStatusexception : " + ex.getMessage());	
					ServerAddress result_set = new ServerAddress();
					// On failure only path is filled, with the exception message, so subscribers
					// still receive an event.
					result_set.path = ex.getMessage();
					EventBus.getDefault().post(result_set);
				}
				finally {
					identity.close();
				}

			}
		});
	}

	public static void startGetExtensionStatus(final long identityid,final String deviceNumber,final String sipPassword,final String fieldset) {
		SecureLog.debug(TAG, " Start Action for ACTION_GET_BROADCAST_CALL_EXTENSION ");
		Context context = MyIDsApplication.getContext();
		final Intent intent = new Intent(context, BackProcessorService.class);
		intent.setAction(ACTION);
		intent.putExtra("com.sydera.myids.service.extra.USERID", identityid);
		intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", sipPassword);
		intent.putExtra("device", deviceNumber);
		// The field set travels under the "parallel" key, which runAction reads back as the fourth
		// argument.
		intent.putExtra("parallel", fieldset);
		if (!BackProcessorService.hasHandler(ACTION)) {
			BackProcessorService.registerHandler(ACTION,
					new GetBcCallExtensionStatusAction());
		}
		BackProcessorService.enqueueAction(context, intent);
	}

	@Override
	public void runAction(Bundle extras) {
		 getExtensionStatusInBackground(extras.getLong("com.sydera.myids.service.extra.USERID"),extras.getString("com.sydera.myids.service.extra.SIPPASSWORD"),extras.getString("device"),extras.getString("parallel"));
	}
}
