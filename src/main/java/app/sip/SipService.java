/*
 * Routes SIP start, re-register and stop requests to a handler on the main looper, where
 * SipManager does the work. The entry points startSipStack, stopSip and wakeUpOnFcmPush choose an
 * action and call a worker method. When the background notification channel does not exist yet,
 * the worker holds a wake lock and a Wi-Fi lock and goes through StartSipServiceTask, which later
 * calls dispatchAction. Otherwise dispatchAction is called at once. The static requestInProcess
 * flag, shared with the task, makes both paths drop requests while it is set.
 */
package app.sip;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.util.NotificationHelper;
import com.sydera.myids.util.WakeLockManager;

import app.contact.GlobalSettings;
import app.log.SecureLog;
import app.sip.account.SipManager;

public class SipService {
	private static final String TAG = "SipService";
	private final static String ACTION_BASE = "com.sydera.myids.service.action";
	private final static String ACTION_START_SIP = ACTION_BASE + ".startSip";
	private final static String ACTION_STOP_SIP = ACTION_BASE + ".stopSip";
	private final static String ACTION_REGISTER_NOW = ACTION_BASE + ".sipRegisterNow";
	/**
	 * Used as the duration for acquireWakeLockFor and as the delay given to releaseWifiLockAfter.
	 */
	private final static long WAKE_TIMEOUT = 90L;

	/**
	 * Created on the first getInstance call; the constructor also creates the shared handler.
	 */
	private static SipService instance;
	/**
	 * While true, dispatchAction and StartSipServiceTask.start drop new requests. The flag is
	 * cleared by stopSipStack, the task's onPostExecute, a forced FCM wake-up and
	 * startSipStack(..., true).
	 */
	public static boolean requestInProcess = false;
	/**
	 * Static and created once on the main looper, so every action runs on the main thread in the
	 * order it was sent.
	 */
	private static SipActionHandler handler;

	private SipService() {
		try {
			SecureLog.info(TAG, "onCreate");
			getHandler();
		} catch (Exception e) {
			SecureLog.error(TAG, "oncreate exception: " + e.getMessage());
		}
	}

