/*
 * Hosts the main screen of the app: it checks permissions and account state, sets up the tabbed
 * PagingFragment, and reacts to call, network, identity and setup events. Control runs through MAM
 * lifecycle callbacks. onStart collects the runtime permissions that are still denied and either
 * requests them or feeds request code 1122 straight into onMessageEvent. The permission results
 * and PermissionResultEvent codes then lead to initApp, setupLayout and placeFragments. EventBus
 * subscribers are registered in onStart and initApp and unregistered in onStop. Static fields and
 * PagingFragment's static userInteracted and locationRequested flags are shared with other screens
 * and decide when onWindowFocusChanged re-runs checkLocationServices.
 */
package com.sydera.myids.ui.main;

import app.valritor.ValritorBuildConfig;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.CrashHandler;
import com.sydera.myids.app.AppLifecycleObserver;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.onboard.callback.SyncCallback;
import com.sydera.myids.messaging.ui.fragments.ThreadListFragment;
import com.sydera.myids.service.actions.AdkServices;
import com.sydera.myids.service.actions.DozeFix;
import com.sydera.myids.service.actions.SetCallForwardingAction;
import com.sydera.myids.service.actions.SetDataChannelTask;
import com.sydera.myids.service.network.FlagHolder;
import com.sydera.myids.service.network.NetworkBindHelper;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.service.receivers.GPSTracker;
import com.sydera.myids.service.receivers.SipCallObserver;
import com.sydera.myids.ui.main.fragments.CallGroupFragment;
import com.sydera.myids.ui.main.fragments.CallManagementScreenFragment;
import com.sydera.myids.ui.main.fragments.ContactsFragment;
import com.sydera.myids.ui.main.fragments.HomeFragment;
import com.sydera.myids.ui.main.fragments.PagingFragment;
import com.sydera.myids.ui.setting.SettingNavigator;
import com.sydera.myids.ui.setting.SettingTemplate;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.ConfirmDialog;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.ui.util.PermissionManager;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.AppConfig2;
import com.sydera.myids.util.AuralFeedback;
import com.sydera.myids.util.Constants;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.splitbilling.SplitBillingAlarmScheduler;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.storage.KeyValueStore;
import app.contact.CallInfo2;
import app.contact.CallRecord;
import app.contact.ExpiryChecker;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.IdentityConfig;
import app.contacts.events.ContactDetails2;
import app.contacts.events.ContactMerger;
import app.contacts.events.DisplayName;
import app.contacts.events.EventRecord;
import app.contacts.events.ImportedContact;
import app.contacts.events.MuteState;
import app.contacts.events.Range;
import app.contacts.events.Session;
import app.contacts.events.Pair2;
import app.permission.PermissionsUtil;
import app.permission.dialog.ContactsPermissions;
import app.permission.dialog.LocationPermissions;
import app.permission.dialog.PhoneStatePermissions;
import app.permission.dialog.RecordAudioPermissions;
import app.permission.dialog.SmsPermissions;
import app.permission.dialog.StartupPermissions;
import app.permission.event.PermissionResultEvent;
import app.contacts.provider.ContactsSource;
import app.sip.account.SipManager;
import app.core.ContactEditor;
import app.constants.SharedConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements SyncCallback so contact-sync progress reaches onSyncFinished, which passes it on to
 * the thread list.
 */
public class HomeActivity extends MoviusAppCompactActivity implements SyncCallback {

    /**
     * Request code for MyIDsListActivity, started from the home button when more than one identity
     * exists; onMAMActivityResult reads IDENTITY_SELECTED_KEY from its result.
     */
    public static final int REQUEST_IDENTITY = 1;
    /**
     * Static reference to the most recent instance, assigned in onMAMCreate.
     */
    static Context currentActivity;
    /**
     * Starting tab index read from the "page" extra in initApp, and passed back into the intent
     * when placeFragments calls restartWithPage.
     */
    public static int startPage;
    /**
     * True between onMenuOpened for the overflow menu and onPanelClosed. While it is set,
     * onWindowFocusChanged skips checkLocationServices, so opening the overflow menu does not pop
     * the location dialog.
     */
    public static boolean menuOpen;
    public static final String IDENTITY_SELECTED_KEY = "IdentitySelected";
    private static final String PLACE_CALL_ACTION = "placeCall";
    private static final String SEND_TEXT_ACTION = "sendTextMessage";
    private static final String TAG = "HomeActivity";
    /**
     * Set to true when onMAMResume finds that a day has passed since the last identities fetch and
     * starts a new fetch.
     */
    public static boolean refreshPending = false;
    /**
     * Created in placeFragments. Permission, activity-result and event handlers can run before it
     * exists, which is why almost every use checks it for null first.
     */
    private PagingFragment pagingFragment;
    /**
     * Tab taken from the "tabPosition" extra; it is also the initial tab when placeFragments
     * creates the PagingFragment.
     */
    private int tabPosition;
    GPSTracker gpsLocator;
    /**
     * Static, so a dialog from an earlier instance can still be found; showNetworkAlert dismisses
     * and clears it when the network is down.
     */
    private static AlertDialog networkAlertDialog;
    /**
     * Created lazily by setupLayout and onNetworkChange; both check for null first, so only one
     * instance is made.
     */
    ExpiryChecker sessionState;
    private final int delayMillis = 5000;
    /**
     * The dialog last shown by checkLocationServices; kept so later passes and location-settings
     * results can dismiss it before showing another.
     */
    private AlertDialog locationDialog = null;
    /**
     * Captured when the activity object is built, before initApp installs CrashHandler;
     * onMAMDestroy puts it back.
     */
    private final Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * A non-null builder means a location dialog flow is in progress. onWindowFocusChanged re-runs
     * the location check only when it is null. onMAMResume, the OK button of the minutes dialog
     * and the location-settings results reset it.
     */
    private AlertDialog.Builder locationDialogBuilder = null;
    /**
     * Defaults to true and becomes false only when the launching intent carries a false
     * "doneOnboarding" extra. Codes 1110, 1113, 1117 and 1122 test it; code 1121 and activity
     * result 5532 set it back to true.
     */
    private boolean doneOnboarding = true;
    /**
     * Set in onStart when RECORD_AUDIO is among the requested permissions; cleared on pause and
     * destroy. The request-code 1127 result handler reads it to decide whether to go on with E911
     * handling.
     */
    private boolean audioPermissionPending = false;

    {
        // Instance initializer: it runs while the object is constructed, so the layout id and
        // theme are set before any lifecycle callback runs.
        setContentLayoutId(R.layout.activity_home);
        theme = ThemeUtils.getNoActionBarTheme();
    }


    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        // Order matters here: the onboarding flag is read first, then the launching intent is
        // handled, then the identity is saved, and only after that are the alerts shown and the
        // call-screen flags reset.
        super.onMAMCreate(savedInstanceState);
        currentActivity = this;
        SecureLog.debug(TAG, "onCreate");
        // The secure-mode and identity-refresh branch runs only when the "doneOnboarding" extra is
        // absent and the flavor is neither consumer nor carrier.
        if (getIntent() != null && getIntent().hasExtra("doneOnboarding")) {
            doneOnboarding = getIntent().getBooleanExtra("doneOnboarding", false);
        } else if (!("consumer".equals(ValritorBuildConfig.FLAVOR) || "carrier".equals(ValritorBuildConfig.FLAVOR))) {
            Constants.secureModeEnabled = true;
            AdkServices.startUpdateIdentities(MyIDsApplication.getContext());
        }
        // Passes the launching intent through the new-intent handling, so the tab position and
        // notification extras of the first launch are treated like those of later intents.
        onNewIntent(getIntent());
        // After a configuration load, the contacts source is reset to Unknown. The flag is cleared
        // so this runs once, and saveIdentity writes the identity into the existing row or a new
        // one.
        if (MyIDsApplication.isConfigurationLoaded()) {
            getCurrentIdentity().setContactsUseNative(ContactsSource.Unknown.getCode());
            MyIDsApplication.setConfigurationLoaded(false);
            saveIdentity(getCurrentIdentity());
        }
        showNetworkAlert();
        checkLocationServices();
        // Clears the call-screen and incoming-call flags, so a fresh home screen never starts out
        // believing a call screen is showing.
        MyIDsApplication.getMainConfig().getSettings().setCallScreenShown(false);
        MyIDsApplication.getMainConfig().getSettings().setIncomingCallShown(false);

