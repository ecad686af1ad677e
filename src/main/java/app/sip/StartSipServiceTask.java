/*
 * Runs a single background step that constructs the background-process notification helper. Then,
 * on the main thread, it hands the stored action back to SipService.dispatchAction.
 */
package app.sip;

import android.content.Context;
import android.os.AsyncTask;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.NotificationHelper;

import app.log.SecureLog;

public class StartSipServiceTask extends AsyncTask<StartRequest, Void, StartRequest> {
	private static final String TAG = "StartSipServiceAsyncTask";
	private static StartSipServiceTask instance;
	
	/**
	 * Only one task exists at a time, and onPostExecute clears the instance. Starts made while a
	 * task is pending, or while requestInProcess is set, are dropped.
	 */
	public static void start(Context context, String commandString) {
		if (instance != null) {
			SecureLog.debug(TAG,"Duplicate start of startServiceOnRequest is discarded");
			return;
		}
		
		StartRequest request = new StartRequest();
		request.context = context;
		request.action = commandString;
		
		if(SipService.requestInProcess) {
			return;
		}
		
		instance = new StartSipServiceTask();
		instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	@Override
	protected StartRequest doInBackground(StartRequest... params) {
		SecureLog.debug(TAG, "startServiceOnRequest - doInBackground()");
		// The helper is constructed only for its side effects; the request passes through
		// unchanged.
		new NotificationHelper(MyIDsApplication.getContext(), NotificationHelper.REQUEST_BACK_PROCESS_CHANNEL);
		
		StartRequest startRequestActionInstance = null;
		if (params != null)
			startRequestActionInstance = params[0];
		
		return startRequestActionInstance;
	}

	@Override
	protected void onPostExecute(StartRequest result) {
		super.onPostExecute(result);
		SecureLog.debug(TAG, "startServiceOnRequest - onPostExecute()");

		// The flag is cleared before dispatch so that dispatchAction does not drop this request.
		if (null != result) {
			SipService.requestInProcess = false;
			SipService.getInstance().dispatchAction(result.context, result.action);
			instance = null;
		}
	}
}
