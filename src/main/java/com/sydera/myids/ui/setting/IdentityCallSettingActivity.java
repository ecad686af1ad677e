/*
 * Runs the per-identity calling settings screen: caller ID, outbound and inbound call routing, and
 * wifi-only. handleAction deals with the caller-ID item itself and hands every other item to
 * SettingActivity. EventBus subscribers take the ErrorInfo, SyncPolicy and CallInfo2 results and
 * write them into the cached Identity, its stored row and the on-screen controls. Each resume
 * re-reads the identity, checks location and E911 state, then re-syncs the checkbox groups from
 * the identity's stored call mechanisms. Public static pending flags, which this class only reads
 * and clears, tell onMAMActivityResult which change to apply or roll back when request code 4
 * returns.
 */
package com.sydera.myids.ui.setting;

import android.content.pm.PackageManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.AdkServices;
import com.sydera.myids.service.actions.SetAllowAniTask;
import com.sydera.myids.service.actions.SetDataChannelTask;
import com.sydera.myids.ui.setting.control.item.CheckBoxSettingItem;
import com.sydera.myids.ui.setting.control.item.GrayHeadingSetting;
import com.sydera.myids.ui.setting.control.item.SettingBase;
import com.sydera.myids.ui.setting.control.item.SettingCheckbox;
import com.sydera.myids.ui.setting.control.item.SwitchSetting;
import com.sydera.myids.util.Constants;
import com.sydera.myids_vvm.sms.Utils;

import app.contacts.events.CallInfo2;
import app.contacts.events.ErrorInfo;
import app.contacts.events.SyncPolicy;
import app.contact.Identity;
import app.log.SecureLog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Most methods here read the identity field that onMAMResume fills in, so they depend on resume
 * having found an identity first.
 */
public class IdentityCallSettingActivity extends SettingActivity {

    private static final String TAG = "IdentityCallSetting";

    /**
     * Assigned only in onMAMResume from getIdentity(); handleAction and getAllowAniResult fetch
     * their own local copy instead of using this field.
     */
    private Identity identity;
    /**
     * These flags are static, so every instance in the process shares them. onMAMActivityResult
     * checks them in the order outbound, wifi-only, inbound, outbound-minutes, and clears all four
     * after an OK or canceled result.
     */
    public  static boolean outboundSettingPending;
    public  static boolean wifiOnlyPending;
    public  static boolean inboundSettingPending;
    public  static boolean outboundMinutesPending;
    /**
     * hotspotWifiFailure and wifiOnlyClicked steer the failure branches of getCallMechanismSetIn,
     * which resets both to false at the end of every call.
     */
    public  static boolean hotspotWifiFailure;
    public  static boolean wifiOnlyClicked;
    /**
     * Holds the outbound call mechanism captured by savePreviousCallState.
     */
    private static long    previousCallState;
    /**
     * Starts true and turns false once an ErrorInfo with code -404 arrives. From then on this
     * instance refuses caller-ID changes.
     */
    private boolean callerIdAvailable = true;

    /**
     * Non-null while showLocationDialog's alert is being tracked. checkLocationState shows a new
     * dialog only while this is null, which keeps it to one dialog at a time.
     */
    private AlertDialog locationDialog = null;

    /**
     * Only IdentityShowCallerId is handled here, and returning true marks it as consumed. Every
     * other item goes to SettingActivity.handleAction.
     */
    @Override
    public boolean handleAction(SettingItem item, String value) {
        switch (item) {
            case IdentityShowCallerId:
                if (callerIdAvailable) {
                    Identity identity = getIdentity();
                    if (identity != null) {
                        // The value string is parsed as a boolean, so anything other than "true"
                        // (case-insensitive) requests false. The result is not known here, and the
                        // toast only says an update is under way.
                        SetAllowAniTask.enqueueSetAllowAni(
                                Boolean.parseBoolean(value),
                                identity.getNumber(),
                                identity.getSipPassword());
                        showToast(R.string.setting_caller_id_updating, Toast.LENGTH_SHORT);
                    }
                } else {
                    // When caller ID is unavailable, the control state is saved and synced as
                    // true, so the switch returns to on no matter what the user chose.
                    showToast(R.string.feature_unavailable, Toast.LENGTH_LONG);
                    saveControlStateAndSync(item, true);
                }
                return true;

            default:
                break;
        }
        return super.handleAction(item, value);
    }

