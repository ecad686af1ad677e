/*
 * Chooses the first screen the app shows, and reconciles local identities once the server returns
 * the identity list. onMAMCreate runs device checks and sets window flags. It may send the
 * valritor flavor to its setup screen, migrates old preferences and registers on EventBus.
 * onMAMPostCreate then detects EMM management and, by flavor and configured state, calls
 * proceedAfterAuthentication or starts EmmConfigTask. proceedAfterAuthentication opens
 * HomeActivity when configured, or an onboarding screen otherwise. The identity list arrives as a
 * ContactDetails2 event in getIdentityResponse, which either posts an error alert to the main
 * thread or opens HomeActivity and starts per-identity VVM, E911 and TDM SMS actions.
 */
package com.sydera.myids.ui.main;

import app.valritor.ValritorBuildConfig;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.AppLifecycleObserver;
import com.sydera.myids.app.CrashHandler;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.onboard.ReOnBoardSyncHandler;
import com.sydera.myids.service.actions.AdkServices;
import com.sydera.myids.service.actions.EmmConfigTask;
import com.sydera.myids.service.actions.E911StatusAction;
import com.sydera.myids.service.actions.OrgDetailsAction;
import com.sydera.myids.service.actions.RegisterVvmAction;
import com.sydera.myids.service.actions.TdmSmsEnableAction;
import com.sydera.myids.service.network.NetworkBindHelper;
import com.sydera.myids.ui.new_onboarding.EasyOnboardingSplashScreen;
import com.sydera.myids.ui.onboarding.SplashScreenActivity;
import com.sydera.myids.ui.onboarding.WalkthroughActivity;
import com.sydera.myids.ui.util.DeviceIntegrity;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.AppConfig2;
import com.sydera.myids.util.Constants;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.PreferenceStore;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids_vvm.receivers.VvmMessageReceiver;
import com.sydera.webclientlibrary.CertificateHandler;

import app.storage.KeyValueStore;
import app.contacts.events.ContactDetails2;
import app.contacts.events.ContactDraft;
import app.contact.Identity;
import app.log.SecureLog;
import app.ui.callbacks.ErrorCallback;

import javax.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Entry activity. It picks the first screen: the Valritor setup, onboarding or HomeActivity. While
 * registered on EventBus, it also takes the identity list result and syncs local identities from
 * it.
 */
public class StartActivity extends MAMAppCompatActivity implements ErrorCallback {

    /**
     * Log tag, also passed to helpers such as forceToCellularIfZombieWifi and placeCall as the
     * caller name.
     */
    private static final String TAG = "StartActivity";

    /**
     * Checks the onboarding screens in priority order: the splash if due, else the walkthrough if
     * due, else the easy-onboarding splash. It then finishes this activity so Back does not return
     * to it.
     */
    private void launchOnboarding() {
        Intent onboardingIntent;

        if(MyIDsApplication.getOnboarding().shouldShowSplash()){
            onboardingIntent= new Intent(StartActivity.this, SplashScreenActivity.class);
        } else if(MyIDsApplication.getOnboarding().shouldShowWalkthrough()){
            onboardingIntent= new Intent(StartActivity.this, WalkthroughActivity.class);
        } else {
            onboardingIntent= new Intent(StartActivity.this, EasyOnboardingSplashScreen.class);
        }

        startActivity(onboardingIntent);
        // The isFinishing guard keeps finish from being called again when the activity is already
        // finishing.
        if(!isFinishing())
            finish();
    }
    
