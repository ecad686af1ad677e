/*
 * Shows a settings row with an on/off switch and saves the state as "true" or "false".
 * onSettingLoad sets the stored state first and only then adds the change listener, so loading
 * does not count as a user change. The listener then branches on the control id. WifiOnly goes
 * through network, E911 and GPS checks before saving, other controls are saved with a few special
 * cases, and saving is usually followed by activity.handleAction with the new value. When a change
 * cannot go ahead, the listener flips the switch back, often after showing a toast. isReadOnly
 * here means the control needs a data connection, and it returns true only for WifiOnly and
 * IdentityShowCallerId.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.log.SecureLog;
import app.voicemail.NetworkState;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.setting.IdentityCallSettingActivity;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.ui.util.PermissionManager;
import com.sydera.myids.util.Constants;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids_vvm.sms.Utils;

public class SwitchSetting extends SettingBase
{

    private static final String   TAG = "SettingSwitch";

    private final int           labelResId;
    private final int           subLabelResId;
    protected SwitchCompat switchView;
    private TextView    label;
    private TextView    subLabel;
    /**
     * Set only in the WifiOnly path, and read again further down that same path.
     */
    private NetworkState networkUtil;

    public SwitchSetting(Context context, final SettingItem controlId, final int labelResId, final int subLabelResId)
    {
        super(context, controlId, R.layout.setting_switch);
        this.labelResId = labelResId;
        this.subLabelResId = subLabelResId;
        // Called after the fields are set, because the override reads both resource ids.
        inflateLayout(context);
    }

    @Override
    protected void inflateLayout(final Context context)
    {
        super.inflateLayout(context);

        // Find the switch view
        switchView = (SwitchCompat) findViewById(R.id.setting_item_switch);

        if ((this.label = (TextView) findViewById(R.id.setting_item_label)) != null)
        {
            final String labelName = getResources().getString(labelResId);
            if (this.label != null)
            {
                this.label.setText(labelName);
            }
        }

        if ((this.subLabel = (TextView) findViewById(R.id.setting_item_sublabel)) != null)
        {
            // A sub-label id of 0 leaves the sub-label view as the layout defines it; any other id
            // sets its text and makes it visible.
            if (subLabelResId != 0)
            {
                final String subLabelName = getResources().getString(subLabelResId);
                if (subLabel != null)
                {
                    this.subLabel.setText(subLabelName);
                    this.subLabel.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onSettingLoad(final String val)
    {
        SecureLog.debug(TAG, "onSettingLoad() - " + SwitchSetting.this.toString() + "  val: " + val);
        super.onSettingLoad(val);

        // Update the switch status
        final boolean checked = TextUtils.isEmpty(val) ? false : Boolean.parseBoolean(val);
        switchView.setChecked(checked);

        // Set up the on/off switch listener
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                SecureLog.debug(TAG, "onCheckedChanged() - " + switchView.getText() + "  isChecked: " + String.valueOf(isChecked));
                // Created for every change, but loaded only in the WifiOnly path; the finally
                // block closes it on every path.
                final Identity identity = new Identity();
                try
                {
                    SecureLog.info(TAG, "ControllId is " + getControlId());
                    if (getControlId() == SettingItem.WifiOnly)
                    {
                        // These static flags on IdentityCallSettingActivity share the WifiOnly
                        // state with that activity; they are set before any check, so they change
                        // even when the toggle is reverted.
                        IdentityCallSettingActivity.hotspotWifiFailure = true;
                        IdentityCallSettingActivity.wifiOnlyClicked = isChecked;
                        if (isReadOnly())
                        {
                            networkUtil = NetworkState.getInstance();

                            if (!networkUtil.isNetworkAvailable())
                            {

                                Toast.makeText(activity, R.string.setting_network_not_available,
                                        Toast.LENGTH_LONG).show();
                                // The toggle is undone by flipping the switch back to its previous
                                // state; nothing is saved.
                                buttonView.setChecked(!isChecked);

                                return;
                            }

                            long identityId = activity.getIdentityId();
                            // -1 means the activity has no identity of its own, so the app's
                            // active identity is used.
                            identityId = identityId != -1 ? identityId : MyIDsApplication.getActiveIdentityId();
                            identity.loadById(identityId);
                            final int e911Status = identity.getE911Status();
                            // The E911 checks apply only when the global settings support E911 and
                            // the initial config does not restrict it; otherwise the change is
                            // saved directly in the else branch below.
                            if (MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support() &&
                                    !MyIDsApplication.getMainConfig().getInitialConfig().isE911Restricted())
                            {
                                SecureLog.info(TAG, "Current identity E911 feature is Enabled");
                                // E911 status 0 saves at once, 2 reverts with a toast, and any
                                // other value is treated as activated and goes on to the GPS
                                // check.
                                if (e911Status == 0)
                                {
                                    SecureLog.info(TAG, "Cuttent identity E911 feature is not Initiated");
                                    saveValue(String.valueOf(isChecked));
                                    activity.handleAction(getControlId(),
                                            String.valueOf(isChecked));

                                }
                                else if (e911Status == 2)
                                {
                                    SecureLog.info(TAG, "E911 status is in Declined mode");
                                    buttonView.setChecked(!isChecked);
                                    Toast.makeText(activity, R.string.e911_service,
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                else
                                {
                                    /**
                                     * E911 is activated: check whether GPS
                                     * location is enabled
                                     */

                                    SecureLog.info(TAG, "Cuttent identity E911 feature is Initiated");
                                    SecureLog.info(TAG, "E911 is activated");
                                    LocationManager locationManager = (LocationManager) activity
                                            .getSystemService(Context.LOCATION_SERVICE);
                                    boolean GpsStatus = false;
                                    try
                                    {
                                        // If the provider query throws, the exception is ignored
                                        // and GPS counts as off.
                                        GpsStatus = locationManager
                                                .isProviderEnabled(LocationManager.GPS_PROVIDER);
                                    }
                                    catch (Exception ex)
                                    {
                                    }

                                    if (GpsStatus)
                                    {
                                        /**
                                         * If GPS location is enabled, save the
                                         * changed setting
                                         */
                                        saveValue(String.valueOf(isChecked));
                                        activity.handleAction(getControlId(),
                                                String.valueOf(isChecked));
                                    }
                                    else
                                    {
                                        /**
                                         * GPS location is not enabled: when turning
                                         * on, check whether cellular data is connected
                                         */

                                        if (isChecked)
                                        {
                                            SecureLog.info(TAG, "Enable GPS Location");
                                            // Turning on with GPS off is always reverted here; it
                                            // can only happen again after location is enabled.
                                            buttonView.setChecked(!isChecked);
                                            if (networkUtil.isMobileConnected())
                                            {
                                                SecureLog.info(TAG, "Mobile data is connected, dont Enable GPS lOcation");
                                            }
                                            else
                                            {
                                                // With no mobile data, these flags record that
                                                // WifiOnly is the pending change and clear the other
                                                // pending settings, and then the location-settings
                                                // request goes to PermissionManager, with the
                                                // activity passed in both roles.
                                                IdentityCallSettingActivity.wifiOnlyPending = true;
                                                IdentityCallSettingActivity.outboundSettingPending = false;
                                                IdentityCallSettingActivity.inboundSettingPending = false;
                                                IdentityCallSettingActivity.outboundMinutesPending = false;
                                                PermissionManager.initInstance(
                                                        activity).checkLocationSettings(
                                                        activity, activity);

                                            }
                                        }
                                        else
                                        {
                                            /**
                                             * Turning off: update the outbound call
                                             * mechanism of the identity and save the
                                             * changed setting
                                             */
                                            identity.setCallMechanismOut(SettingPersist.getOutboundRouting()
                                                    .toMechanism(Integer.valueOf("1")));

                                            identity.updateById(identity.getRowId());
                                            saveValue(String.valueOf(isChecked));
                                            activity.handleAction(getControlId(),
                                                    String.valueOf(isChecked));
                                        }
                                    }
                                }

                            }
                            else
                            {
                                SecureLog.info(TAG, "Cuttent identity E911 feature is not supporing");
                                saveValue(String.valueOf(isChecked));
                                activity.handleAction(getControlId(), String.valueOf(isChecked));
                            }
                            // Runs after the E911 branches unless one of them returned early, so
                            // turning off also calls notifyNetworkSettingChanged.
                            if (!isChecked)
                            {
                                DeviceUtil.notifyNetworkSettingChanged(activity);
                            }
                        }
                    }
                    else if (!isReadOnly() || Utils.isNetworkAvailable())
                    {
                        if (getControlId() == SettingItem.AppProtection)
                        {
                            final GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();

                            // When a screen-lock password is already set, switching on only logs,
                            // and the switch stays on without saving; switching off is saved and
                            // handled. Without a password, both directions are saved and handled.
                            if (globalSettings.isPasswordScreenLock())
                            {

                                if (isChecked)
                                {
                                    SecureLog.info(TAG, "Password is already set don't set again");
                                }
                                else
                                {
                                    saveValue(String.valueOf(isChecked));
                                    activity.handleAction(getControlId(), String.valueOf(isChecked));
                                }
                            }
                            else
                            {
                                saveValue(String.valueOf(isChecked));
                                activity.handleAction(getControlId(), String.valueOf(isChecked));
                            }
                        }
                        else if (getControlId() == SettingItem.ZombiWifi)
                        {
                            final GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();

                            // This control is stored only through GlobalSettings, with no
                            // saveValue and no handleAction call.
                            globalSettings.saveAllowZombie(isChecked);
                        }
                        else
                        {

                            if (getControlId() == SettingItem.IdentityShowCallerId)
                            {
                                // While Constants.fallbackEnabled is set, a change is let through
                                // once without saving or handling it, and the flag is cleared, so
                                // the next change is saved normally.
                                if (Constants.fallbackEnabled)
                                {
                                    Constants.fallbackEnabled = false;
                                    switchView.setChecked(isChecked);
                                }
                                else
                                {

                                    saveValue(String.valueOf(isChecked));

                                    activity.handleAction(getControlId(), String.valueOf(isChecked));
                                }

                            }
                            else
                            {

                                saveValue(String.valueOf(isChecked));

                                // Perform the control specific call back
                                activity.handleAction(getControlId(), String.valueOf(isChecked));
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(activity, R.string.setting_network_not_available,
                                Toast.LENGTH_LONG).show();
                        buttonView.setChecked(!isChecked);
                    }
                }
                catch (final Exception e)
                {
                }
                finally
                {
                    // Closing the identity here covers every path out of the listener, including
                    // the early returns and any caught exception.
                    identity.close();
                }
            }
        });
    }

    @Override
    protected boolean isReadOnly()
    {
        // Only these two controls count as needing a data connection; the name isReadOnly comes
        // from the base class.
        final boolean DataConnection = getControlId() == SettingItem.WifiOnly
                || getControlId() == SettingItem.IdentityShowCallerId;
        SecureLog.info(TAG, "DataConnection: " + DataConnection);
        return DataConnection;
    }

    @Override
    protected boolean useMessageHandler()
    {
        return true;
    }

    public boolean isChecked()
    {
        return switchView.isChecked();
    }

    public void setChecked(final boolean checked)
    {
        switchView.setChecked(checked);
    }

    @Override
    public void setEnabled(final boolean enabled)
    {
        super.setEnabled(enabled);
        // The switch itself is enabled or disabled along with the row, so it cannot be toggled
        // while the row is disabled.
        switchView.setEnabled(enabled);
    }

    protected void setSubLabelText(final String subLabelText)
    {

        subLabel.setText(subLabelText);
        // Unlike inflateLayout, this always makes the sub-label visible, even when it has no
        // resource id.
        subLabel.setVisibility(View.VISIBLE);
    }
}
