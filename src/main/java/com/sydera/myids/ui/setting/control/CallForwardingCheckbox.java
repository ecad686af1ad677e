/*
 * Shows and edits call forwarding for the identity returned by activity.getIdentity4(), as a
 * checkbox row with a sublabel. Tapping the row, or checking the box when no forwarded number is
 * known, opens a dialog. The dialog validates a number, stores it globally and per identity, and
 * starts SetCallForwardingAction. Unchecking the box when a forwarded number is known starts the
 * same action with an empty number. Server replies arrive as EventBus events on the inner
 * CallForwardingEvents object, which exists only while the row is attached; they update the
 * checkbox, the sublabel and the do-not-disturb and availability rows. The forwardPending flag
 * links a save in the dialog to how the next CallForwardSettingEvent without a number is handled.
 */
package com.sydera.myids.ui.setting.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.ForwardingNumberService;
import com.sydera.myids.service.actions.SetCallForwardingAction;
import com.sydera.myids.ui.setting.SettingActivity;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.ui.setting.SettingUtil;
import com.sydera.myids.ui.setting.control.item.CheckBoxSettingItem;
import com.sydera.myids.ui.setting.control.item.SettingSelectSubLabel;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids_vvm.sms.Utils;

import app.log.SecureLog;
import app.contact.Identity;
import app.contacts.events.CallForwardSettingEvent;
import app.contacts.events.ForwardResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class CallForwardingCheckbox extends CheckBoxSettingItem {

    private static final String TAG = "SettingCheckboxCF";

    /**
     * A save that sends a request sets this to true, and so does a CallForwardSettingEvent that
     * carries a number. While it is true, a reply with no number starts a fresh
     * ForwardingNumberService fetch instead of unchecking the box, and the flag is then cleared.
     */
    private boolean forwardPending = false;

    /**
     * Non-null only between onAttachedToWindow and onDetachedFromWindow; creating it registers it
     * with EventBus.
     */
    private CallForwardingEvents eventHandler;

    public CallForwardingCheckbox(Context context, SettingItem id, int labelResId, int layoutResId) {
        super(context, id, labelResId, layoutResId);

    }

    @Override
    protected boolean isCompact() {
        return true;
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);

        // The row click checks the network first and with none only shows a toast. Otherwise it
        // opens the dialog as not coming from the checkbox, so Cancel leaves the checkbox alone
        // unless no forwarding number is stored.
        setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {

                if (Utils.isNetworkAvailable() == false) {
                    SecureLog.info (TAG, "There is no internet connection");
                    Toast.makeText(activity, R.string.setting_network_not_available,Toast.LENGTH_SHORT).show();
                } else {

                SecureLog.info (TAG, "Display CallForwarding Alert Dialog");
                showForwardingDialog(activity, activity.getIdentity4(),false,false);
                }

            }
        });
    }

    /**
     * Builds and shows a number-entry dialog. isFromCheckbox decides what Cancel undoes, and
     * isPhoneNotAvailable suppresses prefilling the field. Each validation failure on Save shows a
     * toast and calls this method again with the same isFromCheckbox, so the user gets a new
     * dialog prefilled from the stored number, not from the rejected input.
     */
    private void showForwardingDialog(SettingActivity activity, final Identity identity,
                                      boolean isFromCheckbox, boolean isPhoneNotAvailable) {
        LayoutInflater factory = activity.getLayoutInflater();
        final View dialog_view = factory.inflate(R.layout.settings_dialog_forwarding_number, null);
        AlertDialog.Builder builder = new MAMAlertDialogBuilder(activity);
        builder.setView(dialog_view);

        SettingItem itemId = SettingItem.IdentityCallForwardNumber;

        final EditText phone = (EditText)dialog_view.findViewById(R.id.setting_dialog_phone);
        String forwardNumber = SettingPersist.getIdentitySetting(itemId, identity);
        SecureLog.info(TAG,"Phone Number: "+forwardNumber + "Identity Number: "+ identity.getNumber()
                    + "CallForwarding Checkbox status"+ checkBox.isChecked());

        // The field is prefilled only when the box is checked and prefill is allowed. A stored
        // number without a leading plus gets one, e.g. "15551234567" is shown as "+15551234567".
        if(checkBox.isChecked() && !isPhoneNotAvailable) {
            if((!TextUtils.isEmpty(forwardNumber))) {

                String addPlus = "+";
                if(forwardNumber.startsWith(addPlus)) {
                    phone.setText(forwardNumber);
                } else
                    if(checkBox.isChecked() && !isPhoneNotAvailable)
                        phone.setText(addPlus + forwardNumber);
            }
        }

        // With setCancelable(false), back presses and outside taps do not close the dialog; only
        // Save or Cancel do.
        builder.setCancelable(false)
                .setPositiveButton(com.sydera.emmsdk.R.string.settings_save,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                // An empty field means clearing: forwarding is saved as off and
                                // the checkbox unchecked. The code after the validation block
                                // still stores the empty number and, with network, sends it.
                                String phoneStr = phone.getText().toString();
                                if(TextUtils.isEmpty(phoneStr)) {
                                    SecureLog.info(TAG, "Forwarding number cleared");

                                    activity.saveControlStateAndSync(SettingItem.IdentityCallForwarding, false);
                                    checkBox.setChecked(false);

                                }
                                // Verify it's a valid number
                                else {
                                    // Validation runs in order on the normalized number: dialable,
                                    // not the device number, not this identity's number, valid
                                    // extension, valid phone format. The first failure stops the
                                    // save.
                                    phoneStr = E164NumberUtils.normalizeNumber(phoneStr);
                                    if(!E164NumberUtils.isDialable(phoneStr)) {
                                        SecureLog.info(TAG, "CInput Number is invalid");
                                        Toast.makeText(activity, activity.getResources().getString(R.string.not_a_valid_phone_number), Toast.LENGTH_SHORT).show();
                                        showForwardingDialog(activity,identity,isFromCheckbox,false);
                                        return;
                                    }

                                    //if device number and CallForwading Number are same,it does not set CallForwarding
                                    if ((phoneStr.replace("+", "")
                                        .equals(MyIDsApplication.getSettingsStore().getDeviceNumber()))) {
                                        // Reached when the input with every "+" removed equals the
                                        // device number, e.g. "+15551234567" against a stored
                                        // device number "15551234567".
                                        SecureLog.info(TAG, "CInput Number and Device number both are same");
                                        Toast.makeText(activity,
                                                activity.getResources().getString(R.string.callforwading_same_device_number), Toast.LENGTH_SHORT).show();
                                        showForwardingDialog(activity, identity, isFromCheckbox, false);

                                        return;

                                    }

                                    //if identity number and CallForwading Number are same,it does not set CallForwarding
                                    if(phoneStr.replace("+", "").equals(activity.getIdentity4().getNumber())) {
                                        // The same "+"-stripped comparison against the identity
                                        // number; the toast text is formatted with the app name.
                                        SecureLog.info(TAG, "CInput Number and Identity number are same");
                                        Toast.makeText(activity,
                                                String.format(getResources().getString(R.string.callforwading_same_Multiline_number),getResources().getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
                                        showForwardingDialog(activity, identity, isFromCheckbox, false);

                                        return;

                                    }

                                    if(!DeviceUtil.isValidExtension(phoneStr)) {
                                        Toast.makeText(activity,
                                                activity.getResources().getString(R.string.extension_invalid_phone_number),Toast.LENGTH_SHORT).show();
                                        showForwardingDialog(activity, identity, isFromCheckbox, false);
                                        return;
                                    }


                                    if(!DeviceUtil.isValidPhoneFormat(phoneStr)) {
                                        Toast.makeText(activity,
                                                activity.getResources().getString(R.string.extension_invalid_phone_number), Toast.LENGTH_SHORT).show();
                                        showForwardingDialog(activity, identity, isFromCheckbox, false);
                                        return;
                                    }

                                }
                                // Reached for both an empty and a valid number. The number is
                                // stored globally and under this identity before the network is
                                // checked, so it is kept even when the request cannot be sent.
                                MyIDsApplication.getMainConfig().getGlobalSettings().setCallForwardingNumber(phoneStr);
                                SettingPersist.putIdentitySetting(SettingItem.IdentityCallForwardNumber, identity, phoneStr);

                                if(Utils.isNetworkAvailable()) {

                                    // Marks a change in flight so that a following
                                    // CallForwardSettingEvent without a number triggers a reload
                                    // rather than unchecking the box.
                                    forwardPending = true;

                                    if (TextUtils.isEmpty(phoneStr)) {
                                        Toast.makeText(activity, R.string.setting_forwarding_number_cleared, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity, R.string.setting_forwarding_number_set, Toast.LENGTH_SHORT).show();
                                    }
                                    String myNumber = phoneStr;
                                    // An empty phoneStr is sent as it is, which asks for
                                    // forwarding to be cleared.
                                    setCallForwarding(myNumber);

                                } else {

                                    // Without network the saved number is kept, but forwarding is
                                    // stored and shown as off.
                                    activity.saveControlStateAndSync(SettingItem.IdentityCallForwarding, false);
                                    Toast.makeText(activity,R.string.setting_network_not_available, Toast.LENGTH_SHORT).show();
                                    checkBox.setChecked(false);

                                }

                                // Stores the checkbox state as the text "true" or "false", the
                                // form onSettingLoad parses back.
                                SettingPersist.putIdentitySetting(SettingItem.IdentityCallForwarding, identity, String.valueOf(checkBox.isChecked()));

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(com.sydera.emmsdk.R.string.settings_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When the dialog came from checking the box, cancelling undoes that check
                        // and saves forwarding as off.
                        if(isFromCheckbox) {
                            checkBox.setChecked(false);
                            activity.saveControlStateAndSync(SettingItem.IdentityCallForwarding, false);
                        } else {
                            // When the dialog came from a row click, forwarding is saved as off
                            // only if this identity has no stored forwarding number; otherwise the
                            // earlier setting stands.
                            if((TextUtils.isEmpty(SettingPersist.getIdentitySetting(SettingItem.IdentityCallForwardNumber, activity.getIdentity4())))) {
                                activity.saveControlStateAndSync(SettingItem.IdentityCallForwarding, false);
                            }
                        }
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Sends the forwarding change with the device number as username plus the identity's SIP
     * password and number. A null password becomes "", and a null number becomes "", so unchecking
     * sends a clearing request.
     */
    private void setCallForwarding(String number) {

        Identity identity = activity.getIdentity4();

        SecureLog.infoRedacted(TAG,"setCallForwarding(" + identity.getName() + " , " + number + ")");

        String sipPassword = (identity.getSipPassword()==null)? "" : identity.getSipPassword();
        String myNumber = identity.getNumber();

        // do we have a valid forwarding number
        if (number == null) {
            number = "";

        }
        String username = MyIDsApplication.getSettingsStore().getDeviceNumber();
        SetCallForwardingAction.start(MyIDsApplication.getContext(), username, sipPassword, myNumber, number);

    }
    
    /**
     * Receives forwarding replies on the main thread. It registers with EventBus when constructed
     * and is unregistered when the row is detached from the window.
     */
    public class CallForwardingEvents {
        /**
         * Registering here means each new instance starts receiving ForwardResult and
         * CallForwardSettingEvent posts at once; onDetachedFromWindow undoes it.
         */
        private CallForwardingEvents() {
            EventBus.getDefault().register(this);

        }

        /**
         * Asks ForwardingNumberService for the identity's current forwarding state, or shows a
         * toast when there is no network. Nothing happens when there is no identity.
         */
        public void refreshSettings() { // force the refresh of the settings

            Identity identity = activity.getIdentity4();

            if (identity != null) {
                if (Utils.isNetworkAvailable()) {
                    String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();
                    ForwardingNumberService.start(activity, deviceNumber, identity.getSipPassword(), identity.getNumber());
                } else {
                    Toast.makeText(getContext(), R.string.network_unreachable, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Unregisters again if the object is collected while still registered.
         */
        protected void finalize() throws Throwable {
            super.finalize();
            EventBus.getDefault().unregister(this);
        }

        /**
         * Handles the result of a forwarding change. Success needs a description equal to
         * "Success" ignoring case and failed set to false. The checkbox, global number and
         * sublabel are then taken from the identity object, not from the event.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void setCallForwardingSettings(ForwardResult result) {

            if((result != null) && (result.description != null) && (result.description.compareToIgnoreCase("Success") == 0) && (result.failed == false)) {
                if(result.notify) {
                    Toast.makeText(activity, R.string.setting_call_forward_success,Toast.LENGTH_SHORT).show();
                }

                boolean out = activity.getIdentity4().getCallForward();
                // setChecked fires the listener installed in onSettingLoad when the state changes,
                // so this line can open the dialog or send a clearing request.
                checkBox.setChecked(out);

                String forwardingNumber = activity.getIdentity4().getForwardedNumber();
                MyIDsApplication.getMainConfig().getGlobalSettings().setCallForwardingNumber(forwardingNumber);

                SecureLog.info(TAG, "Identity callForwarding state: " + out);

                String subLabelText;

                if(out) {


                    subLabelText = activity.getResources().getString(R.string.forward_calls_to)+PhoneUtil.normalizeNumber(activity.getIdentity4().getForwardedNumber());


                    // Forwarding and do-not-disturb are not left on together. When forwarding is
                    // on, the do-not-disturb row is unchecked if present and the setting is turned
                    // off.
                    if(activity.getIdentity4().getDoNotDisturb()) {

                        DoNotDisturbCallsSetting item = (DoNotDisturbCallsSetting) activity.findControlById(SettingItem.IdentityDoNotDisturb);
                        if(item != null) {

                            item.setChecked(false);
                        }

                        SettingUtil.setDoNotDisturb(activity, false);


                    }


                    // The availability row's sublabel is switched to the availability-set text
                    // while forwarding is on.
                    SettingSelectSubLabel item =
                            (SettingSelectSubLabel) activity.findControlById(SettingItem.IdentityAvailability);
                    item.setSubLabel(MyIDsApplication.getContext().getResources().getString(R.string.schedule_availability_set));

                } else {

                    subLabelText = activity.getResources().getString(R.string.settings_forward_sublabel_off);

                    // The availability row goes back to always-available only when neither
                    // forwarding nor do-not-disturb is on.
                    if(!activity.getIdentity4().getCallForward()) {
                        if (!activity.getIdentity4().getDoNotDisturb()) {

                            SettingSelectSubLabel itemAvailability =
                                    (SettingSelectSubLabel) activity.findControlById(SettingItem.IdentityAvailability);
                            itemAvailability.setSubLabel(MyIDsApplication.getContext().getResources().getString(R.string.schedule_always_available));
                        }
                    }

                }
                setSubLabelText(subLabelText);

            } else if((result != null) && (result.failed == true) && (result.notify)) {
                // Failures are acted on only when notify is set. The checkbox of the row found by
                // id is reset to the identity's forwarding state, and a failure toast is shown.
                SecureLog.info(TAG,"Setting CallForward number responce is timeout");
                boolean out = activity.getIdentity4().getCallForward();

                CallForwardingCheckbox cb = (CallForwardingCheckbox) activity.findControlById(SettingItem.IdentityCallForwarding);
                if (cb != null) {
                    cb.setChecked(out);
                }

                Toast.makeText(activity, R.string.setting_call_forward_failed,Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Handles forwarding state replies. Success needs description "Success" ignoring case and
         * returnCode "0". The number field then picks the branch: the text "true", null, or an
         * actual number.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void gotCallForwardSetting(CallForwardSettingEvent event) {

            if((event != null) && (event.description != null) && (event.description.compareToIgnoreCase("Success") == 0) && "0".equals(event.returnCode)) {

                // A number field equal to the text "true" shows a success toast when notify is set
                // and unchecks the box, leaving labels untouched.
                if((event.number!= null) && (event.number.contentEquals(String.valueOf(true)))) {
                    if(event.notify) {
                        Toast.makeText(activity, R.string.setting_call_forward_success,Toast.LENGTH_SHORT).show();
                    }

                    if(checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    }
                    return;
                }

                // When there is no number and no change is pending, forwarding is shown as off and
                // both labels are reset. When a change is pending, the state is fetched again and
                // the flag is cleared.
                if(event.number == null) {
                    if(!forwardPending) {
                        if(checkBox.isChecked()) {


                            checkBox.setChecked(false);

                            setSubLabelText(activity.getResources().getString(R.string.settings_forward_sublabel_off));
                            ((SettingSelectSubLabel) activity.findControlById(SettingItem.IdentityAvailability) ).setSubLabel(MyIDsApplication.getContext().getResources().getString(R.string.schedule_always_available));

                        }
                        return;
                    }

                    // a change is pending: reload the forwarding number from the server
                    Identity identity = activity.getIdentity4();
                    String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();
                    ForwardingNumberService.start(activity, deviceNumber, identity.getSipPassword(), identity.getNumber());
                    forwardPending = false;
                } else {
                    // A reported number means forwarding is on, and the box, global number and
                    // sublabel follow it. For example, "15551234567" shows the forward_calls_to
                    // text followed by PhoneUtil.normalizeNumber's form of that number.
                    forwardPending = true;

                    boolean out = (event.number != null);
                    MyIDsApplication.getMainConfig().getGlobalSettings().setCallForwardingNumber(event.number);

                    SecureLog.info(TAG, "CallForwarding number state: " + out);

                    if(out != checkBox.isChecked()) {

                        checkBox.setChecked(out);

                    }

                    String subLabelText = "";

                    if(out) {

                        SecureLog.info(TAG, "Set CallForwarding SubLabel with number ");

                        subLabelText = activity.getResources().getString(R.string.forward_calls_to)+PhoneUtil.normalizeNumber(event.number);

                        // Only the do-not-disturb checkbox is cleared here; unlike the
                        // ForwardResult handler, SettingUtil.setDoNotDisturb is not called.
                        DoNotDisturbCallsSetting doNotDisturbCallsSetting =
                                ((DoNotDisturbCallsSetting) activity.findControlById(SettingItem.IdentityDoNotDisturb));
                        if (doNotDisturbCallsSetting != null && doNotDisturbCallsSetting.isChecked()) {
                            doNotDisturbCallsSetting.setChecked(false);

                        }

                        ((SettingSelectSubLabel) activity.findControlById(SettingItem.IdentityAvailability) ).setSubLabel(MyIDsApplication.getContext().getResources().getString(R.string.schedule_availability_set));

                    } else {

                        subLabelText = activity.getResources().getString(R.string.settings_forward_sublabel_off);
                        ((SettingSelectSubLabel) activity.findControlById(SettingItem.IdentityAvailability) ).setSubLabel(MyIDsApplication.getContext().getResources().getString(R.string.schedule_always_available));
                    }

                    setSubLabelText(subLabelText);
                    forwardPending = false;
                }
            } else {

                // A failure toast appears only for a non-"0" return code with notify set. A "0"
                // code whose description is not "Success" is ignored.
                if((event != null) && !"0".equals(event.returnCode) && (event.notify)) {


                    Toast.makeText(activity, R.string.setting_call_forward_failed,Toast.LENGTH_SHORT).show();
                }

            }
        }

    }


    /**
     * Applies the stored "true"/"false" value, where empty or unparsable text means off. The
     * change listener is removed while the box is set, so loading does not send requests, and is
     * then installed again.
     */
    @Override
    protected void onSettingLoad(String val) {
        SecureLog.debug (TAG,"onSettingLoad() - " + activity.getIdentity4().getName() + "  val: " + val);

        boolean callForwardingState = TextUtils.isEmpty(val) ? false : Boolean.parseBoolean(val);

        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(callForwardingState);
        if(callForwardingState) {

            String forwarding = PhoneUtil.normalizeNumber(activity.getIdentity4().getForwardedNumber());
            String subLabelText = activity.getResources().getString(R.string.forward_calls_to) + forwarding;

            setSubLabelText(subLabelText);

        } else {

            setSubLabelText(activity.getResources().getString(R.string.settings_forward_sublabel_off));
            SettingSelectSubLabel itemAvailability =
                    (SettingSelectSubLabel) activity.findControlById(SettingItem.IdentityAvailability);
            if (itemAvailability != null) {
                itemAvailability.setSubLabel(MyIDsApplication.getContext().getResources().getString(R.string.schedule_always_available));
            }

        }

        // Checking the box with no network reverts it to unchecked. With a forwarded number
        // already known, checking only unchecks do-not-disturb; otherwise it opens the dialog as
        // coming from the checkbox, with no prefill. Unchecking with no network reverts to
        // checked. With a known forwarded number, unchecking sends a clearing request; otherwise
        // nothing is sent.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Identity identity = activity.getIdentity4();
                SecureLog.info(TAG, "CallForwarding Number check: " +  isChecked);
                if(isChecked) {

                    if(Utils.isNetworkAvailable() == false) {
                        SecureLog.info (TAG, "There is no internet connection");
                        Toast.makeText(activity, R.string.setting_network_not_available,Toast.LENGTH_SHORT).show();
                        buttonView.setChecked(false);             //set the button false when no network is available

                    } else {
                        if((activity.getIdentity4().getForwardedNumber() != null) && (!
                                activity.getIdentity4().getForwardedNumber().equalsIgnoreCase("")) ) {


                            SecureLog.info(TAG, "CallForwarding Number is already existed, not allowing to set");

                            DoNotDisturbCallsSetting item = (DoNotDisturbCallsSetting)
                                    activity.findControlById(SettingItem.IdentityDoNotDisturb);
                            if (item != null) {

                                item.setChecked(false);
                            }

                        } else {

                            SecureLog.info(TAG, "CallForwarding Number is empty/null");
                            showForwardingDialog(activity, identity, true, true);
                        }
                    }
                } else {

                    if(Utils.isNetworkAvailable() == false) {
                        SecureLog.info (TAG, "There is no internet connection");
                        Toast.makeText(activity, R.string.setting_network_not_available,Toast.LENGTH_SHORT).show();
                        buttonView.setChecked(true);              //set the button true when no network is available
                    }
                    else if((activity.getIdentity4().getForwardedNumber() != null) && (!
                            activity.getIdentity4().getForwardedNumber().equalsIgnoreCase("")) ) {

                        SecureLog.info(TAG, "CallForwarding Number setting as null");

                        setCallForwarding(null);
                    } else {

                        SecureLog.info(TAG, "CallForwarding Number is is empty");
                    }

                }

            }

        });
    }

    @Override
    protected boolean isReadOnly() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        // Each attach makes a new events object, which registers itself.
        super.onAttachedToWindow();
        // Called after the view is actually in the hierarchy
        eventHandler = new CallForwardingEvents();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the superclass detach and drops the reference. A later attach then
        // creates and registers a fresh handler, and no events reach a detached row.
        if (eventHandler != null) {
            EventBus.getDefault().unregister(eventHandler);
            eventHandler = null;
        }
        super.onDetachedFromWindow();
    }
}
