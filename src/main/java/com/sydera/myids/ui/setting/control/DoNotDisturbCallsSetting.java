/*
 * A compact checkbox row for the do-not-disturb state that also keeps the call-forwarding and
 * availability rows of the same activity in step with it. onSettingLoad applies the initial value,
 * then attaches a checked-change listener that does the sending. A tap on the whole row only flips
 * the checkbox, so that send still goes through the listener. The isServerUpdating and
 * isClickUpdating flags block a second change while one is pending, and the inner listener's
 * result handlers clear them. When a loaded or reported DND value is on, a checked forwarding row
 * is unchecked and availability reads as scheduled.
 */
package com.sydera.myids.ui.setting.control;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingUtil;
import com.sydera.myids.ui.setting.control.item.CheckBoxSettingItem;
import com.sydera.myids.ui.setting.control.item.SettingSelectSubLabel;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids_vvm.sms.Utils;

import app.contact.Identity;
import app.contacts.events.CallSettings;
import app.contacts.events.ContactExport;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Do-not-disturb row. It shows the DND state, keeps the call-forwarding and availability rows
 * consistent with it, and sends changes with SettingUtil.setDoNotDisturb. Server results arrive
 * as ContactExport and CallSettings events on the main thread.
 */
public class DoNotDisturbCallsSetting extends CheckBoxSettingItem
{
    private static final String TAG = "CheckBoxDNDForCalls";
    /**
     * True from the moment a change is sent until a CallSettings result arrives. While it is true,
     * the checkbox listener only logs further changes and a row tap does nothing.
     */
    private boolean isServerUpdating = false;

    /** Set while a server-reported value is applied to the checkbox, so it is not sent back. */
    private boolean isApplyingServerValue = false;

    public DoNotDisturbCallsSetting(final Context activity, final SettingItem item, final int layoutResId, final int labelResId)
    {
        super(activity, item, layoutResId, labelResId);
    }

    @Override
    protected boolean isReadOnly()
    {
        return true;
    }

    @Override
    protected boolean isCompact()
    {
        return true;
    }

    /**
     * Set by a row tap and cleared by either result event, so repeated taps before any result
     * arrives are dropped.
     */
    boolean isClickUpdating = false;
    /**
     * Holds the last toast this row showed so it can be cancelled before the next one, keeping
     * updating and success messages from queuing up.
     */
    Toast updateToast = null;

    /**
     * Created with the row, so its constructor registers it on EventBus at once;
     * onAttachedToWindow registers it again only if a detach removed it.
     */
    private final DndStatusListener statusListener = new DndStatusListener();

    /**
     * Handlers act only while the activity is resumed. They clear the click flag before that
     * check, so a result that is ignored still releases a pending row tap.
     */
    public class DndStatusListener
    {
        private DndStatusListener()
        {
            EventBus.getDefault().register(this);

            activity.getIdentity4();
        }

        @Override
        protected void finalize() throws Throwable
        {
            super.finalize();
            EventBus.getDefault().unregister(this);
        }