        // Tapping the in-progress banner reopens the right call screen for one of the current SIP
        // calls.
        findViewById(R.id.callIn_progress_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallRecord call = null;
                try {
                    // HashMap iteration order is unspecified, so when several calls exist any one
                    // of them may become the base record. The number chosen next still prefers the
                    // call that is not on hold.
                    if (SipCallObserver.getCallCount() > 0) {
                        HashMap<String, CallRecord> map = SipCallObserver.getCallMap();
                        String key = map.keySet().iterator().next();
                        call = map.get(key);
                        CallInfo2 ci = new CallInfo2(call.getIdentity(), call.getPhoneNumber());

                        // Prefer the number of the call that is not on hold
                        CallRecord onHeldCall = SipCallObserver.getUnheldCall();
                        SecureLog.infoStrict(TAG, "findOnGoingUnHoldCall BEFORE: " + CallManagementScreenFragment.phoneNumber);
                        if (onHeldCall != null) {
                            CallManagementScreenFragment.phoneNumber = onHeldCall.getPhoneNumber();
                            SecureLog.infoStrict(TAG, "findOnGoingUnHoldCall: AFTER" + CallManagementScreenFragment.phoneNumber);
                        }
                        String phnnumber = CallManagementScreenFragment.phoneNumber;
                        SecureLog.infoStrict(TAG, "onCreate() - callIn_progress_text phone number: " + phnnumber);
                        // Falls back to the base call's number when neither the shared field nor
                        // the unheld call supplied one.
                        if (CallManagementScreenFragment.phoneNumber == null) {
                            CallManagementScreenFragment.phoneNumber = call.getPhoneNumber();
                            phnnumber = call.getPhoneNumber();
                            SecureLog.infoStrict(TAG, "onCreate() - callIn_progress_text after phone number: " + phnnumber);
                        }

                        // For an incoming call, the incoming screen is shown while the ringtone
                        // plays or no call is active yet. Otherwise the call has already been
                        // answered and the ongoing screen opens.
                        if (call.isIncoming()) {
                            if (AuralFeedback.getInstance().isRingtonePlaying() || SipCallObserver.getActiveCalls().size() == 0) {
                                SecureLog.infoRedacted(TAG, "onCreate() - is incoming call ringing");
                                String phoneNumber = call.getPhoneNumber();
                                CallUtil.showIncomingCall(MyIDsApplication.getContext(),
                                        call.getIdentity(), phoneNumber);
                            } else {
                                SecureLog.infoRedacted(TAG, "onCreate() - incoming call - opening ongoing screen");
                                CallUtil.startCallScreen(getApplicationContext(), call.getIdentity(), phnnumber, ci.name, ci.label, ci.contactId);
                            }
                        } else {
                            SecureLog.infoRedacted(TAG, "onCreate() - opening else ongoing screen");
                            CallUtil.startCallScreen(getApplicationContext(), call.getIdentity(), phnnumber, ci.name, ci.label, ci.contactId);
                        }

                    }
                } catch (Exception e) {
                    // Failures are only logged. The finally block below still closes the record
                    // and resets the call-group search state.
                    SecureLog.error(TAG, "onCreate() - Exception: " + e.getMessage());

                } finally {
                    if (call != null) {
                        call.close();
                    }
                    // Whatever the outcome, a CallGroupFragment tab leaves search mode, so the
                    // banner tap does not leave a search open underneath the call screen.
                    Fragment fragment = pagingFragment.getCurrentFragment();
                    if (fragment instanceof CallGroupFragment) {
                        ((CallGroupFragment) fragment).onSearchStateChanged(false, false);
                    }
                }

            }
        });

        // The Handler is built on the creating (main) thread, so the check runs there three
        // seconds after creation, and only when the current identity has wifi calling on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getCurrentIdentity().getWifiCalling()) {
                    onDelayedCheck();
                }
            }
        }, 3000);

        // Valritor builds that are not ready hand off to the Valritor start flow and finish this
        // activity. The setup above has already run by then.
        if ("valritor".equals(ValritorBuildConfig.FLAVOR) && !FlavorUtils.isValritorReady()) {
            SecureLog.info(TAG, "Goto : ValritorActivity");
            FlavorUtils.launchValritorStart(this, false);
            finish();
        }
    }

    private void onDelayedCheck() {
    }

    @Override
    public void onMAMResume() {
        // Clearing the builder on every resume allows the next focus change to run
        // checkLocationServices again.
        this.locationDialogBuilder = null;
        // Any exception below is logged and skips the rest of onResume, including the foreground flag
        // and the permission-driven layout setup.
        try {
            super.onMAMResume();
            final GlobalSettings prefsManager = MyIDsApplication.getMainConfig().getSettings();
            // The welcome popup appears once: when a first name is stored and the invitation has
            // not yet been shown. SharedConstants.enabled picks the invitation text over the
            // re-onboarding text and is cleared after its first use.
            if (!TextUtils.isEmpty(prefsManager.getAdkFirstName()) && !prefsManager.isInvDisp()) {
                if (SharedConstants.enabled) {
                    showWelcomePopup(this, true);
                    SharedConstants.enabled = false;
                } else {
                    showWelcomePopup(this, false);
                }
                prefsManager.saveInvDisp(true);
            }
            // Shown on every resume for as long as the minutes-call setting stays on.
            if (prefsManager.isMinutesCall()) {
                showDataOnlyMinDialog(this);
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(AdkServices.DATE_FORMAT);
            if (!TextUtils.isEmpty(prefsManager.getGetIdentitiesDate())) {
                String savedDate = prefsManager.getGetIdentitiesDate();
                try {
                    Date date = Calendar.getInstance().getTime();
                    // Example: a saved date of 10:00 yesterday and a current time of 10:05 today
                    // give 24 whole hours, so days is 1 and the identities are refreshed; at 09:59
                    // only 23 hours have passed, so nothing happens.
                    if (hasOneDayPassed(dateFormat.parse(savedDate), date)) {
                        // one day passed since the last identities refresh
                        refreshPending = true;
                        AdkServices.startUpdateIdentities(this);
                    }
                } catch (ParseException e) {
                    SecureLog.error(TAG, e.getMessage());
                }
            }
            // Contact sync is resumed only when a network is available. With setup complete and
            // the SDK ready, the non-Exchange path and the Exchange path below are handled
            // separately.
            if (ConnectivityReceiver.isNetworkAvailable(this)) {
                if (DeviceUtil.isSetupComplete()) {
                    if (AppConfig2.sdkReady) {
                        if (TextUtils.isEmpty(getCurrentIdentity().getExchangeUser())) {
                            SecureLog.debug(TAG, "Syncing contact after onboarding...");
                            // The same three conditions as canSyncContacts: sync is not disabled,
                            // not already running for this identity, and native import is allowed.
                            if (!MyIDsApplication.getSettingsStore().isContactSyncRunning(getCurrentIdentity().getRowId()) && !MyIDsApplication.getMainConfig().getGlobalSettings().isContactSyncDisabled()
                                    && getCurrentIdentity().getContactsAllowImportNative()) {
                                MyIDsApplication.setConfigurationLoaded(false);
                                // A fresh Identity is loaded by row id, so the Exchange source is
                                // written to the stored row rather than only to the cached current
                                // identity.
                                Identity identity = new Identity();
                                if (identity.loadById(getCurrentIdentity().getRowId())) {
                                    identity.setContactsUseNative(ContactsSource.Exchange.getCode());
                                    identity.updateById(getCurrentIdentity().getRowId());
                                }
                                // The ContactEditor is built with this identity and mode 1, then
                                // dismissed straight away.
                                new ContactEditor(this, identity, 1).dismiss();
                            }
                        } else if (getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode()) {
                            int totalCount = 0;
                            // The total count and the stored sync offset are both parsed as
                            // integers. A non-numeric sync state throws NumberFormatException,
                            // which the outer catch logs, and the rest of onResume is then
                            // skipped.
                            if (String.valueOf(MyIDsApplication.getMainConfig().getGlobalSettings().getTotalCount()) != null && String.valueOf(MyIDsApplication.getMainConfig().getGlobalSettings().getTotalCount()).length() > 0) {
                                totalCount = Integer.parseInt(String.valueOf(MyIDsApplication.getMainConfig().getGlobalSettings().getTotalCount()));
                            }
                            int currentOffset = 0;
                            if (getCurrentIdentity().getExchangeSyncState() != null && getCurrentIdentity().getExchangeSyncState().length() > 0) {
                                currentOffset = Integer.parseInt(getCurrentIdentity().getExchangeSyncState());
                            }
                            SecureLog.debug(TAG, "Syncing contact... as offset is : " + currentOffset + " and total count is : " + totalCount);
                            boolean isSyncRunning = MyIDsApplication.getSettingsStore().isContactSyncRunning(MyIDsApplication.getActiveIdentityId());

                            // Example: a total of 500 with a stored offset of "200" and no sync
                            // running gives 200 < 500, so the sync is resumed; an offset of "500"
                            // means it has finished.
                            if (currentOffset < totalCount && !isSyncRunning) {
                                new ContactEditor(this, getCurrentIdentity(), 1).dismiss();
                            }
                        }

                    }
                } else {
                    // Before setup is complete, only the valritor flavor starts an Exchange sync,
                    // and only under the same three conditions as above.
                    if ("valritor".equals(ValritorBuildConfig.FLAVOR) && TextUtils.isEmpty(getCurrentIdentity().getExchangeUser())) {
                        SecureLog.debug(TAG, "Syncing contact after onboarding...");
                        if (!MyIDsApplication.getSettingsStore().isContactSyncRunning(getCurrentIdentity().getRowId()) && !MyIDsApplication.getMainConfig().getGlobalSettings().isContactSyncDisabled()
                                && getCurrentIdentity().getContactsAllowImportNative()) {
                            if (ConnectivityReceiver.isNetworkAvailable(MyIDsApplication.getContext())) {
                                FlavorUtils.startExchangeSync(Boolean.FALSE);
                            }
                        }
                    }
                }
            }

            // Account-state alerts are checked in a fixed order (invalid certificate, account
            // suspended, provider suspended), and only the first that applies is shown.
            if (MyIDsApplication.getMainConfig().getSettings().isCertificateNotValid()) {
                if (!isFinishing()) {
                    SecureLog.info(TAG, "onResume() - We got SSL Handshake certificate exception...displaying the alert message");
                    AlertUtil.showAlert(context, getResources().getString(R.string.ssl_handshake_exception));
                }
            } else if (MyIDsApplication.getMainConfig().getSettings().isAccountSuspended()) {
                if (!this.isFinishing()) {
                    // In case of BYOD show the account not active dialog, else the call declined alert.
                    if ("byod".equals(ValritorBuildConfig.FLAVOR)) {
                        AlertUtil.showAccountNotActiveDialog(this, "HomeActivity");
                    } else {
                        AlertUtil.showAlert(this, getResources().getString(R.string.call_declined));
                    }
                }
                // The SIP stack is scheduled for teardown for both suspension states, even when
                // the activity is finishing and no alert is shown.
                SipManager.scheduleStackDestroy();
            } else if (MyIDsApplication.getMainConfig().getSettings().isServiceProviderSuspended()) {
                if (!isFinishing()) {
                    AlertUtil.showAlert(this, getResources().getString(R.string.orbic_suspended));
                }
                SipManager.scheduleStackDestroy();
            }

            updateErrorView();
            AppLifecycleObserver.setAppInForeground(true);
            // When GDPR is not allowed, the basic required permissions are enough to build the
            // layout. When it is allowed, all required permissions are needed; otherwise the GDPR
            // alerts are dismissed and the layout is not built here.
            if (!MyIDsApplication.getMainConfig().getSettings().getAllowGdpr()) {
                if (PermissionsUtil.hasRequiredPermissions(this)) {
                    setupLayout();
                    fetchGpsLocation();
                }
            } else if (!PermissionsUtil.hasAllRequiredPermissions(this)) {
                SecureLog.debug(TAG, "onResume() - Permissions is not given, hence removing gdpr alerts if any");
                AlertUtil.dismissGdprAlert();
            } else {
                setupLayout();
                fetchGpsLocation();
            }

            // An interrupted sync is restarted only while setup is incomplete, and the flag is
            // cleared first so the restart happens once.
            if (!DeviceUtil.isSetupComplete() && prefsManager != null && prefsManager.isSyncInterrupted()) {
                prefsManager.saveSyncInterrupted(false);

                FlavorUtils.restartSyncService(this, getCurrentIdentity());
            }

            if (MyIDsApplication.getMainConfig().getSettings().isCallForwardingEnabledSmsOnly()) {
                String cellInternationalNum = MyIDsApplication.getMainConfig().getSettings().getSaveLocalCfNumberForSmsOnly();
                // A pending forwarding number saved for the SMS-only mode is sent once. It is then
                // cleared and saved, so a later resume does not send it again.
                if (cellInternationalNum != null && !cellInternationalNum.isEmpty()) {
                    SetCallForwardingAction.start(MyIDsApplication.getContext(), MyIDsApplication.getSettingsStore().getAccountId(), getCurrentIdentity().getSipPassword(), getCurrentIdentity().getNumber(), cellInternationalNum == null ? "" : cellInternationalNum);
                    MyIDsApplication.getMainConfig().getSettings().setSaveLocalCfNumberForSmsOnly("");
                    MyIDsApplication.getMainConfig().getSettings().saveSettings();
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onResume() - exception" + e.getMessage());
        }

    }

    /**
     * Checks whether GPS location is enabled and, if not, shows an alert dialog (and may switch
     * the identity's calls to minutes).
     */
    private void checkLocationServices() {
        Identity identity_temp = null;
        try {
            // The identity is closed in the finally block whichever path is taken.
            identity_temp = getCurrentIdentity();
            if (identity_temp == null) {
                return;
            }

            // Location only matters when E911 is supported and the SMS-only forwarding mode is
            // off.
            if (!MyIDsApplication.getMainConfig().getSettings().isCallForwardingEnabledSmsOnly() && MyIDsApplication.getMainConfig().getSettings().isE911Support()) {
                LocationManager service = (LocationManager)
                        getSystemService(LOCATION_SERVICE);

                boolean enabled = false;
                // If the provider query throws, GPS counts as disabled.
                try {
                    enabled = service
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {

                }

                // The first branch covers a byod build with an E911 address, or LBS required
                // without minutes calling; it only warns the user. The else branch switches the
                // identity to minutes instead. Both need GPS off, E911 status 1, and at least one
                // of: a non-zero outgoing call mechanism, dialer minutes off, or wifi-only.
                if (!enabled && "byod".equals(ValritorBuildConfig.FLAVOR) && MyIDsApplication.getMainConfig().getSettings().isE911Support() && !TextUtils.isEmpty(MyIDsApplication.getMainConfig().getInitialConfig().getE911Address()) ||
                        (!enabled && MyIDsApplication.getMainConfig().getSettings().isE911Support() && MyIDsApplication.getMainConfig().getSettings().isLbsRequired() && !MyIDsApplication.getMainConfig().getSettings().isMinutesCall())) {

                    if (!enabled && identity_temp.getE911Status() == 1 && ((identity_temp.getCallMechanismOut() != 0) || !identity_temp.getDialerMinutesOn() || identity_temp.getWifiOnly())) {
                        SecureLog.debug(TAG, "checkForLBS() -You don't have location access enabled, don't do anything here");
                        // Any showing location dialog is dismissed and its builder cleared, so a
                        // new one can be created below.
                        if (locationDialog != null && locationDialog.isShowing()) {
                            locationDialog.dismiss();
                            locationDialogBuilder = null;
                        }
                        // A dialog is built only when no location flow is in progress, so repeated
                        // focus changes do not stack warning dialogs.
                        if (locationDialogBuilder == null) {
                            locationDialogBuilder = new MAMAlertDialogBuilder(this);
                            locationDialogBuilder.setMessage(R.string.location_permission_check_orbic);
                            locationDialogBuilder.setCancelable(false);
                            locationDialogBuilder.setPositiveButton(R.string.text_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            SecureLog.debug(TAG, "pressed ok");

                                        }
                                    });
                            if (!isFinishing()) {
                                locationDialog = locationDialogBuilder.create();
                                locationDialog.show();
                            }
                        }
                    }

                } else {
                    if (!enabled && identity_temp.getE911Status() == 1 && (identity_temp.getCallMechanismOut() != 0 || !identity_temp.getDialerMinutesOn() || identity_temp.getWifiOnly())) {
                        SecureLog.debug(TAG, "You don't have location access enabled, therefore the outbound and inbound is set to minutes");
                        // With GPS off the identity is forced off wifi-only and onto incoming
                        // mechanism 0, saved to its row, and the data channel task is started for
                        // the active identity.
                        if (identity_temp.getWifiOnly()) {

                            identity_temp.setWifiOnly(false);
                        }
                        if (identity_temp.getCallMechanismIn() != 0) {
                            identity_temp.setCallMechanismIn(0);
                        }
                        identity_temp.updateById(identity_temp.getRowId());
                        SetDataChannelTask.start(MyIDsApplication.getActiveIdentityId(), true);
                        if (locationDialog != null && locationDialog.isShowing()) {
                            locationDialog.dismiss();
                            locationDialogBuilder = null;
                        }
                        // Unlike the warning branch, this branch always builds a new dialog,
                        // because the identity has just been changed and the user must be told.
                        locationDialogBuilder = new MAMAlertDialogBuilder(this);
                        locationDialogBuilder.setMessage(R.string.e911_lbs_off_set_minutes);
                        locationDialogBuilder.setCancelable(false);

                        locationDialogBuilder.setPositiveButton(R.string.text_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        SecureLog.debug(TAG, "pressed ok");
                                        // Setting userInteracted makes the focus change caused by
                                        // this dialog closing skip the location check once.
                                        // Clearing the builder lets later checks run again.
                                        PagingFragment.userInteracted = true;
                                        if (pagingFragment != null) {
                                            pagingFragment.refreshCallMechSwitch(false);
                                        }
                                        locationDialogBuilder = null;
                                    }
                                });
                        if (!isFinishing()) {
                            locationDialog = locationDialogBuilder.create();
                            locationDialog.show();
                        }

                    }

                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "checkForLBS() - exception: " + e.getMessage());

        } finally {
            if (identity_temp != null) {
                identity_temp.close();
            }
        }
    }

    private boolean canSyncContacts(Identity contactIdentity) {
        // Contact sync may start only when it is not disabled globally, not already running for
        // this identity, and native import is allowed.
        return !MyIDsApplication.getMainConfig().getGlobalSettings().isContactSyncDisabled() && !MyIDsApplication.getSettingsStore().isContactSyncRunning(contactIdentity.getRowId()) && contactIdentity.getContactsAllowImportNative();
    }

    private void saveIdentity(Identity currentIdentity) {
        // Looks for a stored identity with the same number. If one exists, its row is updated;
        // otherwise a new row is inserted.
        String[] selectionArgs = {currentIdentity.getNumber()};
        Identity existing = new Identity();
        try {
            if (existing.searchSorted("number=?", selectionArgs, null)) {
                existing.close();
                currentIdentity.setRowId(existing.getRowId());
                // The myid_token and name columns are removed from the update, so the values
                // already stored in the row are kept.
                currentIdentity.removeColumn("myid_token");
                currentIdentity.removeColumn("name");
                currentIdentity.updateById(existing.getRowId());
            } else if (currentIdentity.getActive()) {
                if (DeviceUtil.hasContactPermission()) {
                    SecureLog.info(TAG, "saveIdentity() - Contact permission is granted, add the identity in database");
                    currentIdentity.setDialerMinutesOn(true);
                    if (currentIdentity.insert()) currentIdentity.setRowId(currentIdentity.getId());
                } else {
                    SecureLog.info(TAG, "saveIdentity() - There is no contact permisison to access the database");
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "saveIdentity() - exception: " + e.getMessage());
        } finally {
            // The lookup cursor is closed here on every path, including after an exception.
            existing.close();
        }
    }

    /**
     * Default EventBus thread mode, so this runs on the thread that posted the event.
     */
    @Subscribe
    public void e911StatusResponse(Session event) {

        // A token of "0" is the success case. The host field carries the E911 status as an
        // integer; a non-numeric value throws NumberFormatException.
        if (event.token.equals("0")) {
            SecureLog.info(TAG, " Updated Successfully");
            final int isSetup = Integer.parseInt(event.host);
            SecureLog.info(TAG, "E911 responce status is: " + isSetup);
            // Status 1 turns the call-mechanism switch on only when LBS is required and minutes
            // calling is off.
            if (isSetup == 1 && MyIDsApplication.getMainConfig().getSettings().isLbsRequired() && !MyIDsApplication.getMainConfig().getSettings().isMinutesCall()) {
                SecureLog.info(TAG, "Change the Switch state: ");
                if (pagingFragment != null) {
                    SecureLog.info(TAG, "Fragment is not null");
                    pagingFragment.refreshCallMechSwitch(true);
                } else {
                    SecureLog.info(TAG, "Fragment is null");
                }
            }
        } else {
            SecureLog.info(TAG, "E911 responce is failed");
        }
    }

    private void showNetworkAlert() {
        // Runs only when getConnectionStatus reports 0. Any earlier dialog is dismissed first, so
        // only one network alert shows at a time.
        if (ConnectivityReceiver.getConnectionStatus(MyIDsApplication.getContext()) == 0) {
            if (networkAlertDialog != null && networkAlertDialog.isShowing()) {
                networkAlertDialog.dismiss();
                networkAlertDialog = null;
            }
            // The alert is shown when GDPR is not allowed, or when the GDPR suspended value is
            // neither "" nor "true".
            if ((!MyIDsApplication.getMainConfig().getSettings().getAllowGdpr() || (!MyIDsApplication.getMainConfig().getSettings().getGdprSuspended().equals("") && !MyIDsApplication.getMainConfig().getSettings().getGdprSuspended().equals("true"))) && !isFinishing())
            {
                String title, msg;
                if (isAirplaneModeOn())
                {
                    title = getString(R.string.alert);
                    msg = getString(R.string.turn_off_airplane_mode);
                }
                else
                {
                    title = getString(R.string.call_network_unreachable);
                    msg = getString(R.string.network_unreachable);
                }

                AlertUtil.showTitledAlert(this, title, msg);
            }
        }
    }

    /**
     * Any non-zero setting value counts as airplane mode on; 0 is used when the setting is absent.
     */
    public static boolean isAirplaneModeOn() {

        return android.provider.Settings.System.getInt(MyIDsApplication.getContext().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Delivered on the main thread once the app is configured; it starts the identities fetch with
     * the application context.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void initiateAllAdkServicesAfterAuth(MuteState muteState) {
        SecureLog.info(TAG, "Home Activity - App is configured, calling getIdentities adk here");
        AdkServices.startUpdateIdentities(MyIDsApplication.getContext());
    }

    /**
     * Handles the results of activities started from this screen.
     *
     * @param requestCode int value
     * @param resultCode  int value
     * @param data        returned intent
     */
    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        SecureLog.debug(TAG, "onActivityResult() - resultCode: " + resultCode);
        // Only REQUEST_IDENTITY is handled here without calling super; every other code goes to
        // the base class first and is then checked below.
        if (requestCode == REQUEST_IDENTITY) {

            if (resultCode == RESULT_OK
                    && data.getExtras() != null
                    && data.getExtras().containsKey(IDENTITY_SELECTED_KEY)) {

                // The default of -1 means no id was returned, and in that case the current
                // identity is left unchanged.
                final long identityId = data.getLongExtra(IDENTITY_SELECTED_KEY, -1);
                if (identityId != -1) {
                    MyIDsApplication.setCurrentIdentityId(identityId);
                }

            }
        } else {
            super.onMAMActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 5000) {
                SecureLog.info(TAG, "onActivityResult() - return back");
            }
        }

        // Request code 1119 resumes the pending call through the identity helper.
        if (requestCode == 1119) {
            MyIDsApplication.getIdentityHelper().resumeCall();
        }

        // Request code 5530: if the overlay is still needed and cannot be drawn, permission is
        // asked again; if no overlay is needed, the layout is set up.
        if (requestCode == 5530) {
            if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(this)) {
                    } else {
                        PermissionManager.checkDrawOverlayPermission(this);
                    }
                }
            }
            else{
                SecureLog.info(TAG, "Continuing with setting up layout.");
                setupLayout();
                fetchGpsLocation();
            }

        }
        // Request code 5532 marks onboarding done, initializes the app and records it as
        // configured, the same as event code 1121.
        if (requestCode == 5532) {
            doneOnboarding = true;
            initApp();
            MyIDsApplication.getMainConfig().getSettings().setConfigured(true);
        }
        // Request code 4 returns from the location-settings request. Accepting turns dialer
        // minutes off; cancelling keeps them on. Either way the identity is saved and the switch
        // refreshed, but only when PagingFragment.locationRequested was set.
        if (requestCode == 4) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    SecureLog.info(TAG, "onActivityResult() - User agreed to make required location settings changes.");
                    // Clearing userInteracted lets the next focus change run the location check
                    // again.
                    PagingFragment.userInteracted = false;
                    // When there is no paging fragment, the OK path stops here and the location
                    // dialog stays on screen.
                    if (pagingFragment == null) {
                        break;
                    }
                    pagingFragment.getCurrentFragment();
                    if (PagingFragment.locationRequested) {
                        PagingFragment.locationRequested = false;
                        identity.setDialerMinutesOn(false);
                        identity.updateById(identity.getRowId());
                        if (pagingFragment != null) {
                            pagingFragment.refreshCallMechSwitch(false);
                        }
                    }
                    if (locationDialog != null && locationDialog.isShowing()) {
                        locationDialog.dismiss();
                        locationDialogBuilder = null;
                    }

                    break;
                case Activity.RESULT_CANCELED:
                    SecureLog.info(TAG, "onActivityResult() - User chose not to make required location settings changes.");
                    if (pagingFragment != null) {
                        pagingFragment.getCurrentFragment();
                        if (PagingFragment.locationRequested) {
                            PagingFragment.locationRequested = false;
                            identity.setDialerMinutesOn(true);
                            identity.updateById(identity.getRowId());
                            if (pagingFragment != null) {
                                pagingFragment.refreshCallMechSwitch(false);
                            }
                        }
                    }

                    // On cancel, the location dialog is dismissed even when there is no paging
                    // fragment.
                    if (locationDialog != null && locationDialog.isShowing()) {
                        locationDialog.dismiss();
                        locationDialogBuilder = null;
                    }
                    break;
            }
        }

    }

    public static void exitApp() {
        // Ends the whole process with status 0, not just this activity.
        System.exit(0);
    }

    public void showGdprDialog() {
        SecureLog.info(TAG, "gdprAlertDialog() - display: " + AlertUtil.canShowAlert);
        SecureLog.debug(TAG, "gdprAlertDialog() - GDPR allowed: " + MyIDsApplication.getMainConfig().getSettings().getAllowGdpr());
        SecureLog.debug(TAG, "gdprAlertDialog() - GDPR suspended: " + MyIDsApplication.getMainConfig().getSettings().getGdprSuspended());

        // The GDPR suspended value selects the alert: "true" shows privacy alert 3, "" shows alert
        // 1, and "false" dismisses any open one. Any other value does nothing. When GDPR is not
        // allowed at all, the alert is dismissed.
        if (MyIDsApplication.getMainConfig().getSettings().getAllowGdpr()) {
            if (MyIDsApplication.getMainConfig().getSettings().getGdprSuspended().equals("true")) {
                if (DeviceUtil.isAppInForeground()) {
                    if (!isFinishing()) {
                        if (MyIDsApplication.getMainConfig().getSettings().isManaged()) {
                            // For managed configurations, AlertUtil.canShowAlert works as a
                            // one-shot token: the first alert takes it, and later alerts return
                            // without showing until something sets it back.
                            if (!AlertUtil.canShowAlert) {
                                return;
                            } else {
                                AlertUtil.canShowAlert = false;
                            }
                        }
                        AlertUtil.showPrivacyAlert(this, 3);
                    }
                } else {
                    SecureLog.info(TAG, "gdprAlertDialog() - Application is not in foreground, don't display gdpr dialog 1");
                }
            } else if (MyIDsApplication.getMainConfig().getSettings().getGdprSuspended().equals("")) {
                if (DeviceUtil.isAppInForeground()) {
                    if (!isFinishing()) {
                        if (MyIDsApplication.getMainConfig().getSettings().isManaged()) {
                            if (!AlertUtil.canShowAlert) {
                                return;
                            } else {
                                AlertUtil.canShowAlert = false;
                            }
                        }
                        AlertUtil.showPrivacyAlert(this, 1);
                    }
                } else {
                    SecureLog.info(TAG, "gdprAlertDialog() - Application is not in foreground, don't display gdpr dialog 2");
                }
            } else if (MyIDsApplication.getMainConfig().getSettings().getGdprSuspended().equals("false")) {
                AlertUtil.dismissGdprAlertFromResponse();
            }
        } else {
            AlertUtil.dismissGdprAlertFromResponse();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotThemeChange(DisplayName themeChange) {
        SecureLog.info(TAG, "getThemeChange() - status: " + themeChange.toString());
        String theme_temp = themeChange.value;
        // Any non-empty theme value refreshes only the identity text and background (mode 2); the
        // icon and toolbar are left as they are.
        if (theme_temp.length() > 0) {
            updateTitleAndIcon(2);
        }

    }

    public void closeFragment() {
        final FragmentManager fm = getFragmentManager();
        // Pops one back-stack entry only. With an empty stack it only logs a warning.
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            SecureLog.info(TAG, "closeFragment() - Popping the backstack");
            fm.popBackStack();
        } else {
            SecureLog.warn(TAG, "closeFragment() - nothing on backstack, couldn't close the fragment");
        }
    }

    /**
     * callFrom selects the work: 1 updates the icon, toolbar and text; 2 only the text; 3 the icon
     * and text. Example: applyBrandingChanges passes 3, so the toolbar is not re-attached.
     */
    public void updateTitleAndIcon(int callFrom) {

        try {
            TextView textView = findViewById(R.id.titleAndSubTitle);
            ImageView brand_image = findViewById(R.id.brand_image);
            String iconPath = MyIDsApplication.getMainConfig().getSettings().getOperatorIcon();
            BitmapFactory.Options myOptions = new BitmapFactory.Options();
            myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile returns null when the path is missing or cannot be decoded. The null icon
            // then drives the fallback to the standard title and subtitle.
            Bitmap icon = BitmapFactory.decodeFile(iconPath, myOptions);
            if ((callFrom == 1) || callFrom == 3) {
                if (textView != null) {
                    if (icon != null) {
                        SecureLog.info(TAG, "displayOperatorIconWithIdentityNumber() - Operator icon Height: " +
                                icon.getHeight() + "  Width: " + icon.getWidth());
                        Drawable iconDrawable = new BitmapDrawable(getResources(), icon);
                        setTitleEnabled(false);
                        setSubtitleEnabled(false);
                        updateTitle();
                        if (brand_image != null) {
                            brand_image.setImageDrawable(iconDrawable);
                        }

                        textView.setVisibility(View.VISIBLE);
                    }else {
                        SecureLog.info(TAG, "displayOperatorIconWithIdentityNumber() - Operator icon does not exist.");
                        setTitleEnabled(true);
                        setSubtitleEnabled(true);
                        textView.setVisibility(View.GONE);
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            getSupportActionBar().setDisplayShowHomeEnabled(false);
                        }
                        updateTitle();

                    }

                }
            }

            if (callFrom == 1) {

                if (getSupportActionBar() != null && toolbar != null) {
                    if (icon != null) {
                        // The toolbar is re-attached, and its title hidden, only when an operator
                        // icon exists.
                        setSupportActionBar(toolbar);
                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                    } else {
                        SecureLog.info(TAG, "displayOperatorIconWithIdentityNumber() - icon is empty");

                    }
                }else{
                    SecureLog.info(TAG, "displayOperatorIconWithIdentityNumber() - ToolBar is null");

                }

            }

            // set the text and its background no matter what icon shows

            if ((callFrom == 1) || callFrom == 2 || callFrom == 3) {

                String number = identity.getNumber();
                int actionBarTextColor = ThemeUtils.getTextColor(this, getTheme());
                Drawable actionBar = (BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));

                if (number != null && !TextUtils.isEmpty(number) && textView != null) {
                    // With a stored number, the text reads "<work label>: <number>" when the
                    // identity name matches the localized work label ignoring case; otherwise it
                    // reads "<name>: <number>".
                    number = E164NumberUtils.formatNumber(number);
                    textView.setText(identity.getName().equalsIgnoreCase(getResources().getString(R.string.onboarding_fragment_work))
                            ? getResources().getString(R.string.onboarding_fragment_work) + ": " + number
                            : identity.getName() + ": " + number);
                    textView.setTextColor(actionBarTextColor);
                    textView.setBackground(actionBar);
                }
            }

            // Always update icon for overflow menu
            if (toolbar != null) {
                // The overflow icon follows the theme: R.drawable.more on dark themes and
                // R.drawable.light_more otherwise.
                if (ThemeUtils.isDarkTheme()) {
                    toolbar.setOverflowIcon(getResources()
                            .getDrawable(R.drawable.more));
                } else {
                    toolbar.setOverflowIcon(getResources()
                            .getDrawable(R.drawable.light_more));
                }

            }
        } catch (Exception e) {
            // Any failure, including a missing identity or an unexpected view, is logged and
            // leaves the bar partly updated.
            SecureLog.error(TAG, "displayOperatorIconWithIdentityNumber exception: " + e);
        }
    }

    public void initApp() {
        // The crash handler is replaced only after the application is initialized. onMAMDestroy
        // restores the one in place when this screen was made.
        if (MyIDsApplication.initialized) {
            Thread.setDefaultUncaughtExceptionHandler(null);
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        // Marks the app busy; setupLayout clears the flag once the layout is built.
        MyIDsApplication.setBusy(true);
        final GlobalSettings preferences = MyIDsApplication.getMainConfig().getSettings();
        setTheme(theme);
        context = this;
        // Registered here as well as in onStart, because initApp can run from onboarding results
        // after onStop has unregistered the subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        updateTitleAndIcon(1);

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        if (appBarLayout != null) {
            // The action-bar brand drawable is cast to ColorDrawable and applied only when it is
            // not null.
            ColorDrawable drawable = (ColorDrawable) (BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
            if (drawable != null) {
                appBarLayout.setBackground(drawable);
            }
        }

        if (preferences.isSmsCapable()) {
            MessageUtils.requestDefaultSmsApp(getApplicationContext());
        }


        long identityId = MyIDsApplication.getMainConfig().getSettings().getCurrentIdentity();

        SecureLog.info(TAG, "vettedOnCreate() - Notification status: " + getIntent().hasExtra("notificationIdentity"));
        Bundle bundle = getIntent().getExtras();

        // A notification identity takes priority over the stored one. The extra is removed, so a
        // later initApp from the same intent does not switch identity again.
        if (getIntent().hasExtra("notificationIdentity")) {
            identityId = bundle.getLong("notificationIdentity");
            getIntent().removeExtra("notificationIdentity");
            SecureLog.infoRedacted(TAG, "vettedOnCreate() - identity Id: " + identityId);
        }
        if (getIntent().hasExtra("page")) {
            startPage = getIntent().getIntExtra("page", 0);
            SecureLog.infoRedacted(TAG, "vettedOnCreate() - Set starting page to " + startPage);
        }
        SplitBillingAlarmScheduler.getInstance(this).startAlarm();

        // Load the last used identity
        if (identityId == 0) {
            identityId = preferences.getCurrentIdentity();
        }

        if (identityId > 0) {
            MyIDsApplication.setCurrentIdentityId(identityId);
        } else {
            MyIDsApplication.loadDefaultIdentityId();
        }
    }

    public void updateErrorView() {
        // The error bar is visible exactly when the cellular binding reports ready, and hidden
        // otherwise.
        if (NetworkBindHelper.getInstance().isCellularBindingReady(this)) {
            findViewById(R.id.error_linearLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.error_linearLayout).setVisibility(View.GONE);
        }
    }

    public PagingFragment getPagingFragment() {
        return pagingFragment;
    }

    @Override
    public void onBackPressed() {
        try {
            // While CallUtil reports enabled, back is ignored completely.
            if (CallUtil.isEnabled()) {
                return;
            }

            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                int stackHeight = fragmentManager.getBackStackEntryCount();
                // An open back-stack entry is closed first, so back steps out of sub-screens
                // before it leaves the tabs.
                if (stackHeight > 0) {
                    FragmentManager.BackStackEntry fragment = fragmentManager.getBackStackEntryAt(stackHeight - 1);
                    if (fragment != null) {
                        SecureLog.info(TAG, "Onbackpress - close fragment");
                        closeFragment();
                        return;
                    }
                }
            }
            // if one of the main tabs is active, send the user to the phone's home screen
            if (pagingFragment != null) {
                Fragment fragment = pagingFragment.getCurrentFragment();
                if (fragment != null && fragment instanceof CallGroupFragment || (fragment instanceof ThreadListFragment)
                        || fragment instanceof ContactsFragment) {
                    SecureLog.info(TAG, "Onbackpress - go to homeascreen");
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startActivity(startMain);
                }

            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Onbackpressed exception : " + e.getMessage());
            if (!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        SecureLog.info(TAG, "onWindowFocusChanged() - Swtich button ontouch status: " + PagingFragment.userInteracted);
        // A userInteracted flag left by a dialog button is used up here, so that focus change
        // skips the location check.
        if (PagingFragment.userInteracted) {
            PagingFragment.userInteracted = false;
        } else if (locationDialogBuilder == null) {
            if (menuOpen) {
                SecureLog.info(TAG, "onWindowFocusChanged() - Overflow menu clicked");
            } else {
                checkLocationServices();
            }
        }

        // The error bar is refreshed on every focus change, whichever branch ran.
        updateErrorView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        updateErrorView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showToast(Range message) {
        Toast toast = Toast.makeText(this, message.start, Toast.LENGTH_LONG);
        toast.show();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void showDialog(Pair2 event) {
        // Removes every sticky event, not only this one, so the dialog is not shown again when
        // onStart registers the subscriber anew.
        EventBus.getDefault().removeAllStickyEvents();
        ConfirmDialog confirmDialog = new ConfirmDialog(event.left, event.right, this);
        // Confirming finishes the activity and then ends the process.
        confirmDialog.setOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isFinishing()) {
                    finish();
                }
                exitApp();
            }
        });
        confirmDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SecureLog.info(TAG, "onStop()");
        try {
            // Alerts are dismissed and the subscriber unregistered only while the activity is not
            // destroyed. Events posted while it is stopped are missed, except sticky ones, which
            // onStart's registration delivers.
            if (!isDestroyed()) {
                SecureLog.info(TAG, "onstop - activity not destryoed - do remaning work");
                AlertUtil.dismissAlert();
                AlertUtil.dismissPopupAlert();

                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onstop exception : " + e.getMessage());
        }
    }

    @Override
    public void finish() {
        // Logged at error level so every finish call can be traced.
        SecureLog.error(TAG, "finish()");
        super.finish();
    }

    private void placeFragments() {
        SecureLog.infoStrict(TAG, "placeFragmentsInContainer()");
        // The paging fragment is added only when the container is empty and the back stack is
        // empty, so repeated setupLayout calls do not add it twice.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_homeplace);
        if (fragment == null) {
            // After a device language change, the activity restarts with startPage. This method
            // still goes on to add the fragment in the finishing instance.
            if (MyIDsApplication.getMainConfig().getSettings().isOnDeviceLangChange()) {
                restartWithPage(startPage, 100, true);
            }
            int stacks = getFragmentManager().getBackStackEntryCount();
            if (pagingFragment == null && stacks == 0) {
                pagingFragment = PagingFragment.newInstance(tabPosition);
                getFragmentManager().beginTransaction().add(R.id.fragment_homeplace, pagingFragment)
                        .commit();
            }
        } else {
            // When the container already holds a fragment, a PagingFragment object is created for
            // the field but is not added to the container.
            if (pagingFragment == null) {
                pagingFragment = PagingFragment.newInstance(tabPosition);
            }
        }
    }

    private Identity getCurrentIdentity() {
        return MyIDsApplication.getCurrentIdentity();
    }

    public void restartWithPage(int startPage, long delay, boolean clearTop) {
        // Reuses the current intent with the "page" extra, so the new instance starts on that tab.
        // The language-change flag is cleared so placeFragments does not restart again.
        Intent intent = getIntent();
        intent.putExtra("page", startPage);
        finish();
        startActivity(intent);
        MyIDsApplication.getMainConfig().getSettings().saveOnDeviceLangChange(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getIdentityResponse(ContactDetails2 modelIdentityEvent) {
        // The event's email field carries error text. An SSL handshake error sets the certificate
        // flag, so onMAMResume also shows the alert later.
        if (modelIdentityEvent != null && modelIdentityEvent.email != null) {
            if (DeviceUtil.isSslHandshakeError(modelIdentityEvent.email)) {
                MyIDsApplication.getMainConfig().getSettings().setCertificateNotValid(true);
                if (!isFinishing()) {
                    SecureLog.info(TAG, "getIdentityResponse - We got SSL Handshake certificate exception...displaying the alert message");
                    AlertUtil.showAlert(context, getResources().getString(R.string.ssl_handshake_exception));
                    // The prompt below is skipped only when the SSL alert was shown. If the
                    // activity is finishing, control falls through to the prompt, which checks
                    // isFinishing itself.
                    return;
                }
            }

        }


        showWhatsAppPrompt();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void callEnded(ImportedContact importedContact) {
        // Re-evaluates the banner once a call has ended, so it hides when the last call is gone.
        updateCallInProgress();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch hides the soft keyboard while any view has focus, before the event is
        // dispatched.
        final View view = getCurrentFocus();
        boolean ret = false;
        if (view != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }

        if (ev != null) {
            // Exceptions thrown while dispatching are logged and swallowed; the method then
            // reports the event as not handled.
            try {
                ret = super.dispatchTouchEvent(ev);
            } catch (IllegalStateException e) {
                SecureLog.info(TAG, "dispatchTouchEvent() - IllegalStateException: " + e.getMessage());
            } catch (Exception e) {
                SecureLog.info(TAG, "dispatchTouchEvent() - exception: " + e.getMessage());
            }

        }
        return ret;
    }

    @Override
    public void onSyncFinished(int progress, boolean newcontactSync) {
        SecureLog.info(TAG, "onProgressUpDate : " + progress);
            try {
                // Progress is passed to the object returned by ThreadListFragment.newInstance, and
                // only once the paging fragment exists.
                if (pagingFragment != null) {
                    ThreadListFragment.newInstance().updateSyncProgress(progress, newcontactSync);
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "" + e.getMessage());
            }
    }

    public boolean hasOneDayPassed(Date oldDate, Date newDate) {
        // Integer division truncates at each step. Example: 47 hours gives days 1 and returns
        // true; 23 hours 59 minutes gives 0. A negative difference, where the saved date is in the
        // future, also gives false.
        long diff = newDate.getTime() - oldDate.getTime();
        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        SecureLog.infoStrict(TAG, "elapsedMinutes = " + minutes);
        SecureLog.infoStrict(TAG, "Elapsed Days = " + days);

        //if one day passed..
        return days >= 1;

    }

    private void fetchGpsLocation() {
        // Needs E911 support, no SMS-only forwarding, and coarse location granted. A new
        // GPSTracker is created on each call, and the coordinates are only logged.
        if (!MyIDsApplication.getMainConfig().getSettings().isCallForwardingEnabledSmsOnly() && MyIDsApplication.getMainConfig().getSettings().isE911Support()
                && ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gpsLocator = new GPSTracker(this);
            SecureLog.info(TAG, "doLocation() - GPS getlocation value is: "
                    + gpsLocator.canGetLocation());

            if (gpsLocator.canGetLocation()) {
                double longitude = gpsLocator.getLongitude();
                double latitude = gpsLocator.getLatitude();
                SecureLog.infoStrict(TAG,
                        "doLocation() - Lat: " + latitude + "long: "
                                + longitude);
            } else {
                SecureLog.info(TAG, "doLocation() - GPS address is null");
            }
        }
    }


    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    /**
     * Default thread mode, so this runs on the posting thread; it asks the network helper to check
     * for a stuck wifi connection during a call.
     */
    @Subscribe
    public void onServerChange(EventRecord geoChange) {
        SecureLog.info(TAG, "onServerChange GeoRedundancyEvent - calling forceToCellularIfZombieWifi in GEO");
        SecureLog.infoStrict(TAG, " current server : " + geoChange.title);
        NetworkBindHelper.getInstance().checkWifiRecoveryFromZombieOnCall(TAG);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkChange(ContactMerger networkChange) {

        if (sessionState == null) {
            // Created lazily, the same as in setupLayout.
            sessionState = new ExpiryChecker();
        }
        if (DeviceUtil.isSetupComplete()) {
            boolean isAppReady = AppConfig2.sdkReady;
        }
    }

    /**
     * Shows or hides the call in progress banner depending on the number of ongoing calls.
     */
    private void updateCallInProgress() {
        try {
            final View dialerUpdate = findViewById(R.id.callIn_progress_text);
            // The banner is shown while the SIP call count is above zero. A missing view is caught
            // and logged.
            long count = SipCallObserver.getCallCount();
            if (count > 0) {
                    dialerUpdate.setVisibility(View.VISIBLE);
            } else {
                dialerUpdate.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "showAndHideCall() - Exception : " + e.getMessage());
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // 108: support action bar overflow menu
        if (featureId == 108 && menu != null) {
            SecureLog.info(TAG, "onMenuOpened()");
            menuOpen = true;
            // Dismisses the home fragment's popup menu, so it does not stay open under the
            // overflow menu.
            if (HomeFragment.popupMenu != null) {
                HomeFragment.popupMenu.dismiss();
                HomeFragment.popupMenu = null;
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        SecureLog.info(TAG, "onPanelClosed()");
        // Runs for every panel feature, so menuOpen is cleared even by panels that never set it.
        menuOpen = false;
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SecureLog.infoStrict(TAG, "onOptionsItemSelected() - item ID: " + item.getItemId());

        switch (item.getItemId()) {
            // overflow
            case R.id.action_settings:
                // Returns false after starting the settings screen.
                SettingNavigator.startTemplate(this, SettingTemplate.MainSettings,
                        R.string.settings);
                return false;

            case android.R.id.home: {
                // The identity picker opens only when more than one identity exists. The home
                // press counts as handled either way.
                if (MyIDsApplication.countIdentities() > 1) {
                    startActivityForResult(new Intent(this, MyIDsListActivity.class),
                            REQUEST_IDENTITY);
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void showWelcomePopup(Activity activity, boolean display) {
        // A non-cancelable popup with a transparent background that only its OK button closes.
        final Dialog hashkeyPopup = new Dialog(activity);
        hashkeyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        hashkeyPopup.setCancelable(false);
        hashkeyPopup.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        hashkeyPopup.setContentView(R.layout.welcome_popup);
        TextView textView = hashkeyPopup.findViewById(R.id.congratsText);
        // display selects the invitation text over the re-onboarding text; both are formatted with
        // the stored first name.
        textView.setText(display ? String.format(getResources().getString(R.string.welcome_text_invitation), MyIDsApplication.getMainConfig().getSettings().getAdkFirstName())
                : String.format(getResources().getString(R.string.welcome_text_invitation_reonboard), MyIDsApplication.getMainConfig().getSettings().getAdkFirstName()));
        final TextView mmlNumber = hashkeyPopup.findViewById(R.id.mmlNumber);
        // A "+" is added when the stored number lacks one, and the number is then normalized and
        // formatted before it is displayed.
        String myPhoneNumber = E164NumberUtils.normalizeNumber(!getCurrentIdentity().getNumber().startsWith("+") ? E164NumberUtils.addPlus(getCurrentIdentity().getNumber()) : getCurrentIdentity().getNumber());
        myPhoneNumber = E164NumberUtils.formatNumber(myPhoneNumber);
        SecureLog.infoStrict(TAG, "Identity Number" + getCurrentIdentity().getNumber());
        mmlNumber.setText(myPhoneNumber);

        Button okButton = hashkeyPopup.findViewById(R.id.okBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hashkeyPopup.dismiss();
            }
        });

        hashkeyPopup.show();

    }

    private boolean selectTab(int pos) {
        // Returns false when the paging fragment does not exist yet, so a tab requested that early
        // is applied only through tabPosition in placeFragments.
        return pagingFragment != null && pagingFragment.selectTab(pos);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SecureLog.debug(TAG, "onStart");
        // Registration is repeated on every start because onStop unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        List<String> permissions = new ArrayList<>();
        final Context ctx = MyIDsApplication.getContext();

        // Check Location Permissions
        final boolean checkLocation = MyIDsApplication.getMainConfig().getSettings().isE911Support() && !(MyIDsApplication.getMainConfig().getSettings().isCallForwardingEnabledSmsOnly()) &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_DENIED;

        // Check Audio Permissions
        final boolean checkAudio = getCurrentIdentity().getCallMechanismOut() != 0 && !(MyIDsApplication.getMainConfig().getSettings().isCallForwardingEnabledSmsOnly()) &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_DENIED;

        // Check Contact Permissions
        final boolean checkContact = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_DENIED;

        // Check Phone State Permissions
        final boolean checkPhoneState = !(MyIDsApplication.getMainConfig().getSettings().isCallForwardingEnabledSmsOnly()) &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_DENIED;

        if (checkLocation) {
            permissions.addAll(Arrays.asList(LocationPermissions.permissions));
        }

        if (checkAudio) {
            // Records that audio was part of this batch; the 1127 result handler treats that as
            // enough to continue with E911 handling.
            audioPermissionPending = true;
            permissions.addAll(Arrays.asList(RecordAudioPermissions.permissions));
        }

        if (checkContact) {
            permissions.addAll(Arrays.asList(ContactsPermissions.permissions));
        }

        if (checkPhoneState) {
            permissions.addAll(Arrays.asList(PhoneStatePermissions.permissions));
        }

        // If nothing is missing, code 1122 goes straight into onMessageEvent as a plain method
        // call, not through the bus, so initApp runs in this same call when onboarding is done.
        if (!permissions.isEmpty()) {
            StartupPermissions.requestPermissionsWithCode(this, permissions.toArray(new String[0]));
        } else {
            onMessageEvent(new PermissionResultEvent(1122));
        }
    }

    /**
     * Handles the steps of the permission and setup flow, identified by their request codes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PermissionResultEvent event) {

        // The SDK level decides whether the overlay permission check is needed; it only exists
        // from Android M.
        int currentVapi = Build.VERSION.SDK_INT;

        switch (event.getRequestCode()) {

            // Code 1110 asks for SMS permissions only while onboarding is unfinished.
            case 1110: {
                if (!doneOnboarding) {
                    SmsPermissions.requestPermissions(this);
                }
                break;
            }
            // Code 1127 starts E911 handling with both arguments true, when E911 is supported and
            // SMS-only forwarding is off.
            case 1127: {
                if (!MyIDsApplication.getMainConfig().getSettings().isCallForwardingEnabledSmsOnly() && MyIDsApplication.getMainConfig().getSettings().isE911Support()) {
                    if (pagingFragment != null) {
                        pagingFragment.handleE911Status(true, true);
                    }
                }
                break;
            }
            // Code 1130 without an overlay: if either E911 condition holds, E911 handling starts;
            // otherwise the layout is built. With an overlay still needed on M or later, overlay
            // permission is asked for.
            case 1130: {
                if (!MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
                    if ("byod".equals(ValritorBuildConfig.FLAVOR) && MyIDsApplication.getMainConfig().getSettings().isE911Support() && !TextUtils.isEmpty(MyIDsApplication.getMainConfig().getInitialConfig().getE911Address())
                            || MyIDsApplication.getMainConfig().getSettings().isE911Support() && MyIDsApplication.getMainConfig().getSettings().isLbsRequired() && !MyIDsApplication.getMainConfig().getSettings().isMinutesCall()) {
                        if (pagingFragment != null) {
                            pagingFragment.handleE911Status(true, true);
                        }
                    } else {
                        SecureLog.info(TAG, "onMessageEvent() - Continuing with setting up layout.");
                        setupLayout();
                        fetchGpsLocation();
                    }
                } else if (currentVapi >= android.os.Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                    PermissionManager.checkDrawOverlayPermission(this);
                }
                break;
            }
            // Code 1118: an overlay is still needed, so overlay permission is asked for if
            // missing; with no overlay needed, the layout is built.
            case 1118: {
                if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
                    if (currentVapi >= android.os.Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(this)) {
                        } else {
                            PermissionManager.checkDrawOverlayPermission(this);
                        }
                    }
                }
                else{
                    SecureLog.info(TAG, "onMessageEvent() -Continuing with setting up layout.");
                    setupLayout();
                    fetchGpsLocation();
                }
                break;
            }
            case 1112: {
                MyIDsApplication.getIdentityHelper().resumeCall();
                break;
            }
            // Code 1114 starts E911 handling with false as its second argument, unless SMS-only
            // forwarding is on.
            case 1114: {
                if (!MyIDsApplication.getMainConfig().getSettings().isCallForwardingEnabledSmsOnly()) {
                    if (pagingFragment != null) {
                        pagingFragment.handleE911Status(true, false);
                    }
                }
                break;
            }
            case 1123: {
                // The current tab must be a ContactsFragment for the cast to succeed; it then
                // reloads its contacts.
                if (pagingFragment != null) {
                    Fragment contactsFragment = pagingFragment.getCurrentFragment();
                    ((ContactsFragment) contactsFragment).reloadContacts();
                }
                break;
            }
            // Code 1121 completes onboarding the same way as activity result 5532.
            case 1121: {
                doneOnboarding = true;
                initApp();
                MyIDsApplication.getMainConfig().getSettings().setConfigured(true);
                break;
            }
            case 1113:
            case 1117:
            case 1122: {
                // Before onboarding is done, these codes only start the doze prompt.
                if (!doneOnboarding) {
                    DozeFix.startPrompt(this, true);
                    break; // initApp() must not run before onboarding
                }

                // prompt the network restriction alert when the data saver mode changed
                if (MyIDsApplication.getMainConfig().getSettings().isDataSaverModeChanged()) {
                    // The data-saver flag is cleared before prompting, so the prompt appears once
                    // per change.
                    MyIDsApplication.getMainConfig().getSettings().setDataSaverModeChanged(false);
                    SecureLog.info(TAG, "DataSaverMode value for Changed . check for network restriction");
                    DozeFix.startPrompt(this, true);
                }
                initApp();
                MyIDsApplication.getMainConfig().getSettings().setConfigured(true);
                break;
            }
            default:
                break;
        }

        // The title is refreshed after every code, including unknown ones.
        updateTitle();
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);
        if (intent == null) return;

        // The tab is stored for placeFragments and also selected at once if the paging fragment
        // already exists.
        if (intent.hasExtra("tabPosition")) {
            tabPosition = intent.getExtras().getInt("tabPosition");
            SecureLog.info(TAG, "Extra tab position: " + tabPosition);
            selectTab(tabPosition);
        }

        if (intent.hasExtra("NotificationClicked")) {
            SecureLog.info(TAG, "Extra message: " + intent.getExtras().getString("NotificationClicked"));
            // For managed configurations, a tap on a notification is recorded in
            // DeviceUtil.notificationClicked.
            if (MyIDsApplication.getMainConfig().getSettings().isManaged()) {
                DeviceUtil.notificationClicked = true;
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        /*Before destroying, make run state as false*/
        AppLifecycleObserver.setAppInForeground(false);
        // Stops the split-billing alarm that initApp starts and puts back the previous crash
        // handler. The shared flags are reset so a new instance starts clean.
        SplitBillingAlarmScheduler.getInstance(this).stopAlarm();
        Thread.setDefaultUncaughtExceptionHandler(previousUncaughtExceptionHandler);
        PagingFragment.userInteracted = false;
        this.audioPermissionPending = false;
    }

    @Override
    public void onMAMPostCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMPostCreate(savedInstanceState);
    }

    @Override
    public void onMAMPostResume() {
        super.onMAMPostResume();
        GlobalSettings settings = MyIDsApplication.getMainConfig().getSettings();
        // A number queued for sending a text is removed before it is used, so it is sent at most
        // once even if sending fails. An empty stored number only clears the entry.
        if (settings.isPendingEvents()) {
            KeyValueStore store = settings.getPrefStore();
            if (store.contains(SEND_TEXT_ACTION)) {
                String num = store.getString(SEND_TEXT_ACTION, "");

                store.remove(SEND_TEXT_ACTION);
                if (!TextUtils.isEmpty(num)) {
                    MessageUtils.sendOrOpenMessage(0, MyIDsApplication.getContext(), MyIDsApplication.getActiveIdentityId(), "",
                            num, "", -1L, -1L, 0);
                }
            }
        }
    }

    private void showDataOnlyMinDialog(Context context) {
        // A plain dialog whose OK button only closes it.
        new MAMAlertDialogBuilder(context)
                .setMessage(context.getResources().getString(R.string.data_only_min_enabled))
                .setPositiveButton(context.getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private void showWhatsAppPrompt() {
        final IdentityConfig iConf = new IdentityConfig();
        // Reads the stored config row of the active identity. The prompt needs that row, its
        // enabled flag on and its alert flag off, support in the settings, the app in the
        // foreground, and an activity that is not finishing.
        String selection = iConf.buildIdentitySelection(MyIDsApplication.getActiveIdentityId());
        boolean readConf = iConf.searchSorted(selection, null, null);

        if (readConf && iConf.isWhatsAppEnabled() && !iConf.isWhatsAppAlert() && MyIDsApplication.getMainConfig().getSettings().isWhatsAppSupported() &&
                DeviceUtil.isAppInForeground() && !isFinishing()) {
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(HomeActivity.this);
            alertDialogBuilder.setTitle(getString(R.string.whatsapp_title));
            alertDialogBuilder.setMessage(getString(R.string.whatsapp_popup_msg));
            // The prompt cannot be cancelled. OK saves the alert flag to the row, so it never
            // appears again for this identity.
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    iConf.setWhatsAppAlert(true);
                    iConf.updateById(iConf.getRowId());
                }
            });
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.create().show();
        }
    }

    private void setupLayout() {
        // Runs from resume, permission results and activity results, so each step must tolerate
        // being repeated; placeFragments guards against adding the fragment twice.
        updateCallInProgress();
        SecureLog.info(TAG, "vettedonResume()");
        MyIDsApplication.setBusy(false);
        if (sessionState == null) {
            sessionState = new ExpiryChecker();
        }
        // The client version check runs while setup is incomplete, or once the SDK is ready.
        if (!DeviceUtil.isSetupComplete() || AppConfig2.sdkReady) {
            checkMinimumClientVersion();
        }
        updateTitle();
        showGdprDialog();
        updateTitleAndIcon(1);
        updateNavigationIcon();
        placeFragments();
        // Connectivity listening starts only after the fragments are in place.
        ConnectivityReceiver.setListening(this, true);
    }

    public void applyBrandingChanges() {
        SecureLog.info(TAG, "applyBrandingChanges()");
        updateTitleAndIcon(3);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnPoorNetwork(FlagHolder networkStats) {
        // Any non-null network stats event refreshes the error bar.
        if (networkStats != null) {
            updateErrorView();
        }
    }

    void checkMinimumClientVersion() {
        String clientVersion = MyIDsApplication.getMainConfig().getSettings().getMinimumClientVersion();
        // An empty minimum version means no limit. An unsupported version sets the not-supported
        // flag even when the managed alert token blocks the alert.
        if ((!TextUtils.isEmpty(clientVersion) && !DeviceUtil.isVersionSupported(clientVersion))) {
            MyIDsApplication.getMainConfig().getSettings().setVersionOrAppNotSupported(true);
            if (!isFinishing()) {
                if (MyIDsApplication.getMainConfig().getSettings().isManaged()) {
                    if (!AlertUtil.canShowAlert) {
                        return;
                    } else {
                        AlertUtil.canShowAlert = false;
                    }
                }
                AlertUtil.showAlert(this, getResources().getString(R.string.minimum_client_version_error));
            }
        } else {
            // The allowed-application check runs only when the version check passes.
            checkAllowedApplication();
        }
    }

    void checkAllowedApplication() {
        String[] allowedApplicationNames = DeviceUtil.splitList(MyIDsApplication.getMainConfig().getSettings().getAllowedApplicationNames());
        // An empty setting allows every app. Otherwise the lowercased stripped application id must
        // be one of the listed names as they are stored, so a name listed with uppercase letters
        // never matches.
        if ((!TextUtils.isEmpty(MyIDsApplication.getMainConfig().getSettings().getAllowedApplicationNames()) && allowedApplicationNames != null && !Arrays.asList(allowedApplicationNames).contains(DeviceUtil.getStrippedApplicationId().toLowerCase()))) {
            MyIDsApplication.getMainConfig().getSettings().setVersionOrAppNotSupported(true);
            if (!isFinishing()) {
                if (MyIDsApplication.getMainConfig().getSettings().isManaged()) {
                    if (!AlertUtil.canShowAlert) {
                        return;
                    } else {
                        AlertUtil.canShowAlert = false;
                    }
                }
                AlertUtil.showAlert(this, getResources().getString(R.string.allowed_application_name_error));
            }
        }
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        // Cleared on every pause, so a 1127 result arriving later only continues if audio is
        // granted or SMS-only forwarding is on.
        this.audioPermissionPending = false;
    }

    public void openDialer() {
        Intent intent = new Intent(this, DialerActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1130) {
            // When overlay display is still needed, an all-granted 1130 result only asks for
            // overlay permission and returns.
            if (PermissionsUtil.allGranted(grantResults)) {
                if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(this)) {
                        } else {
                            PermissionManager.checkDrawOverlayPermission(this);
                        }
                    }
                    return;
                }
                SecureLog.info(TAG, "Continuing with setting up layout.");
                // The negation of the two E911 conditions used for code 1130. Example: a byod
                // build with an E911 address fails the first clause, so the layout is not built
                // here and the audio check follows.
                if ((!"byod".equals(ValritorBuildConfig.FLAVOR) || !MyIDsApplication.getMainConfig().getSettings().isE911Support() || TextUtils.isEmpty(MyIDsApplication.getMainConfig().getInitialConfig().getE911Address()))
                        && (!MyIDsApplication.getMainConfig().getSettings().isE911Support() || !MyIDsApplication.getMainConfig().getSettings().isLbsRequired() || MyIDsApplication.getMainConfig().getSettings().isMinutesCall())) {
                    setupLayout();
                    fetchGpsLocation();
                    return;
                }
                // If audio is still denied, it is requested under code 1127, so E911 handling
                // resumes in that result instead of here.
                if (ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
                {
                    ActivityCompat.requestPermissions(this, RecordAudioPermissions.permissions, 1127);
                    return;
                }
                if (pagingFragment != null) {
                    pagingFragment.handleE911Status(true, true);
                }
                return;
            }
        } else {
            // Without a paging fragment, these results return early and never reach
            // PermissionsUtil.
            if (pagingFragment == null) {
                return;
            }
            if (requestCode == 1127) {
                // Continues when audio was part of the startup batch, SMS-only forwarding is on,
                // or audio is granted. Only with E911 support, and without SMS-only forwarding,
                // does it start E911 handling.
                if (audioPermissionPending || MyIDsApplication.getMainConfig().getSettings().isCallForwardingEnabledSmsOnly() || ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED) {
                    if (MyIDsApplication.getMainConfig().getSettings().isCallForwardingEnabledSmsOnly() || !MyIDsApplication.getMainConfig().getSettings().isE911Support()) {
                        return;
                    }
                    pagingFragment.handleE911Status(true, true);
                    return;
                }
            } else if (requestCode == 1123) {
                onMessageEvent(new PermissionResultEvent(1123));
                return;
            } else if (requestCode == 1114 && (MyIDsApplication.getMainConfig().getSettings().isCallForwardingEnabledSmsOnly() || ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED)) {
                if (!MyIDsApplication.getMainConfig().getSettings().isCallForwardingEnabledSmsOnly()) {
                    pagingFragment.handleE911Status(true, false);
                }
                return;
            }
        }
        // All other results, including a 1130 result that is not all granted, go on to
        // PermissionsUtil.
        PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
