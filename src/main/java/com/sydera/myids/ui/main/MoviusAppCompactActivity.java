/*
 * Base activity that, while it is in the foreground, keeps a set of broadcast receivers
 * registered, and while it exists, keeps one local session-expiry listener. Each receiver comes
 * from a lazy getter, so registration in onMAMResume and unregistration in onStop act on the same
 * instance. A flag set in onMAMResume and cleared in onStop keeps a resume without a stop from
 * registering twice. onStart asks in one request for the runtime permission groups that are still
 * denied, and onRequestPermissionsResult handles the answer, except in three activities picked by
 * simple class name. An OK result for request code 2 is passed to FlavorUtils.
 */
package com.sydera.myids.ui.main;

import app.valritor.ValritorBuildConfig;
import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.BootReceiver;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.service.receivers.ExchangeQueueReceiver;
import com.sydera.myids.service.receivers.HeadphoneControlReceiver;
import com.sydera.myids.service.receivers.MmsBroadcastReciever;
import com.sydera.myids.service.receivers.SmsBroadcastReceiver;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.splitbilling.SplitBillingAlarmReceiver;
import com.sydera.myids_vvm.receivers.VVMReceiver;
import com.sydera.myids_vvm.sms.SMSReceiver;

import app.log.SecureLog;
import app.permission.PermissionsUtil;
import app.permission.dialog.ContactsPermissions;
import app.permission.dialog.LocationPermissions;
import app.permission.dialog.RecordAudioPermissions;
import app.permission.dialog.StartupPermissions;
import app.permission.dialog.PhoneStatePermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses inherit the receiver lifecycle and the startup permission prompt; the ones whose
 * simple names are in the exception lists below skip the prompt.
 */
public class MoviusAppCompactActivity extends AppBarActivity {

    private final String TAG = "MoviusAppCompactActivity";

    /**
     * Any local broadcast with this action, whatever sends it, makes pendingEventReceiver call
     * DeviceUtil.onSessionExpired with this activity.
     */
    public static final String VVM_SYNC_ACTION = "pending-event-VVMSync";

    /**
     * All eight receiver fields start null and are filled only by their getters, because
     * unregisterReceiver matches the exact instance that was registered.
     */
    private SMSReceiver smsReceiver;
    private VVMReceiver vvmReceiver;
    private ExchangeQueueReceiver exchangeQueueReceiver;
    private MmsBroadcastReciever mmsBroadcastReceiver;
    private SmsBroadcastReceiver smsBroadcastReceiver;
    private SplitBillingAlarmReceiver splitBillingAlarmReceiver;
    private BootReceiver bootReceiver;
    private HeadphoneControlReceiver headphoneControlReceiver;
    /** Set by onMAMResume once it has registered the receivers, cleared by onStop. */
    private boolean receiversRegistered;

    /**
     * Lazily creates the receiver once per activity instance, so every later call returns the
     * object that was registered.
     */
    private SMSReceiver getSmsReceiver() {
        if (smsReceiver == null)
            smsReceiver = new SMSReceiver();
        return smsReceiver;
    }

    private VVMReceiver getVvmReceiver() {
        if (vvmReceiver == null)
            vvmReceiver = new VVMReceiver();
        return vvmReceiver;
    }