    /**
     * Uses EventBus's default thread mode, so it only touches persisted settings and no UI. Code
     * -404 marks caller ID unavailable and forces the stored setting to "true". Code 0 takes
     * result.retryable as the current caller-ID state. Any other code is ignored.
     */
    @Subscribe
    public void getAllowAniResult(ErrorInfo result) {
        Identity identity = getIdentity();
        switch (result.code) {
            case -404:
                this.callerIdAvailable = false;
                if (identity != null) {
                    SettingPersist.putIdentitySetting
                            (SettingItem.IdentityShowCallerId,identity, String.valueOf(true));
                }
                break;


            case 0:
                if (identity != null) {
                    boolean aniEnabled = result.retryable;
                    // The setting is written only when it differs from what is stored. Example:
                    // stored "false" and retryable true gives false != true, so "true" is stored.
                    if (aniEnabled != Boolean.parseBoolean(
                        SettingPersist.getIdentitySetting(SettingItem.IdentityShowCallerId,identity)))
                    {
                        SettingPersist.putIdentitySetting(SettingItem.IdentityShowCallerId,identity,
                                                String.valueOf(aniEnabled));
                    }
                }
                break;

            default:
                break;

        }
    }

    /**
     * Runs on the main thread because it shows toasts and changes switches. It branches first on
     * whether the identity is wifi-only, then on the policy. enabled plus deleteRemote with
     * account "0" counts as success, and any other account counts as failure; otherwise a wifiOnly
     * policy alone counts as failure. A null policy changes nothing except resetting the two
     * static flags at the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getCallMechanismSetIn(SyncPolicy policyResult) {
        SwitchSetting WifiOnlySwitch;
        SettingItem settingItem;
        Log.i(TAG, "Current controll ID: " + hotspotWifiFailure);
        Log.i(TAG, "Wifi only clicked status: " + wifiOnlyClicked);

        // Wifi-only identity: the reply is treated as the outcome of turning wifi-only on.
        if(identity.getWifiOnly()) {
            if (policyResult != null && policyResult.enabled && policyResult.deleteRemote) {
                if (TextUtils.equals(policyResult.account, "0")) {
                    SecureLog.info(TAG, "Wifi only responce is 0");
                    // On success, outbound and inbound mechanisms are both set from routing value
                    // 0, wifi-only is persisted as true, and the WifiOnly action is replayed with
                    // "true".
                    identity.setCallMechanismOut
                            (SettingPersist.getOutboundRouting().toMechanism(Integer.valueOf("0")));

                    identity.setCallMechanismIn
                            (SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("0")));
                    identity.setWifiOnly(true);
                    identity.updateById(identity.getRowId());

                    showToast(R.string.setting_wifi_only_success,Toast.LENGTH_SHORT);
                    settingItem = SettingItem.WifiOnly;
                    handleAction(settingItem,"true");

                } else {
                    // On failure, wifi-only is cleared in the stored row and the switch is
                    // unchecked if it is on screen. handleAction then passes "false" on to the
                    // superclass.
                    showToast(R.string.setting_wifi_only_failed,Toast.LENGTH_LONG);
                    identity.setWifiOnly(false);
                    identity.updateById(identity.getRowId());
                    settingItem = SettingItem.WifiOnly;
                    WifiOnlySwitch = (SwitchSetting) findControlById(settingItem);
                    if (WifiOnlySwitch != null) {
                        SecureLog.info(TAG, "Wifi only switch is not null , so setting WifiOnlySwitch.setChecked(false)");
                        WifiOnlySwitch.setChecked(false);
                    }
                    handleAction(settingItem,"false");
                }

            } else if (policyResult != null && policyResult.wifiOnly) {
                // Wifi only setting not working
                showToast(R.string.setting_wifi_only_failed,Toast.LENGTH_LONG);
                identity.setWifiOnly(false);
                identity.updateById(identity.getRowId());
                settingItem = SettingItem.WifiOnly;
                WifiOnlySwitch = (SwitchSetting) findControlById(settingItem);
                if (WifiOnlySwitch != null) {
                    SecureLog.info(TAG, "Wifi only switch is not null , so setting WifiOnlySwitch.setChecked(false)");
                    WifiOnlySwitch.setChecked(false);
                }
                handleAction(settingItem, "false");
            }
        } else {
            // Identity not wifi-only: an enabled/deleteRemote reply is treated as the result of
            // the inbound-calls setting.
            if (policyResult != null && policyResult.enabled && policyResult.deleteRemote) {
                if (TextUtils.equals(policyResult.account, "0")) {
                    SecureLog.info(TAG, "Inbound calls as setted successfully");
                    // The success toast is skipped when inbound calls are disabled in the main
                    // config settings.
                    if (!MyIDsApplication.getMainConfig().getSettings().isInboundCallsDisabled()) {
                        showToast(R.string.setting_inbound_calls_success, Toast.LENGTH_SHORT);
                   }
                } else {
                    // With hotspotWifiFailure set, wifiOnlyClicked as it stood before this call
                    // decides the outcome. If false, the flag is set and wifi-only is applied with
                    // both mechanisms from value 0. If true, wifi-only is cleared instead.
                    if(hotspotWifiFailure) {
                        SecureLog.info(TAG, "Wifi only settings got failed with , in case of hotspot wifi(turn off, still wifi symbol is there)");
                        showToast(R.string.setting_wifi_only_failed,Toast.LENGTH_LONG);

                        if(!wifiOnlyClicked) {
                            wifiOnlyClicked = true;
                            identity.setCallMechanismOut
                                    (SettingPersist.getOutboundRouting().toMechanism(Integer.valueOf("0")));

                            identity.setCallMechanismIn
                                    (SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("0")));
                            identity.setWifiOnly(true);
                            identity.updateById(identity.getRowId());
                            handleAction(SettingItem.WifiOnly, "true");
                        } else {
                            identity.setWifiOnly(false);
                            identity.updateById(identity.getRowId());
                            settingItem = SettingItem.WifiOnly;
                            WifiOnlySwitch = (SwitchSetting) findControlById(settingItem);
                            if (WifiOnlySwitch != null) {
                                SecureLog.info(TAG, "Wifi only switch is not null , so setting WifiOnlySwitch.setChecked(false)");
                                WifiOnlySwitch.setChecked(false);
                            }
                            handleAction(settingItem,"false");
                        }

                    } else {
                        SecureLog.info(TAG, "Inbound calls as not setted...");
                        // If inbound calls get failed
                        syncInboundCallSettings();
                        if (!MyIDsApplication.getMainConfig().getSettings().isInboundCallsDisabled()) {
                            showToast(R.string.setting_inbound_calls_failed, Toast.LENGTH_LONG);
                        }
                    }
                }

                // With inbound calls enabled and E911 supported, a GPS provider that is off moves
                // only the outbound mechanism to routing value 1. The row is saved whether or not
                // GPS is on.
                if (!MyIDsApplication.getMainConfig().getSettings().isInboundCallsDisabled() &&
                        MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {
                    boolean networkStatus = false;
                    final LocationManager manager = (LocationManager) getSystemService
                            (Context.LOCATION_SERVICE);

                    try {
                        // If isProviderEnabled throws, networkStatus stays false and GPS is
                        // treated as off.
                        networkStatus = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                        // ignore
                    }

                    if (!networkStatus) {
                        SecureLog.info(TAG, "GPS Location is not enabled ,set back to minutes for both IB, OB calls");
                        identity.setCallMechanismOut
                                (SettingPersist.getOutboundRouting().toMechanism(Integer.valueOf("1")));
                    }
                    identity.updateById(identity.getRowId());
                }
                // This runs after every sub-branch of the enabled/deleteRemote case, so the last
                // value this block passes to handleAction for WifiOnly is "false".
                settingItem = SettingItem.WifiOnly;
                WifiOnlySwitch = (SwitchSetting) findControlById(settingItem);
                if (WifiOnlySwitch != null) {
                    SecureLog.info(TAG, "Wifi only switch is not null , so will do some action here");
                    WifiOnlySwitch.setChecked(false);
                }
                handleAction(settingItem,"false");

            } else if (policyResult != null && (policyResult.wifiOnly)) {
                    // Wifi only setting not working
                    if (hotspotWifiFailure) {
                        // Same hotspot handling as above, for a wifiOnly policy on a non-wifi-only
                        // identity. This path has no inbound re-sync and no inbound success toast.
                        SecureLog.info(TAG, "Wifi only settings got failed with , in case of hotspot wifi(turn off, still wifi symbol is there)");
                        showToast(R.string.setting_wifi_only_failed, Toast.LENGTH_LONG);

                        if (!wifiOnlyClicked) {
                            wifiOnlyClicked = true;
                            identity.setCallMechanismOut
                                    (SettingPersist.getOutboundRouting().toMechanism(Integer.valueOf("0")));

                            identity.setCallMechanismIn
                                    (SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("0")));
                            identity.setWifiOnly(true);
                            identity.updateById(identity.getRowId());
                            handleAction(SettingItem.WifiOnly, "true");
                        } else {
                            identity.setWifiOnly(false);
                            identity.updateById(identity.getRowId());
                            settingItem = SettingItem.WifiOnly;
                            WifiOnlySwitch = (SwitchSetting) findControlById(settingItem);
                            if (WifiOnlySwitch != null) {
                                SecureLog.info(TAG, "Wifi only switch is not null , so setting WifiOnlySwitch.setChecked(false)");
                                WifiOnlySwitch.setChecked(false);
                            }
                            handleAction(settingItem,"false");
                        }

                    } else {
                        SecureLog.info(TAG, "Inbound calls as not setted...");
                        if (!MyIDsApplication.getMainConfig().getSettings().isInboundCallsDisabled()) {
                            showToast(R.string.setting_inbound_calls_failed, Toast.LENGTH_LONG);
                        }
                    }

                // Unlike the block above, GPS off here moves both outbound and inbound mechanisms
                // to routing value 1.
                if (!MyIDsApplication.getMainConfig().getSettings().isInboundCallsDisabled() &&
                        MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {
                    boolean networkStatus = false;
                    final LocationManager manager = (LocationManager)this.getSystemService
                            (Context.LOCATION_SERVICE);

                    try {
                        networkStatus = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                        // ignore
                    }

                    if (!networkStatus) {
                        SecureLog.info(TAG, "GPS Location is not enabled ,set back to minutes for both IB, OB calls");
                        identity.setCallMechanismOut(SettingPersist.getOutboundRouting().toMechanism(Integer.valueOf("1")));
                        identity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("1")));
                    }
                    identity.updateById(identity.getRowId());
                }
                settingItem = SettingItem.WifiOnly;
                WifiOnlySwitch = (SwitchSetting) findControlById(settingItem);
                if (WifiOnlySwitch != null) {
                    SecureLog.info(TAG, "Wifi only switch is not null , so will do some action here");
                    WifiOnlySwitch.setChecked(false);
                }
                handleAction(settingItem,"false");
            }
        }

        // Both flags are cleared on every exit, so a hotspot failure counts only for the next
        // policy result.
        hotspotWifiFailure = false;
        wifiOnlyClicked    = false;
    }

    /**
     * Acts only when E911 is supported, and runs on every resume and every window-focus change. It
     * first dismisses a tracked dialog once GPS is on. With GPS off, the device needing attention
     * means E911 status 1 and any of: outbound mechanism non-zero, inbound mechanism non-zero,
     * dialer minutes off, or wifi-only on. If the device has a location feature and an E911
     * address is configured, it only warns. Otherwise it forces minutes routing.
     */
    public void checkLocationState() {

        if (MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {
            SecureLog.info(TAG, "Client is supporting E911");
            boolean networkStatus = false;

            final LocationManager manager = (LocationManager) getSystemService
                    (Context.LOCATION_SERVICE);

            try {
                networkStatus = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                // ignore
            }

            // The field is nulled only when the dialog is still showing. A dialog already closed
            // with OK keeps the field set until the next resume.
            if (networkStatus && (locationDialog != null && locationDialog.isShowing())) {
                SecureLog.info(TAG, "Dismiss the Alert dialog");
                locationDialog.dismiss();
                locationDialog = null;
            }

            // Warning path: needs GPS off, the system location feature, and a non-empty E911
            // address from the initial config.
            if (!networkStatus && MyIDsApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION) &&
                    MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support() && !TextUtils.isEmpty(MyIDsApplication.getMainConfig().getInitialConfig().getE911Address())) {

                if (!networkStatus && identity.getE911Status() == 1 && (identity.getCallMechanismOut() != 0 || identity.getCallMechanismIn() != 0 ||
                        !identity.getDialerMinutesOn() || identity.getWifiOnly())) {
                    SecureLog.debug(TAG, "You don't have location access enabled,Don't do any thing here");
                    // Shown only when no dialog is tracked, so repeated focus changes do not stack
                    // dialogs.
                    if(locationDialog == null) {
                        showLocationDialog(getResources().getString(R.string.location_permission_check_orbic));
                    }
                }

            } else if (!networkStatus && identity.getE911Status() == 1 && (identity.getCallMechanismOut() != 0 || identity.getCallMechanismIn() != 0 ||
                    !identity.getDialerMinutesOn() || identity.getWifiOnly())) {

                // Reached when GPS is off but the device lacks the location feature or no E911
                // address is set.
                SecureLog.debug(TAG, "You don't have location access enabled, therefore the outbound and inbound is set to minutes");

                SettingItem settingToDo = SettingItem.InboundMinutes;
                // InboundMinutes is a SettingCheckbox and OutboundMinutes a CheckBoxSettingItem.
                // Both must be on screen, or nothing changes and no dialog appears.
                SettingCheckbox switch1 = (SettingCheckbox) findControlById(settingToDo);

                SettingItem settingToDo2 = SettingItem.OutboundMinutes;
                CheckBoxSettingItem switch2 = (CheckBoxSettingItem) findControlById(settingToDo2);

                if (switch1 != null && switch2 != null) {
                    // A wifi-only identity first loses wifi-only. Inbound and outbound minutes are
                    // then each persisted as "true", applied through handleAction, and ticked.
                    if (identity.getWifiOnly()) {
                        SecureLog.info(TAG, "You have enabled Wifi only , so set the values according to Wifi only");
                        identity.setWifiOnly(false);
                        identity.updateById(identity.getRowId());
                        // Inbound calls get in Minutes
                        SettingPersist.putIdentitySetting(settingToDo,identity, "true");
                        handleAction(settingToDo, String.valueOf(true));
                        switch1.setChecked(true);

                        // Outbound calls get in Minutes
                        SettingPersist.putIdentitySetting(settingToDo2,identity, "true");
                        handleAction(settingToDo2, String.valueOf(true));
                        switch2.setChecked(true);
                    }

                    if(locationDialog == null) {
                        showLocationDialog(getResources().getString(R.string.e911_lbs_off_set_minutes));
                    }

                    // Checked whether or not the wifi-only block ran. If the outbound mechanism is
                    // still non-zero, outbound minutes are persisted, applied and ticked again.
                    if (identity.getCallMechanismOut() != 0) {

                        SecureLog.info(TAG, "Outbound callsettings not TDM, sot please make sure change the settings the TDM");
                        SettingPersist.putIdentitySetting(settingToDo2,identity, "true");
                        handleAction(settingToDo2, String.valueOf(true));

                        switch2.setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * Copies the identity's outbound mechanism into the static previousCallState. onMAMResume
     * calls it on the isFromOutboundMobileData path.
     */
    public void savePreviousCallState() {
        // Fetch current call state which is available in the settings
        previousCallState = identity.getCallMechanismOut();
        SecureLog.info(TAG, " previousCallState : "+previousCallState);
    }

    /**
     * Processes pending identities through AdkServices first, then mirrors the outbound mechanism
     * into three mutually exclusive boxes: 0 ticks minutes, 1 ticks mobile data, 2 ticks
     * choose-on-dialer. Any other value leaves all three as they were. setOtherCheckBox(false) is
     * applied to each box before its checked state is set.
     */
    public void loadInAndOutCallSettings(){
        AdkServices.processPendingIdentities();
        SecureLog.infoRedacted(TAG,"loadInAndOutCallSettings()");
        CheckBoxSettingItem     CfDataSwitch = (CheckBoxSettingItem) findControlById(SettingItem.OutboundMobileData);
        CheckBoxSettingItem     CfDialerSwitch = (CheckBoxSettingItem) findControlById(SettingItem.ChooseOnDialer);
        CheckBoxSettingItem     CfMinutesSwitch = (CheckBoxSettingItem) findControlById(SettingItem.OutboundMinutes);

        // All three outbound controls must be found; if one is missing, none is updated.
        if (CfDataSwitch != null && CfMinutesSwitch != null && CfDialerSwitch != null){
            // Check for TDM route.
            if(identity.getCallMechanismOut() == 0) {
                SecureLog.info(TAG,"Identity oubound call status is TDM");
                CfDataSwitch.setOtherCheckBox(false);
                CfDataSwitch.setChecked(false);
                CfDialerSwitch.setOtherCheckBox(false);
                CfDialerSwitch.setChecked(false);
                CfMinutesSwitch.setOtherCheckBox(false);
                CfMinutesSwitch.setChecked(true);

            } else if(identity.getCallMechanismOut() == 1) {
                // Check for SIP route
                SecureLog.info(TAG,"Identity oubound call status is SIP");
                CfMinutesSwitch.setOtherCheckBox(false);
                CfMinutesSwitch.setChecked(false);
                CfDialerSwitch.setOtherCheckBox(false);
                CfDialerSwitch.setChecked(false);
                CfDataSwitch.setOtherCheckBox(false);
                CfDataSwitch.setChecked(true);
            } else if (identity.getCallMechanismOut() == 2) {
                // Check for CHOOSE ON DIALER route
                SecureLog.info(TAG,"Identity oubound call status is BOTH");
                CfMinutesSwitch.setOtherCheckBox(false);
                CfMinutesSwitch.setChecked(false);
                CfDataSwitch.setOtherCheckBox(false);
                CfDataSwitch.setChecked(false);
                CfDialerSwitch.setOtherCheckBox(false);
                CfDialerSwitch.setChecked(true);
            }
        }
    }

    /**
     * Hides both call headings and all six routing controls when the identity is wifi-only, and
     * shows them otherwise. Nothing changes unless all eight controls are found.
     */
    public void updateSwitchVisibility() {

        SecureLog.info(TAG,"setInOutAvailiabilty() - Check before loading Makecalls and Receive calls , whether wifi only status is"+identity.getWifiOnly());

        // Each lookup is cast to a concrete control type, so a control of another type under these
        // ids would throw ClassCastException.
        SettingBase header1 = (GrayHeadingSetting) findControlById(SettingItem.MakeCallsTitle);
        SettingBase header2 = (GrayHeadingSetting) findControlById(SettingItem.ReceiveCallsTitle);

        SettingBase inBoundmindata1 = (SettingCheckbox) findControlById(SettingItem.InboundMobileData);
        SettingBase inBoundminutes  = (SettingCheckbox) findControlById(SettingItem.InboundMinutes);
        SettingBase outBoundmindata  = (CheckBoxSettingItem) findControlById(SettingItem.OutboundMobileData);
        SettingBase outBoundminutes = (CheckBoxSettingItem) findControlById(SettingItem.OutboundMinutes);
        SettingBase outBoundchoosedialer = (CheckBoxSettingItem) findControlById(SettingItem.ChooseOnDialer);

        //for inbound call setings
        SettingBase    inBoundmindata = (SettingCheckbox) findControlById(SettingItem.TryDataOtherwiseMinutes);

        if (inBoundmindata != null && inBoundmindata1 != null && inBoundminutes != null && outBoundmindata != null
            && outBoundchoosedialer != null && outBoundminutes != null && header1 != null && header2 != null){
            SecureLog.info(TAG,"Trydatafirst, inboundmobiledata and inboundMobileMintes is true");
           int visibility = View.VISIBLE;

            if(identity.getWifiOnly()){
                 SecureLog.info(TAG,"Wifi is true");
                 visibility = View.GONE;
            } else {
                 SecureLog.info(TAG,"Wifi is false");
            }

            inBoundmindata.setVisibility(visibility);
            inBoundmindata1.setVisibility(visibility);
            inBoundminutes.setVisibility(visibility);

            outBoundmindata.setVisibility(visibility);
            outBoundchoosedialer.setVisibility(visibility);
            outBoundminutes.setVisibility(visibility);
            header1.setVisibility(visibility);
            header2.setVisibility(visibility);


        }
    }

    /**
     * When E911 status is above 0, the inbound mechanism is first normalised from the allow flags.
     * Minutes-only stores routing value 1, data-only stores routing value 0, and both or neither
     * leave it alone. It then converts the mechanism back with fromMechanism and ticks the
     * matching box.
     */
    public void syncInboundCallSettings(){
        if(identity.getE911Status() > 0) {
                // Check whether call setting is at TDM level , if its in  set it To appropriate Settingss
                if (identity.getInboundCallsAllowMinutes()  && !identity.getInboundCallsAllowData()) {
                    identity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("1")));
                    identity.updateById(identity.getRowId());
                } else if (!identity.getInboundCallsAllowMinutes()  && identity.getInboundCallsAllowData()) {
                    identity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("0")));
                    identity.updateById(identity.getRowId());
                }
        }

        SettingCheckbox InboundTryDataOtherwiseMinutes = (SettingCheckbox) findControlById(SettingItem.TryDataOtherwiseMinutes);
        SettingCheckbox InboundMobileData              = (SettingCheckbox) findControlById(SettingItem.InboundMobileData);
        SettingCheckbox InboundMinutes                 = (SettingCheckbox) findControlById(SettingItem.InboundMinutes);

        // The routing value is compared as a string, so "1" ticks InboundMinutes, "0" ticks
        // InboundMobileData and "2" ticks TryDataOtherwiseMinutes. Any other value leaves all
        // three boxes as they were.
        String InboundStatus = String.valueOf(SettingPersist.getInboundRouting().fromMechanism(identity.getCallMechanismIn()));

        if (InboundTryDataOtherwiseMinutes != null && InboundMobileData != null && InboundMinutes !=null){
            if (InboundStatus.equalsIgnoreCase("1")){
                SecureLog.info(TAG,"Identity calls InboundMinutes status = "+InboundStatus);
                InboundMinutes.setChecked(true);
                InboundMobileData.setOtherCheckBox(false);
                InboundTryDataOtherwiseMinutes.setOtherCheckBox(false);
                InboundMobileData.setChecked(false);
                InboundTryDataOtherwiseMinutes.setChecked(false);
            }else if (InboundStatus.equalsIgnoreCase("0")){
                SecureLog.info(TAG,"Identity calls InboundMobileData status = "+InboundStatus);
                InboundMobileData.setChecked(true);
                InboundMinutes.setOtherCheckBox(false);
                InboundTryDataOtherwiseMinutes.setOtherCheckBox(false);
                InboundMinutes.setChecked(false);
                InboundTryDataOtherwiseMinutes.setChecked(false);
            }else if (InboundStatus.equalsIgnoreCase("2")){
                SecureLog.info(TAG,"Identity calls TryDataOtherwiseMinutes status = "+InboundStatus);
                InboundTryDataOtherwiseMinutes.setChecked(true);
                InboundMinutes.setOtherCheckBox(false);
                InboundMobileData.setOtherCheckBox(false);
                InboundMinutes.setChecked(false);
                InboundMobileData.setChecked(false);

            }
        }

    }

    /**
     * Sets the WifiOnly switch from the identity's stored flag; nothing happens if the switch is
     * not on screen.
     */
    public void refreshWifiOnlySwitch() {
        SwitchSetting WifiOnlySwitch = (SwitchSetting) findControlById(SettingItem.WifiOnly);
        if (WifiOnlySwitch != null) {
            WifiOnlySwitch.setChecked(identity.getWifiOnly());
        }
    }

    /**
     * Handles only request code 4. A result other than OK or canceled returns early, so the
     * pending flags stay set for a later result.
     */
    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 4: // location settings request
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes where made;
                        SecureLog.info(TAG, "User agreed to make required location settings changes.");

                        SettingItem settingToDo;
                        SettingCheckbox InboundTryDataOtherwiseMinutes = (SettingCheckbox) findControlById(SettingItem.TryDataOtherwiseMinutes);
                        SettingCheckbox InboundMobileData = (SettingCheckbox) findControlById(SettingItem.InboundMobileData);
                        SettingCheckbox InboundMinutes = (SettingCheckbox) findControlById(SettingItem.InboundMinutes);
                        // Call states changes are pending
                        if(outboundSettingPending) {

                            // Pending outbound change: the outbound mechanism is set from routing
                            // value 0, saved, and the OutboundMobileData action is replayed with
                            // "true".
                            identity.setCallMechanismOut(SettingPersist.getOutboundRouting().toMechanism(Integer.valueOf("0")));
                            identity.updateById(identity.getRowId());
                            settingToDo = SettingItem.OutboundMobileData;
                            handleAction(settingToDo, String.valueOf(true));

                        }else if(wifiOnlyPending) {

                            // Pending wifi-only: wifi-only is persisted as true and the switch
                            // refreshed. SetDataChannelTask then starts for this row with true,
                            // and the WifiOnly action is replayed.
                            identity.setWifiOnly(Boolean.valueOf("true"));
                            identity.updateById(identity.getRowId());
                            refreshWifiOnlySwitch();
                            SetDataChannelTask.start(identity.getRowId(),true);

                            settingToDo = SettingItem.WifiOnly;
                            handleAction(settingToDo, String.valueOf(true));

                        } else if(inboundSettingPending){

                            settingToDo = SettingItem.InboundMobileData;
                            // Pending inbound change: InboundMobileData is persisted as "true" and
                            // applied through handleAction.
                            SettingPersist.putIdentitySetting(settingToDo,identity, String.valueOf(true));
                            handleAction(settingToDo, String.valueOf(true));

                        }else if(outboundMinutesPending){

                            // A pending outbound-minutes flag applies the TryDataOtherwiseMinutes
                            // item, not OutboundMinutes.
                            settingToDo = SettingItem.TryDataOtherwiseMinutes;
                            SettingPersist.putIdentitySetting(settingToDo,identity, String.valueOf(true));
                            handleAction(settingToDo, String.valueOf(true));
                        }
                        break;

                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        SecureLog.info(TAG, "User chose not to make required location settings changes.");

                        SettingCheckbox InboundTryDataOtherwiseMinutes1 = (SettingCheckbox) findControlById(SettingItem.TryDataOtherwiseMinutes);
                        SettingCheckbox InboundMobileData1 = (SettingCheckbox) findControlById(SettingItem.InboundMobileData);
                        SettingCheckbox InboundMinutes1 = (SettingCheckbox) findControlById(SettingItem.InboundMinutes);
                        // On cancel, nothing is written. The matching controls are redrawn from
                        // the identity's stored state, so the user's unconfirmed tick is undone.
                        if (outboundSettingPending) {
                            // Set back the previous call state
                            loadInAndOutCallSettings();
                        } else if(wifiOnlyPending){
                            refreshWifiOnlySwitch();
                        } else if (inboundSettingPending || outboundMinutesPending) {

                            syncInboundCallSettings();
                        }
                        break;
                    default:
                        return;
                }
                // Reached after OK or cancel only, so each pending change is acted on at most
                // once.
                wifiOnlyPending = false;
                outboundSettingPending  = false;
                inboundSettingPending   = false;
                outboundMinutesPending  = false;
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing unless E911 is supported. The dialog cannot be cancelled with back and has a
     * single OK button that only dismisses it.
     */
    private void showLocationDialog(String msg) {
        if(MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {
            final LocationManager manager = (LocationManager) this.getSystemService
                    (Context.LOCATION_SERVICE);

            boolean networkStatus = false;
            try {
                networkStatus = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                // ignore
            }
            SecureLog.debug(TAG, "You don't have location access enabled, therefore the outbound and inbound is set to minutes");

            // The field is assigned before show(), so callers that check for null will not open a
            // second dialog while this one is tracked.
            locationDialog = new MAMAlertDialogBuilder(context).create();
            locationDialog.setMessage(msg);
            locationDialog.setCancelable(false); // This blocks the 'BACK' button

            locationDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SecureLog.debug(TAG, "pressed ok in dialer activity");
                    dialog.dismiss();
                }
            });