    /**
     * Starts VVM registration for one identity only when the identity has VVM enabled and
     * voicemail allowed and the client is not SMS-only. Every exception is swallowed. The finally
     * block closes the identity on every path, including when registration throws.
     */
    private static void registerVvmForIdentity(Identity identity){
        try{

            if(identity.getVvmEnabled() && identity.getVoicemailAllowed()){
                // The MAC data is read only inside the VVM branch, because only the registration
                // call needs it.
                String macData = MyIDsApplication.getSettingsStore().getMacData();

                if(!MyIDsApplication.getMainConfig().getSettings().isSmsOnlyClient()) {
                    SecureLog.info(TAG, "calling RegisterVVMAction");
                    RegisterVvmAction.startRegisterVvm(MyIDsApplication.getContext(), macData, identity.getSipPassword(), identity.getNumber());
                } else {
                    SecureLog.info(TAG, "Don't call RegisterVVM adk for SMS only client");
                }
            }else{
                SecureLog.info(TAG, "Identity doesn't allow VVM");
            }
        }catch (Exception ex){
            // Registration errors are ignored
        }finally {
            // With a null identity, getVvmEnabled throws a NullPointerException, the catch
            // swallows it, and this check skips the close.
            if (identity != null) {
                identity.close();
            }
        }
    }

    /**
     * migrateSecurePreferences passes true here after it clears the old preference store. Its own
     * guard reads isPrefChangeRequired.
     */
    private void setPreferenceReset(boolean status){
        MyIDsApplication.getMainConfig().getSettings().savePrefChangeRequired(status);
    }

    /**
     * Routes the user after sign-in. The customflow flavor hands control to FlavorUtils. Any other
     * flavor goes to HomeActivity when configured and to onboarding when not.
     */
    private void proceedAfterAuthentication() {
        SecureLog.info(TAG, "onAuthenticationSuccess start");

        // The local named context only holds whether the flavor is customflow. That flavor never
        // reaches the configured check below.
        boolean context = "customflow".equals(ValritorBuildConfig.FLAVOR);
        if (context) {
                FlavorUtils.getInstance().onActivity(this);
        }else if(MyIDsApplication.getMainConfig().getSettings().isConfigured()) {

            // Only the primary and secondary flavors force cellular, mark the app as foreground,
            // start the identity update and set secureModeEnabled before HomeActivity opens. Other
            // configured flavors go straight to HomeActivity.
            if ("primary".equals(ValritorBuildConfig.FLAVOR) || ("secondary".equals(ValritorBuildConfig.FLAVOR))) {
                SecureLog.info(TAG,"App is configured, calling getIdentities adk here");
                NetworkBindHelper.getInstance().forceToCellularIfZombieWifi(TAG);
                AppLifecycleObserver.setAppInForeground(true);
                AdkServices.startUpdateIdentities(MyIDsApplication.getContext());
                Constants.secureModeEnabled=true;
            }

            Intent intent = new Intent(StartActivity.this, HomeActivity.class);
            // CLEAR_TOP means that when a HomeActivity is already in the task, the activities
            // above it are removed instead of a second stack building up.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            if(!isFinishing())
                finish();

        } else {
            // An unconfigured app saves the new relationship flag before any onboarding screen
            // starts.
            MyIDsApplication.getMainConfig().getSettings().saveUsingNewRelationshipAdk(true);
            launchOnboarding();
        }
    }
    /**
     * Sends the TDM SMS setting for each identity.
     * @param response
     */
    private void updateIdentities(ArrayList<Identity> response) {

        // The MAC data and the TDM SMS setting are read once, so every identity gets the same
        // value. An empty list starts no action.
        String macData = MyIDsApplication.getSettingsStore().getMacData();
        boolean defaultNumNew = MyIDsApplication.getMainConfig().getSettings().isTdmSmsEnabled();

        for(int i=0;i<response.size();i++)
        {
            Identity identity = response.get(i);
            // A null element throws here, before the null check below can skip it.
            TdmSmsEnableAction.start(macData, identity.getSipPassword(), identity.getNumber(), defaultNumNew);
            if (identity != null) {
                identity.close();
            }
        }
    }