    /**
     * Each unregister call has its own try, so if one receiver was never registered (its
     * registration failed and was logged) or is already gone, the error is logged and the rest are
     * still removed; the numbers in the log text pair with the onResume(n) labels.
     */
    private void unregisterAllReceivers() {
        try {
            // If the field was still null, the getter builds a fresh receiver here, the call fails
            // because that instance was never registered, and the failure is only logged.
            unregisterReceiver(getVvmReceiver());
        } catch (Exception e) {
            SecureLog.error(TAG, "onStop(1) - Exception: " + e.getMessage());
        }
        try {
            unregisterReceiver(getSmsReceiver());
        } catch (Exception e) {
            SecureLog.error(TAG, "onStop(2) - Exception: " + e.getMessage());
        }
        try {
            unregisterReceiver(getExchangeQueueReceiver());
        } catch (Exception e) {
            SecureLog.error(TAG, "onStop(3) - Exception: " + e.getMessage());
        }
        try {
            unregisterReceiver(getSmsBroadcastReceiver());
        } catch (Exception e) {
            SecureLog.error(TAG, "onStop(4) - Exception: " + e.getMessage());
        }
        try {
            unregisterReceiver(getMmsBroadcastReceiver());
        } catch (Exception e) {
            SecureLog.error(TAG, "onStop(5) - Exception: " + e.getMessage());
        }
        try {
            unregisterReceiver(getSplitBillingAlarmReceiver());
        } catch (Exception e) {
            SecureLog.error(TAG, "onStop(6) - Exception: " + e.getMessage());
        }
        try {
            unregisterReceiver(getBootReceiver());
        } catch (Exception e) {
            SecureLog.error(TAG, "onStop(9) - Exception: " + e.getMessage());
        }
        try {
            unregisterReceiver(getHeadphoneControlReceiver());
        } catch (Exception e) {
            SecureLog.error(TAG, "onStop(10) - Exception: " + e.getMessage());
        }
    }

    /**
     * Public, so other code can reach the same instance that this activity registers.
     */
    public BootReceiver getBootReceiver() {
        if (bootReceiver == null)
            bootReceiver = new BootReceiver();
        return bootReceiver;
    }

    public ExchangeQueueReceiver getExchangeQueueReceiver() {
        if (exchangeQueueReceiver == null)
            exchangeQueueReceiver = new ExchangeQueueReceiver();
        return exchangeQueueReceiver;
    }

    public HeadphoneControlReceiver getHeadphoneControlReceiver() {
        if (headphoneControlReceiver == null)
            headphoneControlReceiver = new HeadphoneControlReceiver();
        return headphoneControlReceiver;
    }

    public MmsBroadcastReciever getMmsBroadcastReceiver() {
        if (mmsBroadcastReceiver == null)
            mmsBroadcastReceiver = new MmsBroadcastReciever();
        return mmsBroadcastReceiver;
    }

    public SmsBroadcastReceiver getSmsBroadcastReceiver() {
        if (smsBroadcastReceiver == null)
            smsBroadcastReceiver = new SmsBroadcastReceiver();
        return smsBroadcastReceiver;
    }

    public SplitBillingAlarmReceiver getSplitBillingAlarmReceiver() {
        if (splitBillingAlarmReceiver == null)
            splitBillingAlarmReceiver = new SplitBillingAlarmReceiver();
        return splitBillingAlarmReceiver;
    }

