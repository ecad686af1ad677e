/*
 * Asks the server to run a diagnostics push test for a device and reports the reply on EventBus.
 * startPushTest queues an Intent on BackProcessorService with the user id, SIP password, device
 * number and test type. runAction reads those extras back, and requestPushTest makes the web call
 * on the application thread pool.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.adk.WebRequestAPI;
import app.contacts.events.SmsEntry;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;

public class RunDiagnosticsAction extends BaseServiceAction {

	private static final String ACTION = "com.sydera.myids.service.action.pushtest";

	/**
	 * The simple class name serves as the log tag; because it is an instance field, the static
	 * startPushTest logs under a literal tag instead.
	 */
	private final String logTag = this.getClass().getSimpleName();

	private void requestPushTest(final String userId,final String sipPassword,final String deviceNumber,final String type) {

		MyIDsApplication.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				// No catch surrounds this task, so if the request or parsing throws, no event is
				// posted.
				Bundle data = new Bundle();

				data.putString("userid", userId);
				data.putString("sip_password", sipPassword);
				data.putString("device_number", deviceNumber);
				data.putString("type", type);

				Bundle result = new WebRequestAPI().runDiagnosticsPushTest(data);
				SecureLog.info(logTag, "Response ret :"
						+ result.getString("return[1]") + " desc " + result.getString("desc[1]"));

				// create an event and post
				SmsEntry result_set = new SmsEntry();
				result_set.address = result.getString("return[1]");
				result_set.body = result.getString("desc[1]");
				result_set.read = TypeUtils.parseBoolean(result.getString("value[1]"));
				SecureLog.debug(logTag, "result.ret= " + result_set.address);
				EventBus.getDefault().post(result_set);

			}
		});
	}

	/**
	 * userId is a String here and is sent to the server unchanged under "userid".
	 */
	public static void startPushTest(final String userId,final String sipPassword,final String deviceNumber,final String type) {

		SecureLog.debug("RunDiagnostics", " response.ret :" + "startAction ");
		Context context = MyIDsApplication.getContext();
		final Intent intent = new Intent(context, BackProcessorService.class);
		intent.setAction(ACTION);
		intent.putExtra("com.sydera.myids.service.extra.USERID", userId);
		intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", sipPassword);
		intent.putExtra("device", deviceNumber);
		intent.putExtra("type", type);

		if (!BackProcessorService.hasHandler(ACTION)) {
			BackProcessorService.registerHandler(ACTION,
					new RunDiagnosticsAction());
		}
		BackProcessorService.enqueueAction(context, intent);
	}

	@Override
	public void runAction(Bundle extras) {

		requestPushTest(extras.getString("com.sydera.myids.service.extra.USERID"),extras.getString("com.sydera.myids.service.extra.SIPPASSWORD"),extras.getString("device"),extras.getString("type"));
	}
}