            locationDialog.show();
        }
    }

    /**
     * Order matters here: the dialog reference is cleared, the identity reloaded, and location
     * checked before the switches are synced. Location handling can change the identity's
     * mechanisms and wifi-only flag, and the later sync steps read those values.
     */
    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // Clearing the reference lets checkLocationState show a fresh dialog on this resume, even
        // if an earlier one was closed with OK.
        locationDialog = null;

        identity = getIdentity();
        // Without an identity the rest is skipped, and the identity field is left null.
        if (identity == null) {
            return;
        }
        SecureLog.infoRedacted(TAG, "onResume() identity: " + identity.getName());

        checkLocationState();

        if(identity != null) {
            if (!Utils.isNetworkAvailable()) {
                Toast.makeText(this, R.string.setting_network_not_available, Toast.LENGTH_SHORT).show();
            }
        }

        CheckBoxSettingItem cfSwitch1 = (CheckBoxSettingItem) findControlById(SettingItem.ChooseOnDialer);
        CheckBoxSettingItem cfSwitch2 = (CheckBoxSettingItem) findControlById(SettingItem.OutboundMinutes);
        CheckBoxSettingItem cfSwitch3 = (CheckBoxSettingItem) findControlById(SettingItem.OutboundMobileData);

        SecureLog.info(TAG,"cfSwitch1"+cfSwitch1+"cfSwitch2"+cfSwitch2+"cfSwitch3"+cfSwitch3);

        if (cfSwitch1 != null && cfSwitch2 != null && cfSwitch3 != null){
            SecureLog.info(TAG,"Three switches fallowing id is true");
            // Differentiate the calls between Minutes & Mobile data
            if (SettingActivity.isOutboundMobileDataSet()) {

                if (cfSwitch3.isChecked()) {
                    cfSwitch3.setOtherCheckBox(true);
                    cfSwitch3.setChecked(true);

                    cfSwitch2.setOtherCheckBox(false); // set others as false
                    cfSwitch2.setChecked(false);

                    cfSwitch1.setOtherCheckBox(false); // set others as false
                    cfSwitch1.setChecked(false);
                }
            } else if (isFromOutboundMobileData()) {
                // store the previous call state
                savePreviousCallState();

                // Ony for MOBILE DATA
                if (cfSwitch3.isChecked()) {
                    // With data ticked, a ticked dialer box wins and data is unticked. Otherwise,
                    // a ticked minutes box gets setOtherCheckBox(true) while data is ticked, then
                    // set back and unticked.
                    SecureLog.info(TAG," Dialer : "+cfSwitch1.isChecked()+" Minutes : "+cfSwitch2.isChecked()+" Data : "+cfSwitch3.isChecked());
                    if (cfSwitch1.isChecked()) {
                        cfSwitch1.setOtherCheckBox(true);
                        cfSwitch1.setChecked(true);

                        cfSwitch3.setOtherCheckBox(false); // set others as false
                        cfSwitch3.setChecked(false);


                    } else if (cfSwitch2.isChecked()) {

                        cfSwitch2.setOtherCheckBox(true);

                        cfSwitch3.setChecked(true);

                        cfSwitch3.setOtherCheckBox(false); // set others as false
                        cfSwitch3.setChecked(false);
                    }
                }

                // On this path, a wifi-only identity whose switch is on has the switch turned off
                // and wifi-only cleared in its stored row.
                if(identity.getWifiOnly()) {
                    final SwitchSetting WifiOnlySwitch = (SwitchSetting) findControlById(SettingItem.WifiOnly);
                    if (WifiOnlySwitch.isChecked()) {
                        SecureLog.info(TAG, "Check box is making false");
                        WifiOnlySwitch.setChecked(false);
                        identity.setWifiOnly(false);
                        identity.updateById(identity.getRowId());
                    }
                }
            }
        }

        // Each sync step below reads the identity as it stands after the steps above. Visibility
        // comes first, then the inbound boxes, then the outbound boxes, and finally the wifi-only
        // switch.
        updateSwitchVisibility();
        syncInboundCallSettings();
        // A permission screen for inbound data has closed by now, granted or refused.
        SettingPersist.inboundPermissionPending = false;
        loadInAndOutCallSettings();

        refreshWifiOnlySwitch();
    }

    /**
     * Rechecks location on every focus gain or loss, so returning from system settings or closing
     * the dialog updates the screen.
     */
    @Override
    public void onWindowFocusChanged(boolean isVisible) {
        super.onWindowFocusChanged(isVisible);
        SecureLog.info(TAG, "Window Focus changed: " + isVisible);
        checkLocationState();
    }

    /**
     * Runs on the main thread. A duration of 0 means success: the block flag becomes the inverse
     * of result.connected. -404 is ignored. Every other value shows a failure toast, sets
     * Constants.fallbackEnabled, and flips the stored block flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setAllowAniResult(CallInfo2 result) {
        switch (result.duration) {
            default:
                showToast(R.string.setting_caller_id_failed, Toast.LENGTH_LONG);

                Constants.fallbackEnabled = true;
                // Callerid enable / disable switch

                    if (!identity.getBlockCallerId()) {
                        // The switch is set to the inverse of the new block flag. Example: a block
                        // flag of false becomes true, so the switch is unchecked.
                        identity.setBlockCallerId(true);
                        identity.updateById(identity.getRowId());
                        SwitchSetting blockCallerSwitch = (SwitchSetting) findControlById(SettingItem.IdentityShowCallerId);
                        blockCallerSwitch.setChecked(false);

                    } else {
                        identity.setBlockCallerId(false);
                        identity.updateById(identity.getRowId());
                        SwitchSetting blockCallerSwitch = (SwitchSetting) findControlById(SettingItem.IdentityShowCallerId);
                        blockCallerSwitch.setChecked(true);
                    }
                    break;

            case 0:
                identity.setBlockCallerId(!result.connected);
                identity.updateById(identity.getRowId());
                showToast(R.string.setting_caller_id_success, Toast.LENGTH_SHORT);
                break;

            case -404:
                break;
        }
    }
}
