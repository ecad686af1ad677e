/*
 * Asks the user to exempt the app from battery optimisation and, on Android N and later, from Data
 * Saver background restrictions. startPrompt stores the calling context in a static field and
 * enqueues a DozeFix action. runAction passes the prompt flag to promptLater, which runs
 * ignoreBackgroundRestrictions and then checkMeteredNetwork on a pool thread. The battery request
 * is either started from the stored Activity or shown as a notification, depending on that flag.
 * When Data Saver restricts the app, a DozeFixDialogTask is posted to the main thread, and its OK
 * button leads to whitelistBackgroundData.
 */
package com.sydera.myids.service.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ExecutorService;

import app.log.SecureLog;
import app.permission.event.PermissionResultEvent;

public class DozeFix extends BaseServiceAction {

    private static final String PROMPT_EXTRA = "PROMPT_KEY";
    private static final String CONTEXT_EXTRA = "BROADER_CONTEXT";
    /**
     * Holds the context given to startPrompt until the next ignoreBackgroundRestrictions call
     * takes and clears it. That call casts it to Activity when it starts the settings screen
     * directly.
     */
    private static Context appContext;
    private static final String TAG = "DozeFix";

    public static void ignoreBackgroundRestrictions(final Context context, boolean skipCheck, final boolean greater) {
        SecureLog.infoRedacted(TAG, "ignoreBackgroundRestrictions()");

        // The stored context is read and cleared before any early return, so each stored value is
        // used by at most one call.
        final Context caller = appContext;
        appContext = null;

        if (context == null)
            return;

        // If skipCheck is false and the app is already exempt, the method posts result 1121 and
        // shows no prompt. promptLater always passes false, so the check always runs on that path.
        if (isWhitelisted(context) && !skipCheck) {
            EventBus.getDefault().post(new PermissionResultEvent(1121));
            return;
        }

        // Below Marshmallow there is no battery-optimisation exemption to ask for, so the method
        // reports 1121 just as if the app were exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            EventBus.getDefault().post(new PermissionResultEvent(1121));
            return;
        }

        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // When greater is true, the settings screen is opened for a result (request code 5532)
        // from the stored caller. Any exception raised there is only logged.
        if (greater) {
            try {
                ((Activity) caller).startActivityForResult(intent, 5532);
            } catch (Exception e) {
                SecureLog.debug(TAG, "Exception : " + e.getMessage());
            }
        } else {
            if (context != null) {
                // Otherwise the request intent is put into a notification with id 7000, so the
                // user can act on it later.
                NotificationHelper.getInstance().showBackgroundNotification(7000, intent);
            }
        }

    }

    public static boolean isWhitelisted(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Starts as true so that pre-M devices count as exempt.
        boolean isWhiteListed = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return isWhiteListed;

        } else {
            isWhiteListed = pm.isIgnoringBatteryOptimizations(context.getPackageName());
            SecureLog.debug(TAG, "in whitelist? " + isWhiteListed);
            return isWhiteListed;
        }
    }

    private static void checkMeteredNetwork(Activity activity, boolean promptLater) {
        if (activity == null) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

        // getRestrictBackgroundStatus exists only from API 24, so earlier versions skip the Data
        // Saver check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }


        SecureLog.info(TAG, "connectivity background status: " + connectivityManager.getRestrictBackgroundStatus());

        switch (connectivityManager.getRestrictBackgroundStatus()) {

            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                SecureLog.info(TAG, "Device is not restricting metered network activity while application is running on the background.");
                break;

            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                // Only the enabled status leads to a prompt; the disabled and whitelisted statuses
                // are just logged.
                showDataSaverPrompt(activity, promptLater);
                SecureLog.info(TAG, "Device is restricting metered network activity while application is running on background. Asked for white-listing...");

                return;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                SecureLog.info(TAG, "Device is restricting metered network activity while application is running on background but application is allowed to bypass it.");
                break;

        }

    }

    private static void showDataSaverPrompt(Activity activity, boolean promptLater) {
        // checkMeteredNetwork runs on a pool thread, so the dialog task is posted to the main
        // looper, where dialogs must be shown.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new DozeFixDialogTask(activity, promptLater));
    }

    /**
     * The promptLater flag travels in the intent extra and becomes greater in
     * ignoreBackgroundRestrictions.
     */
    public static void startPrompt(Context context, boolean promptLater) {
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(TAG);
        intent.putExtra(PROMPT_EXTRA, promptLater);
        // The context is stored before the intent is queued, so it is already in place when the
        // queued action reaches ignoreBackgroundRestrictions.
        appContext = context;
        if (!BackProcessorService.hasHandler(TAG)) {
            BackProcessorService.registerHandler(TAG, new DozeFix());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    public static void whitelistBackgroundData(Context context, boolean greater) {
        SecureLog.infoRedacted(TAG, "whitelistBackgroundDataRestrictions()");


        if (context == null)
            return;

        Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When greater is true, the data-restriction settings screen is opened at once; otherwise
        // a notification with id 7001 carries the intent.
        if (greater) {
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                SecureLog.debug(TAG, "Exception : " + e.getMessage());
            }


        } else {
            NotificationHelper.getInstance().showBackgroundNotification(7001, intent);
        }
    }


    @Override
    public void runAction(Bundle extras) {
        // A missing extra reads as false, which selects the notification path in both prompts.
        promptLater(extras.getBoolean(PROMPT_EXTRA));
    }

    public void promptLater(final boolean prompt) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The application context is passed as context here, while the Activity used for
                // startActivityForResult comes from the stored appContext.
                ignoreBackgroundRestrictions(MyIDsApplication.getContext(), false, prompt);

                checkMeteredNetwork(MyIDsApplication.getCurrentActivity(), prompt);
            }
        };

        ExecutorService service = MyIDsApplication.getThreadPool();
        service.execute(task);
    }
}