        /**
         * A ContactExport result counts as success when phone equals "Success" in any letter case
         * and starred is false; name then carries the DND value as text for
         * TypeUtils.parseBoolean. A failure toast appears only when starred and favorite are both
         * true; any other result is ignored.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void gotDoNotDisturbSetting(final ContactExport result)
        {
            isClickUpdating = false;
            if(activity.resumed == false)
                return;

            if(result != null && result.phone != null && result.phone.compareToIgnoreCase("Success") == 0 && result.starred == false)
            {
                if (result.name != null && result.name.length() > 0)
                {
                    SecureLog.info(TAG, "Updating DND status to UI");
                    boolean value = TypeUtils.parseBoolean(result.name);
                    if (value != checkBox.isChecked())
                    {
                        // The listener attached in onSettingLoad ignores this change, so the
                        // server value is not sent back.
                        isApplyingServerValue = true;
                        checkBox.setChecked(value);
                        // Cleared right after, since the checked-change listener runs inside
                        // setChecked and needs the flag only for that call.
                        isApplyingServerValue = false;
                    }

                    // Update the sublabel text
                    final String labelText = activity.getResources().getString(value ? R.string.settings_dnd_sublabel_on : R.string.settings_dnd_sublabel_off);
                    setSubLabelText(labelText);

                    /// Update Callforward and always availability status according to DND status
                    if(value)
                    {
                        // Turning DND on unchecks the forwarding row and its sublabel locally, and
                        // only when that row is currently checked.
                        final CallForwardingCheckbox callforwarding = (CallForwardingCheckbox) activity.findControlById(SettingItem.IdentityCallForwarding);

                        if(callforwarding != null && callforwarding.isChecked())
                        {
                            callforwarding.setChecked(false);
                            // Update the sublabel text
                            final String callForwardingLabel = activity.getResources().getString(R.string.settings_forward_sublabel_off);
                            callforwarding.setSubLabelText(callForwardingLabel);
                        }
                        // Always available status update
                        final SettingSelectSubLabel control = (SettingSelectSubLabel) activity.findControlById(SettingItem.IdentityAvailability);
                        // Returns from the whole handler, which skips nothing else because
                        // updating availability is its last step.
                        if (control == null) return;

                        control.setSubLabel(MyIDsApplication.getContext().getResources().getString(R.string.schedule_availability_set));
                    }
                    else
                    {
                        final SettingSelectSubLabel control = (SettingSelectSubLabel) activity.findControlById(SettingItem.IdentityAvailability);
                        if (control == null) return;

                        control.setSubLabel(MyIDsApplication.getContext().getResources().getString(R.string.schedule_always_available));
                    }

                }
                else
                {
                    SecureLog.info(TAG, "DND status is coming NULL");
                }

            }
            else
            {
                if(result != null && result.starred == true && result.favorite == true)
                    Toast.makeText(activity, R.string.setting_do_not_disturb_failed, Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * A CallSettings result counts as success when token equals "Success" in any letter case
         * and secure is false. Both flags are cleared before the resumed check, so a result that
         * arrives while paused still unblocks later changes. The checkbox, however, stays disabled
         * until a result is handled while resumed.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void gotDoNotDisturbSetting(final CallSettings result)
        {
            isClickUpdating = false;
            isServerUpdating = false;
            if(activity.resumed == false)
                return;

            // Any progress dialog is closed and the checkbox re-enabled before success or failure
            // is decided.
            AlertUtil.cancelProgressDialog();

            checkBox.setEnabled(true);

            if((result != null && result.token != null && result.token.compareToIgnoreCase("Success") == 0) && result.secure == false)
            {
                if(updateToast != null)
                    updateToast.cancel();

                updateToast = Toast.makeText(activity, R.string.setting_do_not_disturb_success, Toast.LENGTH_SHORT);
                updateToast.show();
                // Read the stored DND status
                Identity identity = activity.getIdentity4();

                // The event carries no DND value, so labels and checkboxes follow getDoNotDisturb
                // of the identity.
                boolean dndStatus = identity.getDoNotDisturb();
                final String labelText = activity.getResources().getString(dndStatus ? R.string.settings_dnd_sublabel_on : R.string.settings_dnd_sublabel_off);
                setSubLabelText(labelText);

                if(dndStatus == true)
                {
                    CheckBoxSettingItem callforwardingCtrl = (CallForwardingCheckbox)activity.findControlById(SettingItem.IdentityCallForwarding);
                    if(callforwardingCtrl != null && callforwardingCtrl.isChecked())
                    {
                        SecureLog.info(TAG, "Disable Call forwarding , DND is enabled");
                        callforwardingCtrl.setChecked(false);
                        final String callForwardingLabel = activity.getResources().getString(R.string.settings_forward_sublabel_off);
                        callforwardingCtrl.setSubLabelText(callForwardingLabel);
                    }
                    // The DND row is looked up by its id and checked only when it is still
                    // unchecked.
                    CheckBoxSettingItem control = (DoNotDisturbCallsSetting)activity.findControlById(SettingItem.IdentityDoNotDisturb);
                    if(control != null && control.isChecked() == false)
                    {
                        SecureLog.info(TAG, "Enable DND checkbox , DND is enabled");
                        control.setChecked(dndStatus);
                    }

                    // Always available status update
                    final SettingSelectSubLabel controlAvailable = (SettingSelectSubLabel) activity.findControlById(SettingItem.IdentityAvailability);
                    if (controlAvailable == null) return;

                    controlAvailable.setSubLabel(MyIDsApplication.getContext().getResources().getString(R.string.schedule_availability_set));
                }
                else
                {
                    CheckBoxSettingItem control = (DoNotDisturbCallsSetting)activity.findControlById(SettingItem.IdentityDoNotDisturb);
                    if(control != null && control.isChecked() == true)
                    {
                        SecureLog.info(TAG, "Disable DND checkbox , DND is disabled");
                        control.setChecked(dndStatus);
                    }

                    // Always available status update
                    if(identity.getCallForward() == true || dndStatus == true)
						return ;
					// Reached only when call forwarding is off, because dndStatus is already false
					// on this branch.
					final SettingSelectSubLabel controlAvailable = (SettingSelectSubLabel) activity.findControlById(SettingItem.IdentityAvailability);
					if (controlAvailable == null) return;

					controlAvailable.setSubLabel(MyIDsApplication.getContext().getResources().getString(R.string.schedule_always_available));
                }
            }
            else
            {
                // Failure counts only when secure and autoDial are both true. The DND row is then
                // reset to the identity's stored status and a failure toast is shown; other
                // non-success results change nothing beyond the re-enabled checkbox.
                if(result != null && result.secure == true && result.autoDial == true)
                {
                    boolean dndStatus = activity.getIdentity4().getDoNotDisturb();
                    CheckBoxSettingItem control = (DoNotDisturbCallsSetting)activity.findControlById(SettingItem.IdentityDoNotDisturb);
                    if(control != null)
                    {
                        control.setChecked(dndStatus);
                    }

                    Toast.makeText(activity, R.string.setting_do_not_disturb_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Applies the loaded value without sending it, because the checked-change listener is attached
     * only after this first setChecked.
     */
    @Override
    protected void onSettingLoad(final String defaultValue)
    {
        SecureLog.debug(TAG, "onSettingLoad() - " + this.toString() + "  val: " + defaultValue);
        super.onSettingLoad(defaultValue);

        // An empty or null value means off. Otherwise Boolean.parseBoolean gives on only for
        // "true" in any letter case, so "TRUE" is on and "1" or "yes" are off.
        boolean checked = false;
        if (TextUtils.isEmpty(defaultValue) == false)
            checked = Boolean.parseBoolean(defaultValue);

        this.checkBox.setChecked(checked);

        // Update the sublabel text
        final String labelText = this.activity.getResources().getString(checked ? R.string.settings_dnd_sublabel_on : R.string.settings_dnd_sublabel_off);
        this.setSubLabelText(labelText);

        if(checked)
        {
            // If DND is enabled, CallForwarding should be disabled.
            final CheckBoxSettingItem callforwarding = (CallForwardingCheckbox) activity.findControlById(SettingItem.IdentityCallForwarding);

            if(callforwarding != null && callforwarding.isChecked())
            {
                callforwarding.setChecked(false);
                // Update the sublabel text
                final String callForwardingLabel = activity.getResources().getString(R.string.settings_forward_sublabel_off);
                callforwarding.setSubLabelText(callForwardingLabel);
            }
            // Always available status update
            final SettingSelectSubLabel control = (SettingSelectSubLabel) activity.findControlById(SettingItem.IdentityAvailability);
            if (control != null)
                control.setSubLabel(MyIDsApplication.getContext().getResources().getString(R.string.schedule_availability_set));
        }
        else
        {
            final SettingSelectSubLabel control = (SettingSelectSubLabel) activity.findControlById(SettingItem.IdentityAvailability);
            if (control != null)
                control.setSubLabel(MyIDsApplication.getContext().getResources().getString(R.string.schedule_always_available));
        }

        // Skipped while paused or while a server value is being applied. Otherwise the box is
        // disabled until a CallSettings result re-enables it. With no network it is re-enabled at
        // once, a toast is shown and the box is flipped back to its previous value.
        this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (activity.resumed == false || isApplyingServerValue)
                    return;

                final CheckBox cb = DoNotDisturbCallsSetting.this.checkBox;
                cb.setEnabled(false);

                SecureLog.debug(TAG, "onCheckedChanged() - " + cb.getText() + "  isChecked: " + String.valueOf(isChecked));

                if(!Utils.isNetworkAvailable())
                {
                    cb.setEnabled(true);
                    Toast.makeText(activity, R.string.setting_network_not_available, Toast.LENGTH_SHORT).show();
                    buttonView.setChecked(!isChecked);

                    return;
                }

                SecureLog.info(TAG, "Update DND status to server...!! "+isServerUpdating);
                // Only the first change is sent until a CallSettings result clears
                // isServerUpdating; later changes are only logged.
                if(!isServerUpdating)
                {
                    isServerUpdating = true;
                    // Update the sublabel text
                    final String labelText = activity.getResources().getString(isChecked ? R.string.settings_dnd_sublabel_on : R.string.settings_dnd_sublabel_off);
                    // The sublabel shows the requested value right away; a success result later
                    // rewrites it from the stored identity.
                    setSubLabelText(labelText);

                    SettingUtil.setDoNotDisturb(activity, isChecked);

                    if(updateToast != null)
                        updateToast.cancel();
                    updateToast = Toast.makeText(MyIDsApplication.getContext(), R.string.setting_do_not_disturb_updating, Toast.LENGTH_SHORT);
                    updateToast.show();
                }
                else
					SecureLog.info(TAG, "Updating DND status to server...!!");
            }
        });

        // A tap anywhere on the row toggles the checkbox, which fires the checked-change listener
        // above; that listener does the network check and the send, while this handler only
        // refreshes the sublabel and the toast.
        mainLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(activity.resumed == false)
                    return;

                if(!Utils.isNetworkAvailable())
                {
                    Toast.makeText(activity, R.string.setting_network_not_available, Toast.LENGTH_SHORT).show();
                    // Setting the same value is not a change, so no listener fires and the box
                    // stays as it was.
                    checkBox.setChecked(checkBox.isChecked());
                    return;
                }
                SecureLog.info(TAG, "Update DND status to server ...!!! "+isClickUpdating);
                if(isClickUpdating == true)
                {
                    SecureLog.info(TAG, "Updating DND status to server..LN!!");
                    return;
                }

                if(isServerUpdating == false)
                {
                    isClickUpdating = true;
                    // Toggled before the label is chosen, so the label below reads the new state.
                    checkBox.setChecked(!checkBox.isChecked());
                    // Update the sublabel text
                    final String labelText = activity.getResources().getString(checkBox.isChecked() ? R.string.settings_dnd_sublabel_on : R.string.settings_dnd_sublabel_off);
                    setSubLabelText(labelText);

                    if(updateToast != null)
                        updateToast.cancel();
                    updateToast = Toast.makeText(MyIDsApplication.getContext(), R.string.setting_do_not_disturb_updating, Toast.LENGTH_SHORT);
                    updateToast.show();
                }
                else
                    SecureLog.info(TAG, "DND Checkbox clicked already clicked");
            }
        });
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The listener already registered itself when constructed, and EventBus rejects
        // registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(statusListener))
            EventBus.getDefault().register(statusListener);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Unregisters on every detach; the next attach registers it again through the guard above.
        EventBus.getDefault().unregister(statusListener);
        super.onDetachedFromWindow();
    }
}
