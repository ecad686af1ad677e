/*
 * Shows the screen for an active call and swaps between an incoming-call fragment and an in-call
 * management fragment. The launch intent is saved in onMAMCreate and processed in onMAMResume,
 * later intents arrive through onMAMNewIntent, and onCallStarted lets call events place a fragment
 * directly. Each of these paths ends in placeFragment, which reads caller details from the bundle,
 * may answer the call, and chooses a fragment from the call type. It returns to HomeActivity when
 * no fragment is shown, and it may open the call feedback screen on destroy.
 */
package com.sydera.myids.ui.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.CrashHandler;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.ForegroundBaseService;
import com.sydera.myids.service.OngoingCallService;
import com.sydera.myids.service.receivers.SipCallObserver;
import com.sydera.myids.ui.main.fragments.CallManagementScreenFragment;
import com.sydera.myids.ui.main.fragments.IncomingCallNotificationFragment;
import com.sydera.myids.ui.setting.CallFeedbackActivity;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.AuralFeedback;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.ThemeUtils;

import app.branding.BrandResources;
import app.ui.callbacks.CallListener;
import app.contact.Identity;
import app.contact.CallRecord;
import app.sip.account.SipManager;

import java.util.HashMap;
import java.util.Set;

import static app.log.SecureLog.debug;
import static app.log.SecureLog.error;
import static app.log.SecureLog.info;

/**
 * This is the main Activity that displays the current call session
 */
public class CallScreenActivity extends MoviusAppCompactActivity implements CallListener {

    /**
     * Static flag read and reset in onMAMDestroy, so one request leads to at most one feedback
     * screen.
     */
    public static boolean feedbackPending = false;
    private String TAG = "CallScreenActivity";
    private Fragment currentFragment = null;
    private ActionBar actionBar;
    private long identityId;
    private Identity identity;
    private String contactName;
    private String phoneNumber;
    private String photoUri;
    private long contactId;
    /**
     * Holds the launch intent until onMAMResume; handleIntent clears it so it is processed only
     * once.
     */
    private Intent pendingIntent;

    public CallScreenActivity() {
        super();
        // The layout id is set in the constructor so it is already in place when base creation
        // inflates the content.
        setContentLayoutId(R.layout.activity_dialer);
    }

