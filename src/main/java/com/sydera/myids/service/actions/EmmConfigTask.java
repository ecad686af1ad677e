/*
 * Handles the EMM step of onboarding and reports its outcome to the calling Activity as a
 * ContactDraft. start takes one of two routes. If the gate condition passes, it either queues a
 * background EMM config load on BackProcessorService for managed settings or reports an empty
 * result at once. Otherwise it runs AppConfig2 authorization, which can persist the org id and
 * server IP and configure Firebase before reporting. postEmmResult passes a result to the activity
 * through ErrorCallback, and on its first successful delivery it also shows the contact editor and
 * saves server value 0.
 */
package com.sydera.myids.service.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.contact.AppState;
import app.contact.GlobalSettings;
import app.contacts.events.ContactDraft;
import app.core.ContactEditor;
import app.log.SecureLog;
import app.model.ManagedConfig;
import app.ui.callbacks.ErrorCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.onboarding.OnboardingActivity;
import com.sydera.myids.ui.util.EmmConfigHelper;
import com.sydera.myids.util.AppConfig2;
import com.google.firebase.FirebaseApp;

/**
 * Runs the EMM configuration and authorization steps of onboarding.
 */
public class EmmConfigTask extends BaseServiceAction {
    private static final String ACTION_EMM_CONFIG = "com.sydera.myids.service.action.emmConfig";
    private static final String TAG = "EmmConfigService"; 
    /**
     * The flag is static, so the one-time editor display in postEmmResult happens once per
     * process, not once per activity.
     */
    public static boolean emmConfigDone = false;
    /*
     * Perform emm configuration in background.
     */
    private void configureInBackground() {
        // This runs on the app thread pool so the EMM config load stays off the
        // BackProcessorService handler. The online flag is set whether or not settings are
        // managed.
        Runnable r = new Runnable() {
            public void run() {
                ContactDraft result = new ContactDraft();

                if (MyIDsApplication.getMainConfig().getSettings().isManaged()) {
                    EmmConfigHelper emmConfigHelper = new EmmConfigHelper();
                    result.dirty = emmConfigHelper.loadEmmConfig();
                    ManagedConfig emm = emmConfigHelper.getEmmSdk();
                    result.firstName = emm.getOrgID();
                    result.lastName = emm.getServerIP();

                }

                final AppState settingsStore = MyIDsApplication.getSettingsStore();
                settingsStore.setFlagOnline(true);

            }
        };
        MyIDsApplication.getThreadPool().execute(r);
    }

    public static void start(final Activity activity) {
        SecureLog.debug(TAG, "startActionEmmConfig()");
        // The first clause reduces to neither emmAuthorized nor enabled being set. So
        // authorization is skipped when AppConfig2 is off and not yet authorized, or when the
        // onboarding fragment cache already holds the current subject.
        if(!(AppConfig2.emmAuthorized || (AppConfig2.enabled && !AppConfig2.emmAuthorized))||OnboardingActivity.getFragmentCache().containsKey(MyIDsApplication.getSettingsStore().getSubject())) {
            if (MyIDsApplication.getMainConfig().getSettings().isManaged()) {
                Context context = activity;
                Intent intent = new Intent(context, BackProcessorService.class);
                intent.setAction(ACTION_EMM_CONFIG);
                // The handler is registered once per action name and reused by later starts.
                if (!BackProcessorService.hasHandler(ACTION_EMM_CONFIG))
                    BackProcessorService.registerHandler(ACTION_EMM_CONFIG, new EmmConfigTask());
                BackProcessorService.enqueueAction(context, intent);

            } else {
                // Unmanaged settings need no config load, so the app is marked online and an empty
                // result is reported at once.
                ContactDraft result = new ContactDraft();
                final AppState settingsStore = MyIDsApplication.getSettingsStore();
                settingsStore.setFlagOnline(true);
                postEmmResult(activity, result);

            }
        }
        else{
                emmGoodAuthorize(activity);
        }

    }

    private static void emmGoodAuthorize(final Activity activity) {

        final AppConfig2 appConfig = AppConfig2.getInstance();
        try {
            if (appConfig.isEnabled()) {
                AppConfig2.EmmCallback callback2 = new AppConfig2.EmmCallback() {

                    @Override
                    public void onSuccess(String user) {
                        // Firebase messaging and Crashlytics, tagged with the identity number and
                        // EAP user name, are enabled only when authorized; otherwise crash
                        // collection is turned off.
                        if(AppConfig2.emmAuthorized)
                        {
                           //initialize Firebase
                            FirebaseApp.initializeApp(activity);
                            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                            messaging.setAutoInitEnabled(true);


                            FirebaseCrashlytics.getInstance().setUserId(MyIDsApplication.getCurrentIdentity().getNumber());
                            FirebaseCrashlytics.getInstance().setCustomKey("User Name",MyIDsApplication.getMainConfig().getSettings().getEapUsername());
                            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
                        }
                        else{
                            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
                        }
                        ContactDraft result = new ContactDraft();
                        result.dirty = false;
                        result.email = user;
                        // The org id and server IP are persisted, and dirty is set to true, only
                        // when both are present. Example: a missing org id leaves dirty false, and
                        // the result carries just the user.
                        if(!TextUtils.isEmpty(appConfig.getServerIp()) && !TextUtils.isEmpty(appConfig.getOrgId())){
                            result.firstName = appConfig.getOrgId();
                            result.lastName = appConfig.getServerIp();

                            final GlobalSettings settings = MyIDsApplication.getMainConfig().getSettings();
                            final AppState settingsStore = MyIDsApplication.getSettingsStore();
                            result.dirty = true;

                            settings.setDefaultOrgIdAndPersist(result.firstName);
                            settings.setDefaultIpLocal(result.lastName);
                            settingsStore.setHasVoicemail(true);
                            settingsStore.setHasRecording(true);
                            settingsStore.setFlagOnline(true);
                            settingsStore.setOnboardingRawRes(R.raw.goodonboarding);

                        }

                        postEmmResult(activity, result);

                    }

                    @Override
                    public void onFailure() {
                        // A failure still delivers a result to the activity, with dirty set to
                        // false.
                        ContactDraft result = new ContactDraft();
                        result.dirty = false;
                        postEmmResult(activity, result);
                    }
                };
                appConfig.emmAuthorize(activity, callback2);

            } else {
                ContactDraft result = new ContactDraft();
                result.dirty = false;
                postEmmResult(activity, result);
            }
        }
        catch (Exception e)
        {
            // If authorization setup throws, the exception is logged and no result is posted.
            SecureLog.error(TAG, "emmGoodAuthorize() - Exception: "+ e.getMessage());

        }

    }

    @Override
    public void runAction(Bundle data) {
        configureInBackground();
    }

    /**
     * The activity must implement ErrorCallback. Otherwise the cast throws ClassCastException,
     * which is caught and logged with the dirty flag. A null activity only produces a log entry.
     */
    private static void postEmmResult(final Activity activity,final ContactDraft result ) {

            String message = "";
            try{
                if(activity != null) {

                    ((ErrorCallback ) activity).onErrorReported(result);
                    if (!emmConfigDone) {
                        ContactEditor.getInstance().show();
                        MyIDsApplication.getMainConfig().getSettings().saveServerValue(0);
                        emmConfigDone = true;

                    }
                    return;
                }
                else{
                    message = "After postEvent EmmResult : " + result.dirty;
                }

        }catch(Exception e)
            {

                 message = "In postEvent Typecast may come with  EmmResult : "+ result.dirty + "..."
                         + e.getMessage();
            }
        SecureLog.error(TAG, message);

    }

}
