/*
 * Lets an SMS-only client enter a call-forwarding number during onboarding. The field can be
 * prefilled from a locally saved number, from a "+country code" taken from the device's phone
 * number, or from a number fetched from the server. The typed text goes to the settings store's
 * raw source on pause and is restored on resume. The Next menu item validates the number and
 * stores it locally, and the inherited pendingFlag picks between finishing setup with a welcome
 * dialog and moving straight on. Server read and write results arrive as EventBus events while the
 * view exists.
 */
package com.sydera.myids.ui.onboarding.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.AdkServices;
import com.sydera.myids.service.actions.ForwardingNumberService;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.util.MoviusGenricEditText;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneCodeUtils;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids_vvm.sms.Utils;

import app.log.SecureLog;
import app.country.CountryInfo;
import app.contacts.events.CallForwardSettingEvent;
import app.contacts.events.ForwardResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallForwardingFragmentSMSOnly extends OnboardingFragment {
    private static final String TAG = "CallForwardingFragmentSMSOnly";
    MoviusGenricEditText numberInput;
    View rootView;
    /**
     * Dialing-code id as a string, taken from the device number's country. "0" is treated as no
     * code, so no "+" prefill is made.
     */
    String countryCode;
    public String savedCfNumber;
    public String resumedCfNumber;
    public LinearLayout cfContainer;

    /**
     * Kept so a second call to showWelcomeDialog does not stack another dialog.
     */
    AlertDialog welcomeDialog = null;

    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onMAMCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.security_menu, menu);
    }


    @Override
    public View onMAMCreateView(LayoutInflater inflater,
                                ViewGroup container,
                                Bundle savedInstanceState) {

        // Needed so security_menu, which holds the Next item, is inflated.
        setHasOptionsMenu(true);
        enabled = true;
        rootView = inflater.inflate(R.layout.identity_call_forwarding_smsonly_client, container, false);
        setActionBarTitle(getResources().getString(R.string.call_forwarding_for_smsonly_title));
        cfContainer = (LinearLayout) rootView.findViewById(R.id.cf_for_onboarding);
        numberInput = (MoviusGenricEditText) rootView.findViewById(R.id.call_forwarding_number_smsonly);
        cfContainer.setVisibility(View.VISIBLE);
        currentFragmentName = TAG;
        SecureLog.info(TAG, "Current Fragment Name:  " + MyIDsApplication.getSettingsStore().getSubject());

        // The isRegistered guard avoids registering twice, which greenrobot EventBus rejects with
        // an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        String number = "";
        // A failed read is logged and leaves the number as "" before it is normalized and used to
        // look up the country.
        try {
            number = PhoneUtil.getPhoneNumber(getActivity().getApplicationContext());
        } catch (Exception e1) {
            SecureLog.error(TAG, e1.getMessage());
        }
        number = E164NumberUtils.normalizeNumber(number);
        countryCode = String.valueOf(PhoneCodeUtils.idForName(PhoneCodeUtils.buildList(getActivity().getApplicationContext()), CountryInfo.getIsoForNumber(getActivity(), number)));
        SecureLog.info(TAG, "locale: " + (getActivity().getApplicationContext().getResources().getConfiguration().locale).getCountry());
        SecureLog.info(TAG, "Country code: " + countryCode);
        savedCfNumber = MyIDsApplication.getMainConfig().getGlobalSettings().getSaveLocalCfNumberForSmsOnly();
        // Prefill order: the saved local number, normalized, comes first. Otherwise the field gets
        // "+" and the code, for example "+44", unless the code is "0". The cursor goes to the end
        // in both cases.
        if(savedCfNumber != null && !savedCfNumber.isEmpty()) {
            numberInput.setText(PhoneUtil.normalizeNumber(savedCfNumber));
            numberInput.setSelection(numberInput.getText().length());
        } else {
            SecureLog.info(TAG, "This is new user on boarding , there is no Cf number");
            if(!countryCode.equals("0")) {
                numberInput.setText("+"+countryCode);
                numberInput.setSelection(numberInput.getText().length());
            }
        }
        // The server number is fetched only during a pending setup with network available. It uses
        // the static SIP password and identity number in AdkServices, and the reply lands in
        // gotCallForwardSetting.
        if(Utils.isNetworkAvailable()){
            String dialPrefix = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
            if (pendingFlag) {
                ForwardingNumberService.start(getActivity(), dialPrefix, AdkServices.sipPassword,AdkServices.currentSlsNumber);
            } else {
                SecureLog.info(TAG, "This is new user don't call GetSLSCallForwardingNumber adk");
            }
        } else {
            Toast.makeText(getActivity(), R.string.network_unreachable, Toast.LENGTH_SHORT).show();
        }

        return rootView;
    }

    @Override
    public void onMAMDestroyView() {
        super.onMAMDestroyView();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        SecureLog.info(TAG, "onPause() called");
        // Saves the raw text, unvalidated, so onMAMResume can put it back.
        String cfNumber = numberInput.getText().toString();
        MyIDsApplication.getSettingsStore().setRawSource(cfNumber);
    }


    @Override
    public void onMAMResume() {
        super.onMAMResume();
        SecureLog.info(TAG, "onResume() called");
        // Resume runs after view creation, so a non-empty raw source overrides the prefill. If it
        // is empty, the field is set to "+" and the code again unless the code is "0".
        resumedCfNumber = MyIDsApplication.getSettingsStore().getRawSource();
        if(resumedCfNumber !=null && !resumedCfNumber.isEmpty()) {
            numberInput.setText(resumedCfNumber);
            numberInput.setSelection(numberInput.getText().length());
        } else {
            SecureLog.info(TAG, "This is new user on boarding , there is no Cf number");
            if(countryCode.equals("0")) {
                return;
            }
            numberInput.setText("+"+countryCode);
            numberInput.setSelection(numberInput.getText().length());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Offline shows a toast whatever item was tapped. True is returned in every case, so the
        // item always counts as handled.
        boolean isConnected = ConnectivityReceiver.isOnline(getActivity());

        if (!isConnected) {
            Toast.makeText(getActivity(), R.string.network_offline, Toast.LENGTH_SHORT).show();
        } else {
            if (id == R.id.security_next) {
                validateAndSubmitNumber();
            }
        }
        return true;
    }

    /**
     * Checks run in order, and each failure shows exactly one toast: empty input, then a
     * normalized number that is not dialable, then digits (the "+" removed) equal to the primary
     * phone, then digits equal to the current identity number, then the extension and format
     * checks. Example: "+15551234567" becomes "15551234567" for both comparisons. The normalized
     * form, with its "+", is what gets stored.
     */
    private void validateAndSubmitNumber() {
        String cfNumber = numberInput.getText().toString();
        Toast toast;
        if (TextUtils.isEmpty(cfNumber)) {
            SecureLog.info(TAG, "CInput Number is empty");
            toast = Toast.makeText(getActivity(), R.string.cannot_save_empty_cfnumber, Toast.LENGTH_SHORT);
        } else {
            String normalizedPhoneNumber = E164NumberUtils.normalizeNumber(cfNumber);
            if (!E164NumberUtils.isDialable(normalizedPhoneNumber)) {
                SecureLog.info(TAG, "CInput Number is invalid");
                toast = Toast.makeText(getActivity(), R.string.extension_invalid_phone_number, Toast.LENGTH_SHORT);
            } else {
                String digitsNumber = normalizedPhoneNumber.replace("+", "");
                if (digitsNumber.equals(MyIDsApplication.getSettingsStore().resolvePrimaryPhone())) {
                    SecureLog.info(TAG, "CInput Number and Device number both are same");
                    toast = Toast.makeText(getActivity(), R.string.callforwading_same_device_number, Toast.LENGTH_SHORT);
                } else if (digitsNumber.equals(AdkServices.currentSlsNumber)) {
                    SecureLog.info(TAG, "CInput Number and Identity number are same");
                    toast = Toast.makeText(getActivity(),
                            String.format(getResources().getString(R.string.callforwading_same_Multiline_number),
                                    getResources().getString(R.string.app_name)),
                            Toast.LENGTH_SHORT);
                } else if (DeviceUtil.isValidExtension(normalizedPhoneNumber) && DeviceUtil.isValidPhoneFormat(normalizedPhoneNumber)) {
                    finishNumberSetup(normalizedPhoneNumber);
                    return;
                } else {
                    toast = Toast.makeText(getActivity(), R.string.extension_invalid_phone_number, Toast.LENGTH_SHORT);
                }
            }
        }
        toast.show();
    }

    private void finishNumberSetup(String callForwardingNumber) {
        // Stored locally. AcceptTermsFragment sends this value once an identity is created for an
        // SMS-only client, then clears it.
        MyIDsApplication.getMainConfig().getGlobalSettings().setSaveLocalCfNumberForSmsOnlyLocal(callForwardingNumber);
        String className = getClass().getSimpleName();
        // For a pending setup: mark the setup configured, clear pendingFlag, record this class as
        // "success" in the prefs map, go online and save. The welcome dialog's OK then advances.
        // Without a pending setup the settings are saved and the next screen follows at once.
        if (pendingFlag) {
            MyIDsApplication.getMainConfig().getGlobalSettings().setConfiguredWithSetup(true, null);
            pendingFlag = false;
            MyIDsApplication.getSettingsStore().getPrefsMap().put(className, "success");
            MyIDsApplication.getSettingsStore().setOffline(false);
            String email = MyIDsApplication.getMainConfig().getGlobalSettings().getEapUsername();
            String welcomeMsg = String.format(getResources().getString(R.string.found_id), email);
            MyIDsApplication.getMainConfig().getGlobalSettings().saveSettings();
            showWelcomeDialog(welcomeMsg, getActivity());
        } else {
            MyIDsApplication.getMainConfig().getGlobalSettings().saveSettings();
            goToNextScreen();
        }
    }

    public void showWelcomeDialog(String welcomeMsg, Context context) {
        if (welcomeDialog != null && welcomeDialog.isShowing()) {
            SecureLog.info(TAG, "Welcome alert is already showing..!!");
            return;
        }
        AlertDialog.Builder builder = new MAMAlertDialogBuilder(context);
        // The dialog cannot be cancelled, so OK is the only way forward from it.
        builder.setMessage(welcomeMsg).setCancelable(false)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToNextScreen();
                    }
                });
        welcomeDialog = builder.create();
        welcomeDialog.show();
    }

    /**
     * A successful read replaces the field with the server's number when it is non-empty. A
     * failure shows a toast only when notify is set. Other events, including null, are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotCallForwardSetting(CallForwardSettingEvent event){
        if (event != null) {
            // A "0" code with any description other than "Success" matches neither branch and is
            // silently ignored.
            if (event.description != null && event.description.compareToIgnoreCase("Success") == 0 && "0".equals(event.returnCode)) {
                SecureLog.info(TAG, "Get CF number responce is success");
                if (event.number != null && !event.number.isEmpty()) {
                    numberInput.setText(PhoneUtil.normalizeNumber(event.number));
                    numberInput.setSelection(numberInput.getText().length());
                }
                return;
            } else  if (!"0".equals(event.returnCode) && event.notify) {
                SecureLog.info(TAG, "Get CF number responce is failed");
                Toast.makeText(getActivity(), R.string.setting_call_forward_failed, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem next = menu.findItem(R.id.security_next);

        SpannableString s = new SpannableString(next.getTitle());

        // The Next title is tinted across its whole length: black on the dark theme, white
        // otherwise.
        if (ThemeUtils.isDarkTheme()) {
            s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
        } else {
            s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
        }
        next.setTitle(s);
    }

    /**
     * A successful set without notify stays silent. With it, the keyboard is hidden if a
     * view has focus and a success toast is shown. A failure shows a toast only when shouldNotify
     * is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setCallForwardingSettings(ForwardResult event){
        if (event != null) {
            if (event.description != null && event.description.compareToIgnoreCase("Success") == 0 && !event.failed) {
                if(!event.notify)
                    return;
                SecureLog.info(TAG, "Set CF number responce is success");
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                            .getWindowToken(), 0);
                }
                // className is assigned but not read in this branch.
                String className = getClass().getSimpleName();
                Toast.makeText(getActivity(), R.string.setting_call_forward_success, Toast.LENGTH_SHORT).show();

                return;
            } else if (event.failed && event.notify) {
                SecureLog.info(TAG, "Set CF number responce is failed");
                Toast.makeText(getActivity(), R.string.setting_call_forward_failed, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