	private boolean hasNotificationChannel() {
		boolean ret = true;
		// Below Android 8.0 this returns true, so every request there takes the direct dispatch
		// path.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			return ret;
		}
		NotificationManager mNotificationManager = NotificationHelper.getInstance().getNotificationManager();
		String id = NotificationHelper.BACK_PROCESS_CHANNEL_ID;
		NotificationChannel mChannel = mNotificationManager.getNotificationChannel(id);
		if(mChannel == null) {
			// Notification  has not been created.
			ret = false;
		}
		return ret;
	}

	public static SipService getInstance() {
		if (instance == null) {
			instance =  new SipService();
		}
		return instance;
	}

	private final class SipActionHandler extends Handler {

		public SipActionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			SecureLog.info(TAG, "handleMessage called");

			// Requests are dropped without notice while the account is inactive or suspended, or
			// its certificate is not valid.
			if (MyIDsApplication.getMainConfig().getGlobalSettings().isAccountNotActive()
					|| MyIDsApplication.getMainConfig().getGlobalSettings().isCertificateNotValid()
					|| MyIDsApplication.getMainConfig().getGlobalSettings().isAccountSuspended())
				return;

			// The action travels in the bundle under the ACTION_BASE key. A missing value becomes
			// "none" and falls to the default branch.
			String commandString = msg.getData().getString(ACTION_BASE);
			if (commandString == null)
				commandString = "none";

			// Determine if Intent contains SIP registration action
			switch (commandString) {
				case ACTION_START_SIP:
					//Start SIP from scratch
					SecureLog.info(TAG, "handleMessage startAccountCreationAndRegistration Job started!");
					startAccountRegistration();
					break;

				case ACTION_REGISTER_NOW:
					//Register SIP accounts only
					SecureLog.info(TAG, "handleMessage registerAccounts Job started!");
					SipManager.getInstance().registerAccounts();
					break;

				case ACTION_STOP_SIP:
					//Stop SIP and destroy all accounts
					SecureLog.info(TAG, "handleMessage StopSip !");
					stopSipStack();
					break;

				// Else start SIP if enabled in settings and its not started yet
				default:
					SecureLog.debug(TAG, "handleMessage default");
					// Check if sip is enabled and connected to internet
					if (!MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient()
							&& ConnectivityReceiver.getConnectionType(MyIDsApplication.getContext())
							!= ConnectivityReceiver.TYPE_NONE
							&& SipManager.isSipDown(SipManager.getSipState())) {
						startAccountRegistration();
					}
					break;
			}
		}
	}

	private SipActionHandler getHandler () {
		if(handler == null) {
			// The handler runs on the main looper
			Looper mServiceLooper = Looper.getMainLooper();
			handler = new SipActionHandler(mServiceLooper);
		}
		return handler;
	}

	public static boolean isSipStarted() {
		if (SipManager.isReadyForCalls()) return true;
		else return false;
	}
	
	private void deregisterNow() {
		SecureLog.debug(TAG ,"pSipDeregisterNow()");
		SipManager.deRegisterAll();
		
	    WakeLockManager.releaseWifiLockAfter(WAKE_TIMEOUT);
	}

	private void stopSipStack() {
		SecureLog.debug(TAG ,"pStopSip...");
	    SipManager.destroyAccounts();
	    
	    requestInProcess = false;

	    WakeLockManager.releaseWifiLockAfter(WAKE_TIMEOUT);
	}

	/**
	 * Starts Sip stack if not started yet.
	 * Creates sip accounts and registers them.
	 */
	private void startAccountRegistration() {
		SecureLog.debug(TAG, "startAccountCreationAndRegistration");
		// When the stack is already up, this calls startSipStack(..., false). If its checks pass,
		// that leads through wakeUpOnFcmPush(false) to a new ACTION_REGISTER_NOW message instead
		// of a restart.
		if (!isSipStarted()) {
			SecureLog.debug(TAG, "StartSip: Really need to start Sip! Starting...");
			GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
			SipManager.getInstance().startStack(globalSettings.getLoginIdentifier(), globalSettings.getSipPassword(), globalSettings.getSipRegistrationInterval());
		} else {
			SecureLog.debug( TAG, "StartSip: Sip already started, just re-register...");
			startSipStack(TAG + "reStartAccountRegistration", false);
		}

		// Schedules release of the Wi-Fi lock after WAKE_TIMEOUT, whichever branch ran.
		WakeLockManager.releaseWifiLockAfter(WAKE_TIMEOUT);
	}

	private void startRegistrationWorker()  {
		SecureLog.debug(TAG, "startWorkerThread()");
		final Context context = MyIDsApplication.getContext();

		if(!hasNotificationChannel()) {
			// The notification channel has not been created yet:
			// hold wake locks and start through the async task
			WakeLockManager.acquireWakeLockFor(context, WAKE_TIMEOUT);
			WakeLockManager.acquireWifiLock(context);
			StartSipServiceTask.start(context, ACTION_REGISTER_NOW);
		} else {
			getInstance().dispatchAction(context, ACTION_REGISTER_NOW);
		}
	}

	private void startAccountCreationWorker()  {
		SecureLog.debug(TAG, "startWorkerThreadWithAccountsCreation()");
		final Context context = MyIDsApplication.getContext();

		if(!hasNotificationChannel()) {
			// The notification channel has not been created yet:
			// hold wake locks and start through the async task
			WakeLockManager.acquireWakeLockFor(context, WAKE_TIMEOUT);
			WakeLockManager.acquireWifiLock(context);
			StartSipServiceTask.start(context , ACTION_START_SIP);
		} else {
			getInstance().dispatchAction(context, ACTION_START_SIP);
		}
	}

	public void stopSip() {
		SecureLog.debug(TAG, "saStopSip()") ;
		final Context context = MyIDsApplication.getContext();
		// Without a channel, the stop request goes through the task even when SIP is not started.
		// With a channel, it is sent only while SipManager reports ready for calls.
		if(!hasNotificationChannel()) {
			// The notification channel has not been created yet:
			// hold wake locks and start through the async task
			WakeLockManager.acquireWakeLockFor(context, WAKE_TIMEOUT);
			WakeLockManager.acquireWifiLock(context);
			StartSipServiceTask.start(context , ACTION_STOP_SIP);
		} else {
			if(isSipStarted()) {
				getInstance().dispatchAction(context, ACTION_STOP_SIP);
			} else {
				SecureLog.debug(TAG, "else saStopSip()");
			}
		}
	}

	public void startSipStack(String tag, boolean forceRegisterAll) {
		// Forcing clears requestInProcess first, so the later checks in wakeUpOnFcmPush and
		// dispatchAction do not drop this request.
		if(forceRegisterAll)
			requestInProcess = false;

		SecureLog.debug(TAG, "startSipStack() fromTag " + tag);
		// Offline devices and SMS-only clients get no action; the tag is used only for logging.
		if(ConnectivityReceiver.isConnected(MyIDsApplication.getContext()) ) {
			if(!MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient())
			{
				if( SipService.isSipStarted()){
					wakeUpOnFcmPush( false);
				} else {
					startAccountCreationWorker();
				}
			}
		} else {
			SecureLog.debug(TAG, "startSipStack() fromTag " + tag + " but no Connectivity");
		}
	}

	public void dispatchAction(Context ctx, String action) {
		try {
			SecureLog.debug(TAG, "startWorkerThreadDirectly()") ;
			// Both guards return without notice, so a caller cannot tell whether the message was
			// queued.
			if(requestInProcess) {
				SecureLog.debug(TAG, "startWorkerThreadDirectly() called but returning as already one request in process...");
				return;
			}

			// 0: no connectivity
			if(ConnectivityReceiver.getConnectionType(ctx) == ConnectivityReceiver.TYPE_NONE) {
				SecureLog.debug(TAG, "startWorkerThreadDirectly() called but No internet so returning...") ;
				return;
			}

			Bundle extras = new Bundle();
			extras.putString(ACTION_BASE, action);

			// Uses the static handler created by the constructor; any exception here is only
			// logged.
			Message msg = handler.obtainMessage();
			msg.setData(extras);
			// Add request to processing queue
			handler.sendMessage(msg);

		} catch (Exception e) {
			SecureLog.error(TAG, "startSipService exception :" + e.getMessage());
		}
	}


	public void wakeUpOnFcmPush(boolean wakeUp_call)
	{
		SecureLog.info(TAG, "wakeUpSipOnFcmPush()") ;
		// A wake-up call clears requestInProcess and skips the Wi-Fi-only check, so it always
		// reaches startRegistrationWorker.
		if (wakeUp_call) {
			// Need to re-register all accounts.
			SecureLog.info(TAG, "wakeUp_call FcmPush(), Forcing Sip stack to re-register.");

			if(requestInProcess)
				SecureLog.info(TAG, "wakeUpSipOnFcmPush forceRegister : " + requestInProcess);

			requestInProcess = false;
		} else {
			SecureLog.debug(TAG, "wakeUpSipOnFcmPush- sip state : " + SipManager.getSipState())  ;

			SecureLog.info(TAG, "wakeUpSipOnFcmPush isWakeUpRequestInProcess : " + requestInProcess) ;

			if(requestInProcess) {
				SecureLog.debug(TAG, "wakeUpSip called but returning as already one request in process...") ;
				return;
			}

			int connectivityState = ConnectivityReceiver.getConnectionType(MyIDsApplication.getContext());
			// 1: connected over Wi-Fi
			if (MyIDsApplication.getCurrentIdentity().getWifiOnly() && connectivityState != ConnectivityReceiver.TYPE_WIFI) {
				SecureLog.info(TAG, "Application is enabled Wifi-Only and not connected to Wifi ignore push");
				return;
			}
			SecureLog.info(TAG, "Sending wakeUp method start SIP");
		}
		// Both branches end by sending ACTION_REGISTER_NOW, which re-registers accounts rather
		// than recreating them.
		getInstance().startRegistrationWorker();
	}
}
