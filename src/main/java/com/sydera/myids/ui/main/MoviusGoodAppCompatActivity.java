/*
 * Base activity that, after creation, decides whether the EMM configuration task has to run. If
 * settings are configured, it registers with AppConfig2 and initializes it. When AppConfig2 is
 * disabled and the initial config is not managed, it only logs success; otherwise it starts
 * EmmConfigTask, unless a static flag shared by all instances says device authentication is done.
 * As an ErrorCallback it may start an org-details fetch, and then it clears the application's
 * activity tracker.
 */
package com.sydera.myids.ui.main;

import android.os.Bundle;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.EmmConfigTask;
import com.sydera.myids.service.actions.OrgDetailsAction;
import com.sydera.myids.util.AppConfig2;

import app.contacts.events.ContactDraft;
import app.ui.callbacks.ErrorCallback;

import app.log.SecureLog;

public class MoviusGoodAppCompatActivity extends MAMAppCompatActivity implements ErrorCallback {
    private final String tag = "MoviusGoodAppCompatActivity";

    /**
     * Static, so one value is shared by every instance in the process; only setDeviceAuthDone
     * changes it.
     */
    private static boolean deviceAuthDone = false;

    private void logEmmAuthSuccess() {
        SecureLog.info(tag, "GOOD EMM AUTH SUCCESS");
    }

    @Override
    public void onErrorReported(ContactDraft contactDraft) {
        // Only a dirty draft on an unconfigured app starts the org-details fetch with the draft's
        // first and last name; the tracker is cleared and success is logged in every case.
        if (contactDraft.dirty && !MyIDsApplication.getMainConfig().getSettings().isConfigured())
            OrgDetailsAction.startGetOrgDetails(null, contactDraft.firstName, contactDraft.lastName, null);
        MyIDsApplication.activityTracker = null;
        logEmmAuthSuccess();
    }

    public void setDeviceAuthDone(boolean deviceAuthDone){
        MoviusGoodAppCompatActivity.deviceAuthDone = deviceAuthDone;
    }

    @Override
    public void onMAMPostCreate(Bundle savedInstanceState) {
        super.onMAMPostCreate(savedInstanceState);
        SecureLog.verbose(tag, "onPostCreate()");

            if (MyIDsApplication.getMainConfig().getSettings().isConfigured()) {

                AppConfig2.getInstance().register(this);
                AppConfig2.getInstance().initialize(this);

                if (!AppConfig2.getInstance().isEnabled() && !MyIDsApplication.getMainConfig().getInitialConfig().isManaged() && MyIDsApplication.getMainConfig().getSettings().isConfigured()) {
                    logEmmAuthSuccess();
                    return;
                } else {
                    // Until deviceAuthDone is set, every post-create of a configured, managed or
                    // AppConfig2-enabled activity starts EmmConfigTask; a failure to start is only
                    // logged, and both branches return before the success log.
                    if (!deviceAuthDone){
                        try{
                            EmmConfigTask.start(this);
                        }catch (Exception e){
                            SecureLog.error(tag, "onPostCreate exception"+ e.getMessage());
                        }
                        return;
                    }else {
                        return;
                    }
                }
            }
            // Reached only when settings are not yet configured.
            logEmmAuthSuccess();

    }
}
