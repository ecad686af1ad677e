/*
 * Lets the user view and change the call-forwarding number of the identity returned by
 * getIdentity4(). On create, the field is filled with that identity's stored forwarded number, or
 * with a "+" and a country-code prefix. If the network is up, ForwardingNumberService is started
 * to fetch the current number, and the reply arrives on the main thread as a
 * CallForwardSettingEvent. Typing sets hasPendingChanges, which makes onMAMPrepareOptionsMenu show
 * the save item. Saving validates the number and starts SetCallForwardingAction, whose outcome
 * comes back as a ForwardResult event. The wasPaused flag keeps a resume after a pause from
 * reloading the field and discarding the user's edits.
 */
package com.sydera.myids.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.SetCallForwardingAction;
import com.sydera.myids.service.actions.ForwardingNumberService;
import com.sydera.myids.ui.util.MoviusGenricEditText;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.PhoneCodeUtils;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids_vvm.sms.Utils;

import app.contacts.events.CallForwardSettingEvent;
import app.contacts.events.ForwardResult;
import app.contact.Identity;
import app.log.SecureLog;
import app.country.CountryInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallForwardingForSMSOnlySettingsActivity extends  SettingActivity {
    public static final String LOG_TAG = "CFForSMSOnlySettingsActivity";

    /**
     * Forwarded number last read from the identity, in onMAMCreate and in a resume that is not
     * returning from a pause.
     */
    public String callForwardNumber;
    /**
     * Set by the text watcher or by a failed save, then read and cleared by
     * onMAMPrepareOptionsMenu to decide whether the save item is shown.
     */
    boolean hasPendingChanges = false;
    /**
     * menuCreated limits the extra invalidation to the first menu inflation. wasPaused is set in
     * onMAMPause and cleared by the next onMAMResume.
     */
    boolean menuCreated = false, wasPaused = false;
    public LinearLayout settingsLayout;
    /**
     * Dialing-code id as text. The code treats "0" as meaning there is no prefix to prefill.
     */
    String countryCode;
    MoviusGenricEditText numberInput;
    private MenuItem saveMenuItem;

    /**
     * Runs these checks in order, and each failure shows a toast and returns: empty input, not
     * dialable after normalization, same as the device number, same as the identity's number, and
     * not a valid extension and phone format. Both number comparisons strip "+" first, so
     * "+15551234567" is compared as "15551234567".
     */
    private void saveCallForwardNumber() {
        String phoneNumber = numberInput.getText().toString();
        String normalizedPhoneNumber;
        int messageId;
        Toast toast = null;
        if (TextUtils.isEmpty(phoneNumber)) {
            SecureLog.info(LOG_TAG, "Input Number is empty");
            toast = Toast.makeText(this, R.string.cannot_save_empty_cfnumber, Toast.LENGTH_SHORT);
            toast.show();
            return;
        } else {
            normalizedPhoneNumber = E164NumberUtils.normalizeNumber(phoneNumber);
            if(!E164NumberUtils.isDialable(normalizedPhoneNumber)) {
                SecureLog.info(LOG_TAG, "Input Number is invalid");
                toast = Toast.makeText(this,
                        R.string.extension_invalid_phone_number, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            if (normalizedPhoneNumber.replace("+","").equals(MyIDsApplication.getSettingsStore().getDeviceNumber())) {
                SecureLog.info(LOG_TAG, "Input Number and Device number both are same");
                //Prompt an Error that Input number is of same Device Number
                toast = Toast.makeText(this, R.string.callforwading_same_device_number, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            if (normalizedPhoneNumber.replace("+","").equals(getIdentity4().getNumber())) {
                SecureLog.info(LOG_TAG, "Input Number and Identity number are same");
                //Prompt an Error that Input number is of same Multiline Identity Number
                toast = Toast.makeText(this, String.format(getResources().getString(R.string.callforwading_same_Multiline_number),
                        getResources().getString(R.string.app_name)), Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // Both DeviceUtil checks must pass. When the network is down, no request is sent and
            // only the unreachable message is shown.
            if (DeviceUtil.isValidExtension(normalizedPhoneNumber)
               && DeviceUtil.isValidPhoneFormat(normalizedPhoneNumber)) {
                if (!Utils.isNetworkAvailable()) {
                    messageId = R.string.network_unreachable;
                } else {
                    setCallForwarding(normalizedPhoneNumber);
                    // This confirmation appears as soon as the request is started. The real
                    // outcome arrives later as a ForwardResult event.
                    messageId = R.string.setting_forwarding_number_set;
                }

            } else {
                toast = Toast.makeText(this,
                        R.string.extension_invalid_phone_number, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

        }
        // Reached only from the valid-number branch, where messageId was assigned on both paths.
        toast = Toast.makeText(this, messageId, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Replaces a null SIP password or a null target with "", then passes the device number,
     * password, identity number and target to SetCallForwardingAction.
     */
    private void setCallForwarding(String normalizedPhoneNumber) {
        String sipPassword = null;
        String number = null;
        Identity identity = getIdentity4();
        SecureLog.infoRedacted(LOG_TAG, "setCallForwarding to (" + identity.getName() + " , "+normalizedPhoneNumber+")");

        if (identity != null) {
            if (identity.getSipPassword() == null)  {
                sipPassword = "";
            } else {
                sipPassword = identity.getSipPassword();
            }

            number = identity.getNumber();

            if (normalizedPhoneNumber == null) {
                normalizedPhoneNumber = "";
            }
            SetCallForwardingAction.start(MyIDsApplication.getContext(), MyIDsApplication.getSettingsStore().getDeviceNumber(), sipPassword, number, normalizedPhoneNumber) ;
        }
    }
    /**
     * Reply to the fetch started in onMAMCreate. It counts as success only when the description
     * equals "Success" (ignoring case) and returnCode is "0". A failure shows a toast only when
     * notify is set and returnCode is not "0". For example, description "Error" with returnCode
     * "0" returns silently.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotCallForwardSetting(CallForwardSettingEvent event) {
        if((event == null) || (event.description == null) || ((event.description != null) &&
                ((event.description.compareToIgnoreCase("Success") != 0) || !"0".equals(event.returnCode)))) {

            if ((event == null) || "0".equals(event.returnCode) || (!event.notify)) {
                return;
            }
            SecureLog.info(LOG_TAG, "Get CF number responce is failed");
            Toast.makeText(this, R.string.setting_call_forward_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        SecureLog.info(LOG_TAG, "Get CF number responce is success: "+
                getIdentity4().getForwardedNumber());

        // The field is refreshed from the identity rather than from the event. setText fires the
        // text watcher, so hasPendingChanges is cleared right after it to keep the save item
        // hidden.
        numberInput.setText(PhoneUtil.normalizeNumber(getIdentity4().getForwardedNumber()));
        hasPendingChanges = false;
        invalidateOptionsMenu();

        // With an empty forwarded number, the cursor and keyboard are left as they are.
        if(numberInput.getText().toString().isEmpty())
          return;

        numberInput.setCursorVisible(false);

        if(getCurrentFocus() != null)
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);

    }

    /**
     * invalidateOptionsMenu makes the menu be built again, so menuCreated stops this
     * hide-and-invalidate step from repeating on every inflation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setting_profile_menu, menu);

        saveMenuItem = menu.findItem(R.id.setting_save);
        if(menuCreated == false) {
            menuCreated = true;
            saveMenuItem.setVisible(false);
            invalidateOptionsMenu();
        }

        return true;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {

        super.onMAMCreate(savedInstanceState);

        // Guarded because onMAMResume registers as well.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        SecureLog.info(LOG_TAG, "CallForwarding Number: " + getIdentity4().getForwardedNumber());


        numberInput = (MoviusGenricEditText) findViewById(R.id.enter_callforwarding_phone_number);
        numberInput.setCursorVisible(false);
        settingsLayout  = (LinearLayout) findViewById(R.id.cf_for_settings);
        settingsLayout.setVisibility(View.VISIBLE) ;
        if (!Utils.isNetworkAvailable()) {
            Toast.makeText(this, R.string.network_unreachable, Toast.LENGTH_SHORT).show();
        } else {
            // Asks for the current forwarded number. The answer is handled in
            // gotCallForwardSetting.
            ForwardingNumberService.start(this, MyIDsApplication.getSettingsStore().getDeviceNumber(), getIdentity4().getSipPassword(), getIdentity4().getNumber()) ;
        }
        String customerPhoneNumber = "";
        // If reading the device's own number throws, an empty number is used for the country
        // lookup.
        try {
            customerPhoneNumber = PhoneUtil.getPhoneNumber(this);
        } catch (Exception ex) {
          SecureLog.error(LOG_TAG, ex.getMessage());
          customerPhoneNumber = "";
        }
        customerPhoneNumber = E164NumberUtils.normalizeNumber(customerPhoneNumber);

        // Finds the ISO country of the device number and maps it to its id in the PhoneCodeUtils
        // list, which then serves as the "+" prefix below.
        countryCode = String.valueOf(PhoneCodeUtils.idForName(PhoneCodeUtils.buildList(CallForwardingForSMSOnlySettingsActivity.this), CountryInfo.getIsoForNumber(CallForwardingForSMSOnlySettingsActivity.this, customerPhoneNumber)));
        SecureLog.info(LOG_TAG, "locale: " + getResources().getConfiguration().locale.getCountry());
        SecureLog.info(LOG_TAG, "Country code: "+ countryCode);

        //call forward settings
        callForwardNumber = getIdentity4().getForwardedNumber();

        // With no stored forwarded number, the field is prefilled with "+" and the country code,
        // and the cursor is put at the end.
        if(callForwardNumber == null || callForwardNumber.isEmpty()) {
            SecureLog.info(LOG_TAG, "There is no Cf number");
            if(!countryCode.equals("0")){
                numberInput.setText("+"+countryCode);
                numberInput.setSelection(numberInput.getText().length());
            }
        }
        else {
            numberInput.setText(PhoneUtil.normalizeNumber(callForwardNumber));
        }


        // Attached after the initial setText calls, so filling the field here does not mark
        // pending changes. Edits made while wasPaused is true are not counted.
        numberInput.addTextChangedListener(
                new TextWatcher(){
                    @Override
                    public void afterTextChanged(Editable s) {}

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            if(wasPaused == false){
                                hasPendingChanges = true;
                                invalidateOptionsMenu();
                            }
                        }

                });

        // Returning false lets the touch continue to the EditText's normal handling after the
        // cursor is shown.
        numberInput.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                numberInput.setCursorVisible(true);
                return false;
            }
        });
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();

        // Balances the registration done in onMAMCreate and onMAMResume.
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onMAMPause(){
        super.onMAMPause();
        // Tells the next onMAMResume to keep the current field contents instead of reloading them.
        wasPaused = true;

    }

    /**
     * Clears hasPendingChanges when it shows the save item, so a later refresh with no new edit
     * hides the item again.
     */
    @Override
    public boolean onMAMPrepareOptionsMenu(Menu menu){
        SecureLog.info(LOG_TAG, "MenuPrepare called");

        saveMenuItem = menu.findItem(R.id.setting_save);

        if(hasPendingChanges){
            hasPendingChanges = false;
            saveMenuItem.setEnabled(true);
            saveMenuItem.setVisible(true);
        }else{
            saveMenuItem.setEnabled(false);
            saveMenuItem.setVisible(false);
        }
        return super.onMAMPrepareOptionsMenu(menu);
    }

    /**
     * On the first resume after create, the field is reloaded from the identity. That setText
     * triggers the watcher, so pending changes are cleared afterwards. With no number and
     * countryCode "0", it returns before that clearing. After a pause, it only resets wasPaused so
     * that edits count again.
     */
    @Override
    public void onMAMResume() {
        super.onMAMResume();

        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        SecureLog.info(LOG_TAG, "There is no Cf number, on resume");
        if(wasPaused == false){
            callForwardNumber = getIdentity4().getForwardedNumber();

            if(callForwardNumber == null || callForwardNumber.isEmpty()) {
                SecureLog.info(LOG_TAG, "There is no Cf number");
                if(countryCode.equals("0"))
                    return;
                numberInput.setText("+"+countryCode);
            } else {
                numberInput.setText(PhoneUtil.normalizeNumber(callForwardNumber));
            }

            numberInput.setSelection(numberInput.getText().length());
            hasPendingChanges = false;
            invalidateOptionsMenu();
        }
        else {
            wasPaused = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Validation and the network request are handled in saveCallForwardNumber.
            case R.id.setting_save:
                saveCallForwardNumber();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    /**
     * Outcome of SetCallForwardingAction. It counts as success only when the description equals
     * "Success" (ignoring case) and failed is false. On failure with both failed and notify set,
     * the save item is shown again so the user can retry. On success with notify set, the cursor
     * and keyboard are hidden and a success toast appears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setCallForwardingSettings(ForwardResult event) {
        if((event == null) || (event.description == null) || ((event.description != null) &&
                ((event.description.compareToIgnoreCase("Success") != 0) || (event.failed == true)))) {
            if((event == null) || (!event.failed) || (!event.notify)) {
                return;
            }
            SecureLog.info(LOG_TAG, "Set CF number responce is failed");
            hasPendingChanges = true;
            invalidateOptionsMenu();
            Toast.makeText(this, R.string.setting_call_forward_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        else {
            if(!event.notify) {
                return;
            }
            SecureLog.info(LOG_TAG, "Set CF number responce is success");
            hasPendingChanges = false;
            invalidateOptionsMenu();
            numberInput.setCursorVisible(false);
            if(getCurrentFocus() != null)
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
            Toast.makeText(this,R.string.setting_call_forward_success, Toast.LENGTH_SHORT).show();
        }
    }
}