    /**
     * Only RESULT_OK together with request code 2 reaches FlavorUtils.onIntent; a cancel with any
     * request code is only logged, and every other combination is ignored.
     */
    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);
        SecureLog.info(TAG, "onActivityResult : requestCode " + requestCode + " resultCode : " + resultCode);
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
                SecureLog.info(TAG, "onActivityResult : calling handleOrbicPayment");
                FlavorUtils.getInstance().onIntent(data, this);
        }
        else if(resultCode == Activity.RESULT_CANCELED){
            SecureLog.info(TAG, "purchase RESULT_CANCELED");
        }
    }

    /**
     * Unlike the other receivers it lives from onMAMCreate to onMAMDestroy, so a session-expiry
     * event is handled even while the activity is stopped.
     */
    private BroadcastReceiver pendingEventReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            DeviceUtil.onSessionExpired(MoviusAppCompactActivity.this);
        }
    };

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        SecureLog.debug(TAG, "onCreate");

        // for SessionExpire observer
        LocalBroadcastManager.getInstance(this).registerReceiver(pendingEventReceiver, new IntentFilter(VVM_SYNC_ACTION));

        // The flavor start-up runs only for the "valritor" flavor and only if a network is
        // available at creation; nothing here retries it later.
        if("valritor".equals(ValritorBuildConfig.FLAVOR) && ConnectivityReceiver.isNetworkAvailable(this))
            FlavorUtils.getInstance().onStart();
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        // Pairs with the LocalBroadcastManager registration in onMAMCreate, so this activity is
        // not held after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pendingEventReceiver);
    }

    @Override
    public void onMAMResume() {

        try {
            // super is inside the try, so if it throws, the error is logged, the flag stays false
            // and the other receivers below are still registered.
            super.onMAMResume();
            // A pause without a stop (a dialog over this screen) left them registered.
            if (receiversRegistered)
                return;
            // Set before any registration, so it stays true until onStop even if some of the
            // registrations below fail.
            receiversRegistered = true;
            // The VVM receiver gets app-defined sync, download and flag actions plus "Login_Done",
            // and RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.sydera.BROADCAST_ACTION_FOR_INBOX_SYNC_FINISH");
            intentFilter.addAction("com.sydera.BROADCAST_ACTION_FOR_FIRST_TIME_GREETINGS_SYNC_FINISH");
            intentFilter.addAction("com.sydera.BROADCAST_ACTION_FOR_FIRST_TIME_INBOX_SYNC_FINISH");
            intentFilter.addAction("com.sydera.BROADCAST_ACTION_FOR_FIRST_TIME_TRASH_SYNC_FINISH");
            intentFilter.addAction("com.sydera.BROADCAST_ACTION_FOR_BG_BODY_DOWNLOAD_FINISH");
            intentFilter.addAction("com.sydera.BROADCAST_ACTION_FOR_TRASH_SYNC_FINISH");
            intentFilter.addAction("com.sydera.BROADCAST_ACTION_FOR_DOWNLOAD_ATTACHMENT");
            intentFilter.addAction("com.sydera.BROADCAST_ACTION_FOR_FLAG_UPDATE");
            intentFilter.addAction("Login_Done");
            registerReceiver(getVvmReceiver(), intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            SecureLog.error(TAG, "onResume(1) - Exception: " + e.getMessage());
        }

        try {
            final IntentFilter smsIntentFilter = new IntentFilter();
            // Each filter below has its own try, so one failed registration only costs that
            // receiver and is logged under its own label.
            smsIntentFilter.addAction("android.intent.action.DATA_SMS_RECEIVED");
            registerReceiver(getSmsReceiver(), smsIntentFilter);
        } catch (Exception e) {
            SecureLog.error(TAG, "onResume(2) - Exception: " + e.getMessage());
        }

        try {
            final IntentFilter exchangeQueueIntentFilter = new IntentFilter();
            // The exchange queue receiver reacts to connectivity changes, but only while this
            // activity is between resume and stop.
            exchangeQueueIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(getExchangeQueueReceiver(), exchangeQueueIntentFilter);
        } catch (Exception e) {
            SecureLog.error(TAG, "onResume(3) - Exception: " + e.getMessage());
        }

        try {
            final IntentFilter smsBroadcastIntentFilter = new IntentFilter();
            smsBroadcastIntentFilter.addAction("android.provider.Telephony.SMS_DELIVER");
            registerReceiver(getSmsBroadcastReceiver(), smsBroadcastIntentFilter);
        } catch (Exception e) {
            SecureLog.error(TAG, "onResume(4) - Exception: " + e.getMessage());
        }

        try {
            final IntentFilter mmsintentFilter = new IntentFilter();
            mmsintentFilter.addAction("android.provider.Telephony.WAP_PUSH_DELIVER");
            registerReceiver(getMmsBroadcastReceiver(), mmsintentFilter);
        } catch (Exception e) {
            SecureLog.error(TAG, "onResume(5) - Exception: " + e.getMessage());
        }

        try {
            final IntentFilter splitIntentFilter = new IntentFilter();
            splitIntentFilter.addAction("SPLIT_BILLING_RECEIVER");
            registerReceiver(getSplitBillingAlarmReceiver(), splitIntentFilter);
        } catch (Exception e) {
            SecureLog.error(TAG, "onResume(6) - Exception: " + e.getMessage());
        }

        try {
            final IntentFilter bootIntentFilter = new IntentFilter();
            // Covers normal and quick-boot shutdown and power-on, but only while this activity is
            // in the foreground.
            bootIntentFilter.addAction(Intent.ACTION_SHUTDOWN);
            bootIntentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
            bootIntentFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
            bootIntentFilter.addAction("android.intent.action.QUICKBOOT_POWERON");
            registerReceiver(getBootReceiver(), bootIntentFilter);
        } catch (Exception e) {
            SecureLog.error(TAG, "onResume(9) - Exception: " + e.getMessage());
        }

        try {
            final IntentFilter headphoneControlIntentFilter = new IntentFilter();
            // Reacts to wired headset plugging, Bluetooth link connect, disconnect-request and
            // disconnect, and Bluetooth adapter state changes.
            headphoneControlIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            headphoneControlIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            headphoneControlIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            headphoneControlIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            headphoneControlIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(getHeadphoneControlReceiver(), headphoneControlIntentFilter);
        } catch (Exception e) {
            SecureLog.error(TAG, "onResume(10) - Exception: " + e.getMessage());
        }
    }

    /**
     * Only request code 1130 is handled. If any requested permission was denied, PermissionsUtil
     * takes over, unless this is one of the excluded activities.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1130) {

            if(!PermissionsUtil.allGranted(grantResults)){
                // Matched against the runtime subclass's simple name, so renaming one of these
                // activities changes the behavior; the same list is repeated in onStart and both
                // must stay in step.
                List<String> exceptionList = Arrays.asList("DialerActivity", "HomeActivity", "OnboardingActivity");
                if(!exceptionList.contains(this.getClass().getSimpleName())){
                    PermissionsUtil.onRequestPermissionsResult(this, requestCode,permissions,grantResults);
                }
            }

        }
    }

    /**
     * Runs on every start, so a group that is still denied is requested again each time the
     * activity comes back into view.
     */
    @Override
    protected void onStart() {
        super.onStart();

        List<String> exceptionList = Arrays.asList("DialerActivity", "HomeActivity", "OnboardingActivity");
        if(!exceptionList.contains(this.getClass().getSimpleName())){
            boolean contacts = false, location = false, phoneState = false;
            boolean recordAudioNeed= false;
            // Permission state is checked against the application context, not this activity.
            final Context context = MyIDsApplication.getContext();

            List<String> permissionList = new ArrayList<>();

            // Location is needed only when GDPR is allowed and no password screen lock is set.
            if(MyIDsApplication.getMainConfig().getSettings().getAllowGdpr() && !MyIDsApplication.getMainConfig().getSettings().isPasswordScreenLock()){
                // One permission stands for each group: only it is checked, but the whole group
                // array from the matching permissions class is added below.
                if(androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED){
                    location = true;
                }
            }
            // Record audio is needed only when the current identity's call mechanism is non-zero
            // and no password screen lock is set.
            if(MyIDsApplication.getCurrentIdentity().getCallMechanismIn() != 0 && !MyIDsApplication.getMainConfig().getSettings().isPasswordScreenLock()) {
                if(androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED){
                    recordAudioNeed = true;
                }
            }
            // Contacts is checked regardless of settings or the screen lock.
            if(androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED){
                contacts = true;
            }
            if (!MyIDsApplication.getMainConfig().getSettings().isPasswordScreenLock()) {
                if(androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
                    phoneState = true;
            }
            // Example: GDPR off, call mechanism 0, contacts denied, phone state granted and no
            // screen lock: the list holds only ContactsPermissions.permissions, and one request is
            // made.
            if(location)
                permissionList.addAll(Arrays.asList(LocationPermissions.permissions));
            if(recordAudioNeed)
                permissionList.addAll(Arrays.asList(RecordAudioPermissions.permissions));
            if(contacts)
                permissionList.addAll(Arrays.asList(ContactsPermissions.permissions));
            if(phoneState)
                permissionList.addAll(Arrays.asList(PhoneStatePermissions.permissions));
            // When nothing is denied, no request is made and no dialog appears.
            if(!permissionList.isEmpty())
                StartupPermissions.requestPermissionsWithCode(this, permissionList.toArray(new String[0]));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after super.onStop and before the flag is cleared, so the next onMAMResume
        // registers a full set again.
        unregisterAllReceivers();
        receiversRegistered = false;
    }
}