    /**
     * Handles the result of the auth flow. A dirty draft on an unconfigured app first starts an
     * org-details lookup with the draft's first and last name. A draft without an email continues
     * routing; a draft with one places a call to that email instead.
     */
    @Override
    public void onErrorReported(ContactDraft draft) {
        SecureLog.info(TAG, "onAuthenticationSuccess : " + (draft != null ? draft.email : null));
        if (draft != null && draft.dirty && !MyIDsApplication.getMainConfig().getSettings().isConfigured()) {
            OrgDetailsAction.startGetOrgDetails(null,
                    draft.firstName, draft.lastName, null);
        }
        MyIDsApplication.activityTracker = null;

        if (draft == null || TextUtils.isEmpty(draft.email)) {
            proceedAfterAuthentication();

        } else {
            DialerActivity.placeCall(draft.email, StartActivity.this, TAG);

        }
    }

    /**
     * With the default EventBus thread mode this runs on the posting thread, so each UI step below
     * is posted to the main looper.
     */
    @Subscribe
    public void getIdentityResponse(ContactDetails2 response){

        // The result code comes from response.name. A negative code returns without any action.
        // The checks run in order, and only the first match applies.
        long code=TypeUtils.parseLong(response.name);
        String minClientVer = MyIDsApplication.getMainConfig().getSettings().getMinimumClientVersion();

        if(code < 0){
            return;
        } else if (code == 24001) {

            // Alert creation touches views, so it is posted to the main thread rather than run on
            // the event thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String errMsg = getResources().getString(R.string.connection_failed);
                    AlertUtil.showOkAlert(errMsg,
                            StartActivity.this);

                }
            });


        } else if ((code == 21002 || code==25004)
                && MyIDsApplication.getMainConfig().getSettings().isConfigured()) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    SecureLog.info(TAG,"Identity is not active");
                    // The local not-active flag is set before the alert. The success branch later
                    // resets it to false.
                    MyIDsApplication.getMainConfig().getSettings().setAccountNotActiveLocal(true);

                    // customflow shows a dedicated account-not-active dialog; other flavors show a
                    // plain alert with the call_declined text.
                    if ("customflow".equals(ValritorBuildConfig.FLAVOR)) {
                        AlertUtil.showAccountNotActiveDialog(StartActivity.this, TAG);
                    } else {
                        String errMsg = StartActivity.this.getResources().getString(
                                R.string.call_declined);
                        AlertUtil.showAlert(StartActivity.this, errMsg);
                    }

                }
            });

        } else if (code == 25001) {
            // Code 25001 only logs. Nothing navigates, so the user stays on this activity.
            String getPwdOrgError = getResources().getString(R.string.getpwd_org_notfound);
            SecureLog.info(TAG, "Getidentities : got 25001-" + getPwdOrgError);
        } else if (!TextUtils.isEmpty(minClientVer)
                && !DeviceUtil.isVersionSupported(minClientVer)) {
            // Runs only when a minimum version is stored and this build fails it. The unsupported
            // flag is set before the alert. For example, 21002 on an unconfigured app skips the
            // branch above and lands here or below.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                        SecureLog.info(TAG, "This is an older build version . need to upgrade to latest");
                        MyIDsApplication.getMainConfig().getSettings().setVersionOrAppNotSupportedLocal(true);

                        String errMsg = getResources().getString(R.string.minimum_client_version_error);
                        AlertUtil.showAlert(StartActivity.this, errMsg);
                }
            });

        }  else if (MyIDsApplication.getMainConfig().getSettings().isAccountSuspended()) {

            // Suspension is checked only after the result codes and the version check, so an old
            // build on a suspended account sees the version alert.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String errMsg = getResources().getString(
                            R.string.orbic_suspended);
                    AlertUtil.showAlert(StartActivity.this,errMsg);
                }
            });
        }
        else if(!MyIDsApplication.getMainConfig().getSettings().isAccountSuspended()){
            // Every earlier branch ends the chain, so this runs whenever the account is not
            // suspended. finish does not stop the method, so the sync below still runs after
            // HomeActivity is started.
            Intent intent=new Intent(StartActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            if(!isFinishing())
                finish();

            SecureLog.info(TAG,"Previous value of SSL certification: "+MyIDsApplication.getMainConfig().getSettings().isCertificateNotValid());
            // A successful response clears both local error flags: certificate not valid and
            // account not active.
            MyIDsApplication.getMainConfig().getSettings().setCertificateNotValidLocal(false);
            MyIDsApplication.getMainConfig().getSettings().setAccountNotActiveLocal(false);

            String macData = MyIDsApplication.getSettingsStore().getMacData();

            if(MyIDsApplication.getMainConfig().getSettings().isEnableVvm()){

                SecureLog.info(TAG,"VVM is supported so we need to register");

                // Each returned identity is marked active and saved under its row id before
                // registerVvmForIdentity receives it and closes it.
                for(int i=0;i<response.items.size();i++)
                {
                    Identity identity = response.items.get(i);
                    identity.setActive(true);
                    identity.updateById(identity.getRowId());
                    registerVvmForIdentity(identity);
                }

                // The local count and list are read after the saves above. The set holds the
                // server's numbers for membership tests.
                int localIds = MyIDsApplication.countIdentities();
                ArrayList<Identity> slist = MyIDsApplication.loadIdentities(this);
                Set<String> test = new HashSet<String>();
                for(int i=0;i<response.items.size();i++)
                {
                    test.add(response.items.get(i).getNumber());
                }

                // Remove local identities that the server no longer returns
                if (localIds > response.items.size()) {
                    // Deletion runs only when there are more local identities than server ones.
                    // Example: local numbers A, B, C and server numbers A, C give 3 > 2, so B is
                    // deleted. Local A, B against server A, C give 2 > 2 false, so nothing is
                    // deleted.
                    SecureLog.info(TAG,"local:" + localIds + " server:"
                            + response.items.size());
                    for (int i = 0; i < slist.size(); i++) {
                        SecureLog.info(TAG,"local num:" + slist.get(i).getNumber());
                        if (!test.contains(slist.get(i).getNumber())) {
                            SecureLog.info(TAG,"deleting local id number:" + slist.get(i).getNumber());
                            SecureLog.info(TAG,"deleting local id:" + slist.get(i).getRowId());
                            slist.get(i).deleteById(slist.get(i).getRowId());
                        }
                    }
                }

                // The application-wide VVM receiver is created only in the VVM-enabled branch.
                MyIDsApplication.vvmReceiver= new VvmMessageReceiver();
            }else{
                SecureLog.info(TAG,"VVM is not enabled from server");
            }
            // When E911 is supported, each identity gets an E911 status request keyed by its row
            // id, unless the client is SMS-only, and is then closed.
            if (MyIDsApplication.getMainConfig().getSettings().isE911Support()) {

                for(int i=0;i<response.items.size();i++)
                {
                    Identity identity = response.items.get(i);
                    SecureLog.info(TAG,"Idntity value is with id: "+identity.getRowId());
                    if (MyIDsApplication.getMainConfig().getSettings().isSmsOnlyClient()) {
                        SecureLog.info(TAG,"Don't call GetE911Status adk for SMS only client");
                    } else {
                        E911StatusAction.startE911Status(identity.getRowId(), identity.getSipPassword(), macData);
                    }
                    if (identity != null) {
                        identity.close();
                    }
                }
            }

            // This loop starts no action. It logs each identity's broadcast-calling flag, notes
            // the SMS-only skip, and closes the identity.
            for(int i=0;i<response.items.size();i++)
            {
                Identity identity = response.items.get(i);
                SecureLog.info(TAG, "Identity getBCCallingStatus " + identity.getRowId());
                SecureLog.info(TAG,"Identity leve BroadcastExtension:  "+identity.getAllowBroadcastCalling());

                if (identity.getAllowBroadcastCalling()) {
                    if (MyIDsApplication.getMainConfig().getSettings().isSmsOnlyClient()) {
                        SecureLog.info(TAG,"Don't call Listnativeuserdevice && read (Call Handling) adk for SMS only client");
                    }
                }
                if (identity != null) {
                    identity.close();
                }
            }

            // Runs last, for every returned identity, whether or not VVM or E911 is enabled.
            updateIdentities(response.items);

        }
    }
    /**
     * Moves each entry from the old SharedPreferences into the settings KeyValueStore. The value's
     * runtime type picks the put method. Each key is removed from the old store as soon as it is
     * copied.
     */
    public void migrateSecurePreferences() {
        SecureLog.infoStrict("onSecurePrefChanged", "onSecurePrefChanged");

        // The whole migration runs only while isPrefChangeRequired reads false.
        if(!MyIDsApplication.getMainConfig().getSettings().isPrefChangeRequired()){
            SecureLog.infoStrict("onSecurePrefChanged", "onSecurePrefChanged");
            PreferenceStore mainOldPref = new PreferenceStore();
            SharedPreferences mOldPrefInstance = mainOldPref.getPreferences();
            KeyValueStore mNewPrefInstance = MyIDsApplication.getMainConfig().getSettings().getPrefStore();

            SharedPreferences prefs = mOldPrefInstance;

            Map<String, ?> allEntries = prefs.getAll();
            if(allEntries.keySet() != null && !allEntries.keySet().isEmpty()) {
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    try {
                        String keyvalue = entry.getKey();
                        SecureLog.infoStrict("onSecurePrefChanged", entry.getKey());
                        SecureLog.infoStrict("data type", entry.getValue().getClass().toString());

                        // The null-key check comes after the key was logged, and it skips the
                        // entry before any type test.
                        if (keyvalue == null) continue;
                        if (entry.getValue().getClass().equals(Integer.class)) {
                            SecureLog.infoStrict("onSecurePrefChanged", "Integer");
                            if (prefs.contains(keyvalue)) {
                                // Each typed branch rebuilds the value from its toString. For
                                // example, Integer 5 becomes "5" and then 5 again.
                                int ret = Integer.parseInt(entry.getValue().toString());
                                mNewPrefInstance.putInt(keyvalue, ret);
                                // commit writes synchronously, so the getAll below sees the
                                // removal.
                                prefs.edit().remove(keyvalue).commit();
                            }
                        } else if (entry.getValue().getClass().equals(Boolean.class)) {
                            SecureLog.infoStrict("onSecurePrefChanged", "boolean");

                            if (prefs.contains(keyvalue)) {
                                boolean ret = Boolean.parseBoolean(entry.getValue().toString());
                                mNewPrefInstance.putBoolean(keyvalue, ret);
                                prefs.edit().remove(keyvalue).commit();
                            }
                        } else if (entry.getValue().getClass().equals(Long.class)) {
                            SecureLog.infoStrict("onSecurePrefChanged", "long");

                            if (prefs.contains(keyvalue)) {
                                long ret = Long.parseLong(entry.getValue().toString());
                                mNewPrefInstance.putLong(keyvalue, ret);
                                prefs.edit().remove(keyvalue).commit();
                            }
                        } else if (entry.getValue().getClass().equals(Float.class)) {
                            SecureLog.infoStrict("onSecurePrefChanged", "float");

                            if (prefs.contains(keyvalue)) {
                                float ret = Float.parseFloat(entry.getValue().toString());
                                mNewPrefInstance.putFloat(keyvalue, ret);
                                prefs.edit().remove(keyvalue).commit();
                            }
                        } else {
                            // Strings and every other type, such as string sets, land here and are
                            // stored as their toString.
                            SecureLog.infoStrict("onSecurePrefChanged", "String");

                            if (prefs.contains(keyvalue)) {

                                mNewPrefInstance.putString(keyvalue, entry.getValue().toString());
                                prefs.edit().remove(keyvalue).commit();
                            }
                        }
                    } catch (Exception e) {
                        // A failing entry is logged and left in the old store. The loop continues
                        // with the next entry.
                        SecureLog.error("onSecurePrefChanged", "onSecurePrefChanged exception" + e.getMessage());
                    }

                }
                // After the copy loop, settings are reloaded and the init flag saved, whether or
                // not every entry moved.
                MyIDsApplication.getMainConfig().getSettings().loadSettings();
                MyIDsApplication.getMainConfig().getSettings().saveCallAppInit(true);
                // If anything is left in the old store, the method returns without clearing it or
                // setting the reset flag, so a later call retries.
                allEntries = prefs.getAll();
                if (allEntries.keySet() != null && !allEntries.keySet().isEmpty()) {
                    return;
                }
            }
            // Reached when the old store was empty at the start or was emptied by the loop.
            // Example: {a=1, b=true} gives putInt a, putBoolean b, both removed, then this clear
            // and the reset flag.
            prefs.edit().clear().commit();

            SecureLog.infoStrict("onSecurePrefChanged", "PreferenceHolder...oldInstance is cleared");

            setPreferenceReset(true);
        }
    }


    /**
     * Back sends the user to the home screen instead of finishing this activity, so the entry
     * activity stays in its task.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);

    }

    /* Call back for Google play services check. */
    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);

        // A result for request code 3333 finishes this activity; every other code is ignored.
        if (requestCode == 3333) {
            SecureLog.info(TAG, "OnactivityResult - Google play services is not downloaded so showed Google error dialog ");
            if (!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {

        super.onMAMCreate(savedInstanceState);

        try{
            // FLAG_SECURE is applied only when logging is disabled, under two separate rules. One
            // blocks capture for every device. The other blocks it for unmanaged devices when the
            // app is not MAM-protected. A failure here is only logged.
            if(SecureLog.isDisabled() ) {
                if(DeviceUtil.isScreenCaptureBlocked()) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }

                if(DeviceUtil.isScreenCaptureBlockedForUnmanaged()) {
                    if(!FlavorUtils.isMamProtected(this)) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                    }
                }
            }
        } catch (Exception e){
            SecureLog.infoStrict(TAG, e.getMessage());
        }

        SecureLog.infoRedacted(TAG, "onCreate()");

        // The integrity and debugger checks run only when logging is disabled.
        if(!SecureLog.isLoggingEnabled()) {
            // The method returns after finish(), so the rest of onCreate does not run on a
            // compromised or debugged device.
            if (DeviceIntegrity.isCompromised(this) || Debug.isDebuggerConnected()) {
                finish();
                return;
            }
        }

        /*
         * Check the device for Google Play Services.
         */
        if (DeviceUtil.isPlayServicesAvailable(this)) {

            // Every step from here on depends on Play Services, including EventBus registration
            // and the preference migration.
            FirebaseAnalytics.getInstance(this);

            // The crash handler is installed only once the application reports that it is
            // initialized.
            if(MyIDsApplication.initialized) {
                // register global crash handler
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
                CrashHandler.initialize();
            }

            // requestWindowFeature must run before setContentView, or Android throws, so window
            // setup comes before the branch below.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            boolean isTieredActive = "valritor".equals(ValritorBuildConfig.FLAVOR);
            // An Valritor flavor that is not ready goes to the Valritor screen. A ready one proceeds
            // from here, and onMAMPostCreate then returns early so it does not proceed twice.
            if (isTieredActive && !FlavorUtils.isValritorReady()) {
                    SecureLog.debug(TAG, "Goto : ValritorActivity");
                // The setup screen is launched with false and this activity finishes. The steps
                // below still run before onMAMCreate returns.
                FlavorUtils.launchValritorStart(this, false);

                if (!isFinishing())
                    finish();
            } else {
                SecureLog.debug(TAG, "Goto : StartActivity");
                setContentView(R.layout.start_activity);

                // Only a ready valritor build routes here. Other flavors just show the layout and
                // leave routing to onMAMPostCreate.
                if ("valritor".equals(ValritorBuildConfig.FLAVOR)) {
                    proceedAfterAuthentication();
                }
            }
            /*
             * To migrate encrypted prefs
             * */
            migrateSecurePreferences();
            // The certificate handler is set up after migration, so the migrated settings are in
            // place first.
            CertificateHandler.initialize();
            // To clear the flag
            if (MyIDsApplication.getMainConfig().getSettings().isCertificateNotValid()) {
                // Each start clears a stored certificate-not-valid flag, and a successful identity
                // response clears it again.
                MyIDsApplication.getMainConfig().getSettings().setCertificateNotValidLocal(false);
            }
            // Registration comes after the routing calls. onMAMDestroy unregisters.
            EventBus.getDefault().register(this);

            // The re-onboarding sync is asked to start only when it is required.
            ReOnBoardSyncHandler.getInstance().startSyncIfRequired();

        } else {
            /* Google Play Services are not installed */
            SecureLog.info(TAG, "Google play services are not installed/ outdated ");
        }

    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();

        // Unregistering here pairs with the registration in onMAMCreate, so a destroyed instance
        // gets no more identity results.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

    }


    /**
     * Chooses the second routing step, after onMAMCreate. Managed primary or secondary builds, and
     * any unconfigured managed build, proceed or wait for EMM config. Configured managed or
     * unmanaged valritor builds return, and the rest proceed.
     */
    @Override
    public void onMAMPostCreate(Bundle savedInstanceState) {
        super.onMAMPostCreate(savedInstanceState);

        SecureLog.info(TAG, "onPostCreate()");

        /* For EMM Support */
        // A device whose EMM hands the app a configuration manages the app.
        Bundle appConfig = getSystemService(RestrictionsManager.class).getApplicationRestrictions();
        // Any non-empty restrictions bundle marks the app as managed. Nothing here ever sets the
        // flag back to false.
        if (appConfig != null && !appConfig.isEmpty()) {
            MyIDsApplication.getMainConfig().getSettings().setManagedLocal(true);
        }
        // isManaged can also be true from a stored value even when no restrictions bundle arrived
        // on this launch.
        if (MyIDsApplication.getMainConfig().getSettings().isManaged()) {
            // init runs before readConfig.
            AppConfig2.getInstance().init(this);
            AppConfig2.getInstance().readConfig(this);
            // Example: an unconfigured managed valritor build matches this branch, not the
            // valritor return below, so it proceeds or waits for EMM config here.
            if ("primary".equals(ValritorBuildConfig.FLAVOR) || "secondary".equals(ValritorBuildConfig.FLAVOR) || !
                    MyIDsApplication.getMainConfig().getSettings().isConfigured()) {
                try {

                    // With the config already read, routing happens at once. Otherwise
                    // EmmConfigTask is started to fetch it.
                    if(AppConfig2.configReady){
                        proceedAfterAuthentication();
                    }else {
                        EmmConfigTask.start(this);
                    }
                }catch (Exception ex){
                    SecureLog.error(TAG, "onPostCreate exception: " + ex.getMessage());
                }
                // The return keeps the final proceedAfterAuthentication below from running a
                // second time.
                return;
            } else if ("valritor".equals(ValritorBuildConfig.FLAVOR)) {
                // Valritor flavors already proceeded in onMAMCreate.
                return;

            }
        } else {
            // Unmanaged valritor builds did their routing in onMAMCreate.
            if ("valritor".equals(ValritorBuildConfig.FLAVOR)) {
                return;
            }
        }

        // Reached by unmanaged non-Valritor apps and by managed, configured apps of other flavors.
        proceedAfterAuthentication();
    }
}