    /**
     * Looks only at the first entry the call map's iterator returns and yields null when the map
     * is empty or null or a lookup throws.
     */
    private CallType getCallType() {
        try {
            HashMap<String, CallRecord> callMap = SipCallObserver.getCallMap();
            if (callMap != null && !callMap.isEmpty()) {

                Set<String> keys = callMap.keySet();

                String key = keys.iterator().next();
                CallRecord callRecord = callMap.get(key);
                if (callRecord != null && (callRecord.isIncoming())) {
                    // For example, an incoming record with connected 0 is INCOMING even when no
                    // ringtone plays, and a connected incoming record is still INCOMING while the
                    // ringtone is playing. Otherwise it is ONGOING only when the call count is
                    // above zero.
                    if (callRecord.getConnected() == 0 || AuralFeedback.getInstance().isRingtonePlaying() == true) {
                        return CallType.INCOMING;
                    } else if (SipCallObserver.getCallCount() > 0) {
                        return CallType.ONGOING;
                    }
                } else if (callRecord != null && (!callRecord.isIncoming())) {
                    return CallType.ONGOING;
                }
            }

        } catch (Exception ex) {
            error(TAG, "getCallType() - exception: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Also commits the fragment; on failure it returns null or the created but uncommitted
     * fragment, and only a null result sends placeFragment to the home screen.
     */
    private Fragment createIncomingFragment() {
        Fragment fragmentNew = null;

        try {
            fragmentNew = IncomingCallNotificationFragment.newInstance(identity.getRowId(), contactName, photoUri, phoneNumber, contactId);
            replaceFragment(fragmentNew);

        } catch (Exception ex) {
            error(TAG, "getIncomingFragment() - exception: " + ex.getMessage());
        }

        return fragmentNew;
    }

    private Fragment createOngoingFragment() {
        Fragment fragmentNew = null;
        try {
            fragmentNew = CallManagementScreenFragment.newInstance(identity, contactName, photoUri, phoneNumber, contactId);
            replaceFragment(fragmentNew);

        } catch (Exception ex) {
            error(TAG, "getOngoingFragment() - exception: " + ex.getMessage());
        }

        return fragmentNew;
    }

    private void placeFragment(Bundle data, CallType callType) {

        try {
            if (data != null && callType != null) {
                // Starts the ongoing-call service before any fragment work.
                ForegroundBaseService.startServiceAsync(this, OngoingCallService.class);

                // Rebuilds the identity from the bundle's "Identity" id (0 if absent); a missing
                // contact id becomes -1.
                final long receivedIdentityId = data.getLong("Identity", 0);
                identity = new Identity();
                identity.setRowId(receivedIdentityId);
                phoneNumber = data.getString("PhoneNumber");
                contactName = data.getString("ContactName");
                photoUri = data.getString("PhotoURI");
                contactId = data.getLong("ContactID", -1);
                final boolean acceptCall = data.getBoolean("accept_call");

                // Answering happens before the fragment check below, so an accept request answers
                // the call even when the management fragment is already showing.
                if (acceptCall && !TextUtils.isEmpty(phoneNumber)) {
                    SipManager.answerCall(phoneNumber);
                }

                // Once the management fragment is in place, later calls keep it and do not swap
                // fragments.
                if (currentFragment != null && currentFragment instanceof CallManagementScreenFragment) {
                    return;
                }

                // An incoming call that is being accepted goes straight to the management
                // fragment.
                currentFragment = (callType == CallType.INCOMING && !acceptCall) ? createIncomingFragment() : createOngoingFragment();
            }

            // Checks the field rather than this call's result, so an earlier fragment keeps the
            // screen open even when data or call type is null; with no fragment ever shown, it
            // returns to HomeActivity and finishes.
            if (currentFragment == null) {

                final Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                if (!isFinishing())
                    finish();
            }
        } catch (Exception ex) {
            error(TAG, "placeFragmentWithData() - exception: " + ex.getMessage());
        }
    }


    private void handleIntent(final Intent intent) {
        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                placeFragment(bundle, getCallType());
            }
        }
        // Cleared even when the intent has no extras, so onMAMResume will not retry it.
        pendingIntent = null;
    }

    private void replaceFragment(Fragment fragment) {
        if (fragment != null) {
            try {
                FragmentManager fragManager = getFragmentManager();
                FragmentTransaction fragTransaction = fragManager.beginTransaction();
                // The class's simple name serves as both the transaction tag and the fragment name
                // saved in the settings store.
                String fragmentTag = fragment.getClass().getSimpleName();

                fragTransaction.replace(R.id.fragment_place, fragment, fragmentTag);
                fragTransaction.commit();
                MyIDsApplication.getSettingsStore().setCurrentFragmentName(fragmentTag);

            } catch (Exception ex) {
                error(TAG, "replaceFragment() - exception: " + ex.getMessage());
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        FlavorUtils.setupValritor(this);
    }

    @Override
    public void onCallStateChanged(final boolean available) {
        // No-op
    }

    @Override
    public void onCallStarted(final Bundle data, final CallType callType) {
        placeFragment(data, callType);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Either volume key silences a playing ringtone and consumes the event; otherwise the
        // default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (AuralFeedback.getInstance().isRingtonePlaying()) {
                info(TAG, "onKeyDown() -Call is ringing:: and ring tone is playing");
                AuralFeedback.getInstance().stopRingTone();
                return true;
            } else
                info(TAG, "onKeyDown() - Call is not ringing, dont do any action");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        setDeviceAuthDone(true);
        try {
            super.onMAMCreate(savedInstanceState);

            // To catch the Uncaught Exceptions - Crashes.
            if (MyIDsApplication.initialized) {
                error(TAG, "onCreate() - SET_UNCAUGHT_EXCEPTION_HANDLER:");
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(CallScreenActivity.this));
            }

            // Starts from the active identity id; placeFragment later replaces this with the id
            // carried in the intent.
            identityId = MyIDsApplication.getActiveIdentityId();
            identity = new Identity();
            identity.setRowId(identityId);

            actionBar = getSupportActionBar();
            if (actionBar != null) {
                Drawable backArrowImage = ThemeUtils.getThemedDrawable(this, getTheme(), R.attr.themedNavigationBarBack);
                if (backArrowImage != null)
                    actionBar.setHomeAsUpIndicator(backArrowImage);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setBackgroundDrawable(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
                actionBar.show();
            }
            // Processing is deferred to onMAMResume, which calls handleIntent.
            pendingIntent = getIntent();

        } catch (Exception ex) {
            error(TAG, "onCreate() - exception: " + ex.getMessage());
        }
    }

    @Override
    public void onMAMDestroy() {
        try {
            debug(TAG, "onDestroy() Called");
            super.onMAMDestroy();
            if (identity != null)
                identity.close();
            String filePath = MyIDsApplication.getCurrentIdentity().getCallRingtone();
            // The alert is dismissed only when the current identity has a ringtone path that
            // DeviceUtil accepts as valid.
            if (!TextUtils.isEmpty(filePath) && DeviceUtil.isValidValue(filePath))
                AlertUtil.dismissAlert();

            if (feedbackPending) {
                // The flag is reset before the feedback screen starts; NEW_TASK is set because
                // that activity is started from a context that is being destroyed.
                feedbackPending = false;
                final Intent intent = new Intent(this, CallFeedbackActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception ex) {
            debug(TAG, "onDestroy() - Exceptions: " + ex.getMessage());
        }
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);

        // Intents without extras are ignored and the current fragment stays.
        if (intent.getExtras() != null) {
            handleIntent(intent);
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        if (pendingIntent != null)
            handleIntent(pendingIntent);
    }

}
