/*
 * Shows a welcome screen whose Continue view starts signup by requesting a PIN for the device
 * number, and handles two EventBus events while its view exists. Tapping Continue stores the user
 * name as the EAP username and email, saves the digits-only device number as the primary phone,
 * and calls PasswordFetcher.startGetPwd. The reply arrives as ExchangeCredentials in pinStatus,
 * which advances on code "0" and otherwise reports an error chosen from the code.
 * handleMarketCodeEval treats a ContactOptions result much like the code-entry step does, except
 * that success refreshes the title and colours instead of moving to the next screen. userName and
 * deviceNumber are read from inherited fields when the view is created.
 */
package com.sydera.myids.ui.onboarding.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.PasswordFetcher;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.ViewUtil;
import com.sydera.myids.util.PhoneUtil;

import app.log.SecureLog;
import app.contacts.events.ExchangeCredentials;
import app.contacts.events.ContactOptions;
import app.contact.GlobalSettings;
import app.contact.Identity;

import java.util.Arrays;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MoviusAgentInstalledFragment extends OnboardingFragment {

    private static final String TAG = "MovAgentInstalledFragt";
    private LinearLayout continueSignupLayout;
    private AlertDialog dialog = null;
    private GlobalSettings settings;
    private TextView errorMessageView;
    /**
     * Kept after creation so that refreshTheme can look up views again later.
     */
    View rootView;

    public MoviusAgentInstalledFragment() {
        enabled = false;
    }

    /**
     * Re-applies the formatted title and the action bar colour to the Continue view.
     * handleMarketCodeEval calls it after a successful evaluation so that updated theme values
     * appear without recreating the view.
     */
    public void refreshTheme() {
        SecureLog.info(TAG,"Theme color and title got updated");
        // set the action bar title
        setActionBarTitle(String.format(getResources().getString(R.string.decoupling_welcome_screen_title),
                getResources().getString(R.string.company_name), getResources().getString(R.string.product_name)));

        // apply the theme colour to the Continue with signup view
        continueSignupLayout = (LinearLayout) rootView.findViewById(R.id.continue_with_signup);
        ViewUtil.applyActionBarColor(rootView.findViewById(R.id.continue_with_signup));
    }

    /**
     * No allowed-name or minimum-version check runs here; only pinStatus checks the allowed names.
     * An SSL handshake error takes priority over the success flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMarketCodeEval(ContactOptions contactOptions) {
        String firstValue = contactOptions.last;


        //below code is to check the SSL issue we have got during the market code evaluation
        if (firstValue != null && DeviceUtil.isSslHandshakeError(firstValue)) {


            // The alert is shown only while an activity is attached, but the certificate flag is
            // set to not valid either way.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SecureLog.info(TAG, "We got SSL Handshake certificate exception...displaying the alert message");
                    SecureLog.info(TAG, "Previous value of SSL certification: "+ MyIDsApplication.getMainConfig().getGlobalSettings().isCertificateNotValid() );
                    if(getActivity()!=null)
                        AlertUtil.showAlert(getActivity(), getResources().getString(R.string.ssl_handshake_exception));
                    MyIDsApplication.getMainConfig().getGlobalSettings().setCertificateNotValidLocal(true);

                }
            });
            return;
        }

        // On success, the certificate flag is cleared and an active identity under key "1" becomes
        // current. Its "[mobile]" placeholder number is first replaced with the resolved primary
        // phone.
        if (contactOptions.favorite) {
            SecureLog.info(TAG, "Previous value of SSL certification: "+ MyIDsApplication.getMainConfig().getGlobalSettings().isCertificateNotValid() );
            GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
            MyIDsApplication.getMainConfig().getGlobalSettings().setCertificateNotValidLocal(false);

            // make the first identity the current one once it is ready
            if (globalSettings.isPrimaryLine() && !globalSettings.isUseAdkIdentities()) {
                if (MyIDsApplication.getMainConfig().getIds().size() > 0) {
                    Identity identity = MyIDsApplication.getMainConfig().getIds().get("1");
                    if (TextUtils.equals(identity.getNumber(), "[mobile]"))
                        identity.setNumber(MyIDsApplication.getSettingsStore().resolvePrimaryPhone());
                    if (identity.getActive()) {
                        globalSettings.setConfiguredWithSetup(true, null);
                        globalSettings.setCurrentIdentityLocal(identity.getRowId());
                        globalSettings.saveSettings();
                        String fragmentName = getClass().getSimpleName();
                        identity.close();
                        // Writing "success" under this class's simple name marks the step done in
                        // the prefs map.
                        MyIDsApplication.getSettingsStore().getPrefsMap().put(fragmentName, "success");
                    }
                }
            }
            // applying updated theme
            refreshTheme();
        } else {
            // Failure codes select the alert text, and unlisted codes fall back to the
            // invalid-code message. "-1" shows a toast chosen from the text in last and returns
            // without an alert.
            String message;
            if (TextUtils.equals(contactOptions.first, "25001")) {
                message = getResources().getString(R.string.marketcode_error_orgnotfound);
            } else if (TextUtils.equals(contactOptions.first, "24001")) {
                message = getResources().getString(R.string.marketcode_error_othererrors);
            } else if (TextUtils.equals(contactOptions.first, "-1")) {
                if (TextUtils.isEmpty(contactOptions.last)) {
                    Toast.makeText(getActivity(),
                            R.string.network_unreachable, Toast.LENGTH_LONG).show();
                } else if (contactOptions.last.startsWith("Connection")) {
                    Toast.makeText(getActivity(),
                            R.string.connection_failed, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(),
                            R.string.exception_occurred, Toast.LENGTH_LONG).show();
                }
                return;
            } else {
                message = getResources().getString(R.string.market_code_invalid);
            }
            AlertUtil.showOkAlert(message, getActivity());
        }
    }
    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.welcome_splashscreen_layout, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(String.format(getResources().getString(R.string.decoupling_welcome_screen_title),
                        getResources().getString(R.string.company_name), getResources().getString(R.string.product_name)));
        currentFragmentName="MoviusAgentInstalledFragment";
        // The Continue view is tinted with the action bar colour so it matches the current theme.
        continueSignupLayout = (LinearLayout) rootView.findViewById(R.id.continue_with_signup);
        ViewUtil.applyActionBarColor(rootView.findViewById(R.id.continue_with_signup));
        errorMessageView = (TextView) rootView.findViewById(R.id.error_message_display);
        settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        // The message view is reused here to show the thank-you text in black rather than an
        // error.
        errorMessageView.setText(String.format(getResources().getString(R.string.thank_you_for_installing_movius_multiline),
                getResources().getString(R.string.company_name), getResources().getString(R.string.product_name)));
        errorMessageView.setTextColor(getContext().getColor(R.color.black));
        EventBus.getDefault().register(this);
        // The user name is saved as the EAP username as soon as the view is created, and again on
        // each Continue tap.
        settings.setEapUsernameLocal(userName);
        SecureLog.info(TAG, "DeviceNumber: "+deviceNumber+"UserName:  "+userName );
        settings.saveSettings();
        // The normalized number is computed once and captured by the click listener, so a later
        // change to deviceNumber does not reach the request.
        String normalizedNumber = PhoneUtil.digitsOnly(deviceNumber);
        continueSignupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureLog.info(TAG,"Continue signup button clicked");
                // Marks signup as started before the PIN request goes out.
                MyIDsApplication.getSettingsStore().setSignupStarted(true);
                settings.setEapUsernameLocal(userName);
                settings.setEmail(userName);
                // Restores the thank-you text and black colour before each request.
                errorMessageView.setText(String.format(getResources().getString(R.string.thank_you_for_installing_movius_multiline),
                        getResources().getString(R.string.company_name), getResources().getString(R.string.product_name)));
                errorMessageView.setTextColor(getContext().getColor(R.color.black));
                MyIDsApplication.getSettingsStore().setPrimaryPhone(normalizedNumber);
                // The request runs asynchronously, and its reply is handled by pinStatus.
                PasswordFetcher.startGetPwd(MyIDsApplication.getContext(), normalizedNumber, null);
            }
        });

        return rootView;
    }

    @Override
    public void onMAMDestroyView() {
        super.onMAMDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // The title is set again on every resume so it reflects the current resources.
        SecureLog.info(TAG, "onResume called");
        // refresh the action bar title
        setActionBarTitle(String.format(getResources().getString(R.string.decoupling_welcome_screen_title),
                getResources().getString(R.string.company_name), getResources().getString(R.string.product_name)));
    }

    /**
     * Handles the reply to the PIN request. If the allowed-names setting is non-empty and lacks
     * the current application id, only an error message is stored: no alert is shown and the flow
     * does not advance. Otherwise username "0" counts as success. An empty password shows one
     * toast and a non-empty one shows another, then the stored error is cleared and the flow
     * advances.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pinStatus(ExchangeCredentials exchangeCredentials) {
        final String[] appVersion = DeviceUtil.splitList(MyIDsApplication.getMainConfig().getGlobalSettings().getAllowedApplicationNames());
        SecureLog.info(TAG, "Pin responce got");
        // the current version is missing from the allowed application list
        if (!TextUtils.isEmpty(MyIDsApplication.getMainConfig().getGlobalSettings().getAllowedApplicationNames()) && appVersion != null && !Arrays.asList(appVersion).contains(DeviceUtil.getStrippedApplicationId().toLowerCase())) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SecureLog.info(TAG, "This is an older build version . need to upgrade to latest");
                    String errorMessage = getResources().getString(R.string.allowed_application_name_error);
                    MyIDsApplication.getSettingsStore().setErrorMessage(errorMessage);
                }
            });
        }
        else if (TextUtils.equals(exchangeCredentials.username, "0")) {
            if (TextUtils.isEmpty(exchangeCredentials.password))
                Toast.makeText(getActivity(),
                        R.string.otp_msg, Toast.LENGTH_LONG).show();
            else {
                SecureLog.info(TAG, "Pin sent to our device");
                Toast.makeText(getActivity(),
                        R.string.pin_recvd_via_sms, Toast.LENGTH_LONG).show();
            }
            MyIDsApplication.getSettingsStore().setErrorMessage(null);
            goToNextScreen();

        } else {
            String errorMessage;
            // Only the five listed codes store an error message and show an alert. "-1" shows a
            // toast chosen from the domain text (empty, starting with "Connection", or anything
            // else), and any other code shows an invalid-credentials toast; both of these return
            // without storing a message.
            if (TextUtils.equals(exchangeCredentials.username, "26010")) {
                errorMessage = getResources().getString(R.string.getpwd_failed_sms);
            } else if (TextUtils.equals(exchangeCredentials.username, "25001")) {
                errorMessage = getResources().getString(R.string.getpwd_org_notfound);
            } else if (TextUtils.equals(exchangeCredentials.username, "23007")) {
                errorMessage = getResources().getString(R.string.getpwd_invitation_notallowed);
            } else if (TextUtils.equals(exchangeCredentials.username, "15001")) {
                errorMessage = getResources().getString(R.string.getpwd_usernot_found);
            } else if (TextUtils.equals(exchangeCredentials.username, "24001")) {
                errorMessage = getResources().getString(R.string.getpwd_error_othererrors);
            } else if (exchangeCredentials.username.equals("-1")) {
                if (TextUtils.isEmpty(exchangeCredentials.domain)) {
                    SecureLog.info(TAG, "Network exception");
                    Toast.makeText(getActivity(),
                            R.string.network_unreachable, Toast.LENGTH_LONG).show();

                } else if (exchangeCredentials.domain.startsWith("Connection")) {
                    Toast.makeText(getActivity(),
                            R.string.connection_failed, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(),
                            R.string.exception_occurred, Toast.LENGTH_LONG).show();
                }
                return;
            } else {
                Toast.makeText(getActivity(),
                        R.string.invalid_login_credentials, Toast.LENGTH_LONG).show();
                return;
            }

            MyIDsApplication.getSettingsStore().setErrorMessage(errorMessage);
            AlertUtil.showOkAlert(errorMessage, getActivity());
        }
    }
}
