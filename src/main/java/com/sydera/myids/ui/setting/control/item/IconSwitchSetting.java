/*
 * Builds a settings row with an icon, a label and a switch whose changes are saved and passed to
 * the activity, with rules that depend on the setting item. onSettingLoad sets the stored state
 * and then attaches the change listener, so only later toggles act. Wi-Fi only toggles go through
 * network, E911 and GPS checks that can reject a change by flipping the switch back, and then
 * schedule a network rebinding one second later. App protection, zombie Wi-Fi and caller ID each
 * have their own rules. The listener also writes static flags on IdentityCallSettingActivity.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.network.NetworkBindHelper;
import com.sydera.myids.ui.setting.IdentityCallSettingActivity;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.ui.util.PermissionManager;
import com.sydera.myids.util.Constants;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.NetworkBinder;
import com.sydera.myids_vvm.sms.Utils;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.log.SecureLog;
import app.voicemail.NetworkState;

public class IconSwitchSetting extends SettingBase {

    private static final String TAG = "SettingIconSwitch";
    protected SwitchCompat switchView;
    private int iconRes = 0;
    private TextView labelView;
    private TextView subLabelView;
    private ImageView iconView;
    private final int labelRes;
    private final int subLabelRes;
    /**
     * Set only in the Wi-Fi only path, and read in the GPS-off branch after it has been assigned
     * there.
     */
    private NetworkState connectivity;

    /**
     * There is no sublabel resource here, so the sublabel stays as the layout defines it until
     * setSubLabelText is called.
     */
    public IconSwitchSetting(int iconRes, Context context, SettingItem controlId, int label) {
        super(context, controlId, R.layout.setting_icon_switch);
        this.labelRes = label;
        this.subLabelRes = 0;
        this.iconRes = iconRes;
        inflateLayout(context);
    }

    /**
     * Posts to a Handler on the calling thread's looper and runs after 1000 ms. True forces
     * cellular if the Wi-Fi is a zombie network; false binds to Wi-Fi.
     */
    private void delayedApply(final boolean isChecked) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isChecked) {

                    NetworkBindHelper.getInstance().forceToCellularIfZombieWifi(TAG);
                } else {

                    NetworkBinder.bindToWifi(getContext());
                }
            }
        }, 1000);
    }

    @Override
    protected boolean useMessageHandler() {
        return true;
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);
        switchView = (SwitchCompat) findViewById(R.id.setting_item_switch);

        labelView = (TextView) findViewById(R.id.setting_item_label);
        if (labelView != null) {
            // labelRes must name an existing string, because getString throws for an unknown id
            // such as 0.
            String label = getResources().getString(labelRes);
            if (labelView != null) {
                labelView.setText(label);
            }
        }

        subLabelView = (TextView) findViewById(R.id.setting_item_sublabel);
        if (subLabelView != null && 0 != subLabelRes) {
            String subLabel = getResources().getString(subLabelRes);
            if (subLabelView != null) {
                subLabelView.setText(subLabel);
                subLabelView.setVisibility(View.VISIBLE);
            }
        }

        iconView = (ImageView) findViewById(R.id.setting_icon);
        // An icon of 0 keeps the layout's default; any other id is drawn and made visible.
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        }

    }


    @Override
    protected void onSettingLoad(final String value) {
        SecureLog.debug(TAG, "onSettingLoad() - " + this.toString() + "  val: " + value);
        super.onSettingLoad(value);


        // An empty or null stored value means off. Otherwise parseBoolean returns true only for
        // "true" in any letter case, so "1" or "yes" load as off.
        boolean onOff = (TextUtils.isEmpty(value)) ? false : Boolean.parseBoolean(value);
        // The state is set before the listener exists, so loading does not save anything or
        // trigger actions.
        switchView.setChecked(onOff);

        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                SecureLog.debug(TAG, "onCheckedChanged() - " + switchView.getText() + "  isChecked: " + String.valueOf(isChecked));
                // Created before the try so the finally block can close it on every path,
                // including paths that never load it.
                Identity identity = new Identity();

                try {
                    SecureLog.info(TAG, "ControllId is " + getControlId());
                    // For Wi-Fi only, the static flags record the click and the new state before
                    // any check runs.
                    if (getControlId() == SettingItem.WifiOnly) {
                        IdentityCallSettingActivity.hotspotWifiFailure = true;
                        IdentityCallSettingActivity.wifiOnlyClicked = isChecked;
                        // Always true for WifiOnly, because isReadOnly includes it.
                        if (isReadOnly()) {
                            connectivity = NetworkState.getInstance();
                            // With no network, the change is undone and nothing is saved or
                            // rebound.
                            if (!(connectivity.isNetworkAvailable())) {
                                Toast.makeText(activity, R.string.setting_network_not_available,
                                        Toast.LENGTH_LONG).show();
                                buttonView.setChecked(!isChecked);
                                return;
                            }
                            long idenitiyId = activity.getIdentityId();
                            // An activity identity id of -1 means none was chosen, so the active
                            // identity is loaded.
                            identity.loadById((idenitiyId == -1) ? MyIDsApplication.getActiveIdentityId() : idenitiyId);
                            int e911Status = identity.getE911Status();
                            if (MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {
                                SecureLog.info(TAG, "Current identity E911 feature is Enabled");
                                // E911 status 0 accepts the change, 2 rejects it with a toast, and
                                // any other status depends on the GPS check below.
                                if (e911Status == 0) {
                                    SecureLog.info(TAG, "Cuttent identity E911 feature is not Initiated");
                                    saveValue(String.valueOf(isChecked));
                                    activity.handleAction(getControlId(), String.valueOf(isChecked));

                                } else if (e911Status == 2) {
                                    SecureLog.info(TAG, "E911 status is in Declined mode");
                                    buttonView.setChecked(!isChecked);
                                    Toast.makeText(activity, R.string.e911_service,
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                } else {
                                    SecureLog.info(TAG, "Cuttent identity E911 feature is Initiated");

                                    SecureLog.info(TAG, "E911 is activated");
                                    boolean isGPSenabled = false;
                                    LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                                    try {
                                        // Any exception from the provider check leaves GPS treated
                                        // as off.
                                        isGPSenabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                    } catch (Exception e) {
                                    }
                                    if (isGPSenabled) {
                                        saveValue(String.valueOf(isChecked));
                                        activity.handleAction(getControlId(), String.valueOf(isChecked));
                                    } else {
                                        // Turning off without GPS first sets the identity's
                                        // outbound call mechanism from the outbound routing for
                                        // "1", writes it to the identity's row, and then saves.
                                        if (!isChecked) {
                                            identity.setCallMechanismOut(SettingPersist.getOutboundRouting().toMechanism(Integer.valueOf("1")));
                                            identity.updateById(identity.getRowId());
                                            saveValue(String.valueOf(isChecked));
                                            activity.handleAction(getControlId(), String.valueOf(isChecked));
                                        } else {
                                            SecureLog.info(TAG, "Enable GPS Location");
                                            // Turning on without GPS is always rejected. If mobile
                                            // data is connected nothing more happens; otherwise
                                            // the pending flags are set and the location settings
                                            // check starts.
                                            buttonView.setChecked(!isChecked);
                                            if (connectivity.isMobileConnected()) {
                                                SecureLog.info(TAG, "Mobile data is connected, dont Enable GPS lOcation");
                                            } else {
                                                /**
                                                 * Ask for location; only the Wi-Fi only change is marked pending
                                                 */
                                                IdentityCallSettingActivity.wifiOnlyPending = true;
                                                IdentityCallSettingActivity.outboundSettingPending = false;
                                                IdentityCallSettingActivity.inboundSettingPending = false;
                                                IdentityCallSettingActivity.outboundMinutesPending = false;
                                                PermissionManager.initInstance(activity).checkLocationSettings(activity, activity);
                                            }
                                            return;
                                        }
                                    }

                                }

                            } else {
                                // Without E911 support, the change is saved directly.
                                SecureLog.info(TAG, "Cuttent identity E911 feature is not supporing");
                                saveValue(String.valueOf(isChecked));
                                activity.handleAction(getControlId(), String.valueOf(isChecked));
                            }


                            // Runs whatever the E911 branch decided, unless the switch was reverted.
                            if (!isChecked)
                                DeviceUtil.notifyNetworkSettingChanged(activity);
                        }

                        // Reached only when no branch returned, and it gets the negated state.
                        // Switching on passes false and binds to Wi-Fi after a second; switching
                        // off passes true and forces cellular if the Wi-Fi is a zombie.
                        delayedApply(!isChecked);

                    } else {
                        // Here isReadOnly is true only for IdentityShowCallerId, so only that item
                        // needs a network; other items save even when offline.
                        if (isReadOnly() && !Utils.isNetworkAvailable()) {

                            Toast.makeText(activity, R.string.setting_network_not_available,
                                    Toast.LENGTH_LONG).show();
                            buttonView.setChecked(!isChecked);
                        } else {

                            GlobalSettings globalSetting = MyIDsApplication.getMainConfig().getGlobalSettings();
                            if (getControlId() == SettingItem.AppProtection) {

                                // When a password lock is already set, switching on saves nothing,
                                // while switching off saves and notifies the activity.
                                if (globalSetting.isPasswordScreenLock()) {

                                    if (isChecked) {
                                        SecureLog.info(TAG, "Password is already set don't set again");
                                    } else {
                                        saveValue(String.valueOf(isChecked));
                                        activity.handleAction(getControlId(), String.valueOf(isChecked));
                                    }

                                } else {

                                    saveValue(String.valueOf(isChecked));
                                    activity.handleAction(getControlId(), String.valueOf(isChecked));

                                }

                            } else if (getControlId() == SettingItem.ZombiWifi) {

                                // Zombie Wi-Fi is stored directly in the global settings, skipping
                                // saveValue and handleAction.
                                globalSetting.saveAllowZombie(isChecked);
                            } else if (getControlId() == SettingItem.IdentityShowCallerId) {
                                // A set fallback flag uses up this one change: the flag is cleared
                                // and nothing is saved. setChecked with the unchanged state does
                                // not fire the listener again.
                                if (Constants.fallbackEnabled) {
                                    Constants.fallbackEnabled = false;
                                    switchView.setChecked(isChecked);
                                    return;
                                }
                                saveValue(String.valueOf(isChecked));
                                activity.handleAction(getControlId(), String.valueOf(isChecked));
                            } else {
                                saveValue(String.valueOf(isChecked));
                                activity.handleAction(getControlId(), String.valueOf(isChecked));
                            }

                        }
                    }
                } catch (Exception e) {
                    return;
                } finally {
                    // identity is never null at this point, so it is always closed.
                    if (null != identity)
                        identity.close();
                }

            }
        });

    }

    @Override
    protected boolean isReadOnly() {
        // True for WifiOnly and IdentityShowCallerId, and both then need a network before a toggle
        // is accepted. Each call logs the result.
        boolean result = getControlId() == SettingItem.WifiOnly || getControlId() == SettingItem.IdentityShowCallerId;
        SecureLog.info(TAG, "DataConnection: " + result);

        return result;
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    /**
     * After onSettingLoad, a change of state runs the listener, so this saves and acts like a user
     * toggle.
     */
    public void setChecked(boolean value) {
        switchView.setChecked(value);

    }

    /**
     * Shows the sublabel even though the constructor left it unset.
     */
    protected void setSubLabelText(String text) {
        subLabelView.setText(text);
        subLabelView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setEnabled(boolean value) {
        // Keeps the switch's enabled state in step with the row's.
        super.setEnabled(value);
        switchView.setEnabled(value);
    }

}
