/*
 * Shows terms text in a WebView and, when the user agrees, starts identity-creation requests whose
 * results come back as ContactCard events on the EventBus. The agree handler resets responseCount
 * and exptdRespCount and sets the expected total. onCreatedIdentity increments the count for every
 * event and moves to the next screen once a success arrives with the count reached. The fragment
 * registers with the EventBus at the end of view creation and unregisters when the view is
 * destroyed, so terms and identity results are handled only while the view exists. Declining
 * clears stored account fields and exits the app.
 */
package com.sydera.myids.ui.onboarding.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.CreateIdentityService;
import com.sydera.myids.service.actions.RegisterVvmAction;
import com.sydera.myids.service.actions.SetCallForwardingAction;
import com.sydera.myids.service.actions.TdmSmsEnableAction;
import com.sydera.myids.service.actions.TermsAndConditionsAction;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.util.PlanProfile;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids_vvm.sms.Utils;

import app.log.SecureLog;
import app.contacts.events.ContactCard;
import app.contacts.events.ResultCode;
import app.contact.AppState;
import app.contact.ContactAvatarHelper;
import app.contact.GlobalSettings;
import app.contact.Identity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AcceptTermsFragment extends OnboardingFragment {
    private static final String TAG = "AcceptTermsFragment";
    /**
     * When true, view creation shows the bundled connection-error text instead of requesting the
     * terms.
     */
    private boolean hasConnectionError = false;
    String pendingNumber = null;
    String pendingName = null;
    /**
     * Counts identity results received since the last agree tap. exptdRespCount is how many
     * requests that tap started. With three pending lines exptdRespCount is 3, so the third
     * result, if it is a success, advances. On the primary-line path exptdRespCount stays 0, so
     * the first success (count 1 >= 0) advances.
     */
    int responseCount = 0;
    int exptdRespCount = 0;
    TextView notAgreeView;
    TextView agreeView;
    Toast toast;
    WebView myWebView;

    /**
     * Cancels the previous toast first, so repeated messages replace each other instead of
     * queueing.
     */
    private void showToast(String txt) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MyIDsApplication.getContext(), txt, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The caller passes the resolved primary phone as dialPrefix, together with the new identity's
     * SIP password and number. The current TDM SMS setting is read at call time.
     */
    private void saveIdentityDetails(String dialPrefix, String sipPassword, String currentSlsNumber){
        TdmSmsEnableAction.start(dialPrefix, sipPassword, currentSlsNumber, MyIDsApplication.getMainConfig().getGlobalSettings().isTdmSmsEnabled());
    }

    /**
     * firstName carries the result code and "0" means success. The count rises before the code is
     * checked, so failures also count toward exptdRespCount. Only the success branch tests the
     * threshold. Example: two lines, the first fails (count 1) and the second succeeds (count 2 >=
     * 2), so the screen advances.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatedIdentity(ContactCard c) {
        this.responseCount++;
        if (!TextUtils.equals(c.firstName, "0")) {
            String errorMessage;
            // Each listed code maps to its own message, shown in an OK alert after the chain.
            // Three of these codes also re-enable the agree button so the user can tap again.
            if (TextUtils.equals(c.firstName, "23013")) {
                errorMessage = getString(R.string.device_number_same);
            } else if (TextUtils.equals(c.firstName, "23014")) {
                errorMessage = getString(R.string.mml_already_in_use);
            } else if (TextUtils.equals(c.firstName, "13000")) {
                errorMessage = getString(R.string.invalid_device_number);
            } else if (TextUtils.equals(c.firstName, "23009")) {
                errorMessage = getString(R.string.create_identity_nonumber);
                this.agreeView.setEnabled(true);
            } else if (TextUtils.equals(c.firstName, "23008")) {
                errorMessage = getString(R.string.create_identity_many_ids);
                this.agreeView.setEnabled(true);
            } else if (TextUtils.equals(c.firstName, "23006")) {
                errorMessage = getString(R.string.create_identity_invalid);
                this.agreeView.setEnabled(true);
            } else {
                // Codes outside the list show a toast and return early, skipping the alert. "-1"
                // leaves the agree button as it is. Any other code re-enables it and logs the code
                // and detail.
                if (TextUtils.equals(c.firstName, "-1")) {
                    errorMessage = getString(R.string.network_unreachable);
                } else {
                    this.agreeView.setEnabled(true);
                    SecureLog.warn(TAG, "Create Identity Failed: " + c.firstName + " - " + c.lastName);
                    errorMessage = getString(R.string.could_not_create_identity);
                }
                showToast(errorMessage.toString());
                return;
            }
            AlertUtil.showOkAlert(errorMessage, getActivity());
        } else {
            SecureLog.infoRedacted(TAG, "Identity Created: " + c.contact.getNumber() + " " + c.contact.getName());
            String phoneNumber = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
            // For SMS-only clients, the locally saved forwarding number is sent with the new
            // identity's credentials, with "" sent when none is saved. The local copy is then
            // cleared and saved, so the number is sent only once.
            if (MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()) {
                String saveLocalSmsNumber = MyIDsApplication.getMainConfig().getGlobalSettings().getSaveLocalCfNumberForSmsOnly();
                SecureLog.info(TAG, "Locally saved CF number: " + saveLocalSmsNumber);
                SetCallForwardingAction.start(MyIDsApplication.getContext(),
                        MyIDsApplication.getSettingsStore().resolvePrimaryPhone(),
                        c.contact.getSipPassword(),
                        c.contact.getNumber(),
                        saveLocalSmsNumber != null ? saveLocalSmsNumber : "");
                MyIDsApplication.getMainConfig().getGlobalSettings().setSaveLocalCfNumberForSmsOnlyLocal("");
                MyIDsApplication.getMainConfig().getGlobalSettings().saveSettings();
            }
            // VVM registration needs four things: VVM enabled in settings, voicemail allowed on
            // the contact, VVM enabled on the contact, and a client that is not SMS-only.
            if (MyIDsApplication.getMainConfig().getGlobalSettings().isEnableVvm()) {
                SecureLog.debug("VVM", ":" + c.contact.getVmActive());
                if (!c.contact.getVoicemailAllowed()) {
                    SecureLog.warn(TAG, "VoiceMail not allowed");
                } else if (c.contact.getVvmEnabled()) {
                    if (MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()) {
                        SecureLog.info(TAG, "Don't call RegisterVVM adk for SMS only client");
                    } else {
                        RegisterVvmAction.startRegisterVvm(getActivity(), phoneNumber, c.contact.getSipPassword(), c.contact.getNumber());
                    }
                }
            }
            // Runs for every successful identity, whatever the VVM outcome.
            saveIdentityDetails(phoneNumber, c.contact.getSipPassword(), c.contact.getNumber());

            if (this.responseCount >= this.exptdRespCount) {
                goToNextScreen();
            }
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // The same title is set both as the plain title and as the title view.
        setActionBarTitle(getString(R.string.gdpr_terms_n_conditions_n_privacy_policy));
        setActionBarTitleView(getString(R.string.gdpr_terms_n_conditions_n_privacy_policy));
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_accept_terms, container , false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        this.currentFragmentName = TAG;
        this.notAgreeView = v.findViewById(R.id.accept_terms_not_agree);
        this.agreeView = v.findViewById(R.id.accept_terms_agree);
        this.myWebView = (WebView) v.findViewById(R.id.webview);
        // The terms result arrives later in onTermsAndConditions, which needs myWebView to be
        // assigned first.
        if (this.hasConnectionError) {
            String str = getActivity().getResources().getString(com.sydera.emmsdk.R.string.accept_terms_connection_error);
            this.myWebView.loadDataWithBaseURL(null, str, "text/html; charset=utf-8", "utf-8", null);
        } else {
            TermsAndConditionsAction.start();
        }
        this.agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first offline check returns before the counters are reset, so no request
                // starts. Branded clients get only a log line.
                if (!Utils.isNetworkAvailable()) {
                    SecureLog.info(TAG, "There is no internet connection");
                    if (MyIDsApplication.getMainConfig().getInitialConfig().isBranded()) {
                        SecureLog.info(TAG, "This is Contoso Client don't show this message");
                    } else {
                        AlertUtil.displayToast(getString(R.string.setting_network_not_available).toString());
                    }
                    return;
                }
                // Both counters are reset on every tap so the threshold matches this tap's
                // requests.
                AcceptTermsFragment.this.responseCount = 0;
                AcceptTermsFragment.this.exptdRespCount = 0;
                if (MyIDsApplication.getMainConfig().getGlobalSettings().isShowToastWhileOnboarding()) {
                    if (MyIDsApplication.getMainConfig().getInitialConfig().isBranded()) {
                        SecureLog.info(TAG, "This is Contoso Client don't show this message");
                    } else {
                        AlertUtil.displayToast(getString(R.string.processing_please_wait).toString());
                    }
                }

                // This second check only changes the UI. On a non-branded client with a
                // connection, the agree button is disabled until an error code re-enables it,
                // which blocks duplicate requests.
                boolean isConnected = ConnectivityReceiver.isConnected();
                if (!isConnected) {
                    if (MyIDsApplication.getMainConfig().getInitialConfig().isBranded()) {
                        SecureLog.info(TAG, "This is Contoso Client don't show this message");
                    } else {
                        String string = getString(R.string.network_unreachable).toString();
                        AcceptTermsFragment.this.showToast(string);
                    }
                } else if (!MyIDsApplication.getMainConfig().getInitialConfig().isBranded()) {
                    agreeView.setEnabled(false);
                } else {
                    SecureLog.info(TAG, "This is Contoso Client don't show this message");
                }
                // One request per pending line, so the expected count equals the list size. Each
                // request uses the line title reduced to digits, its data-source value as the
                // plan, its account id and its tag.
                ArrayList<ContactAvatarHelper> pendingLines = MyIDsApplication.getIdentityList();
                if (pendingLines != null && pendingLines.size() > 0) {
                    AcceptTermsFragment.this.exptdRespCount = pendingLines.size();
                    for (ContactAvatarHelper pendingLine : pendingLines) {
                        String slsNumber = pendingLine.getTitle();
                        int pricingPlan = pendingLine.getDataSource().getValue();
                        String accountId = pendingLine.getAccountId();
                        CreateIdentityService.startCreateIdentityWithPin(PhoneUtil.digitsOnly(slsNumber), MyIDsApplication.getMainConfig().getGlobalSettings().getDefaultOrgId(), MyIDsApplication.getSettingsStore().resolvePrimaryPhone(), "true", MyIDsApplication.getSettingsStore().getSavedPin(), pricingPlan, accountId, pendingLine.getTag());
                    }
                    ((AppCompatActivity)getActivity()).getSupportActionBar().show();
                } else {
                    // With no pending lines, the device manufacturer name, lowercased, is checked
                    // against two partner substrings.
                    String clientName = DeviceUtil.getManufacturer().toLowerCase();
                    boolean isPartnerDevice = clientName.contains("plus1") || clientName.contains("orbic");
                    // On the primary-line path, stored identities are deleted and one free-plan
                    // identity is requested for the device's own number. The return leaves
                    // exptdRespCount at 0.
                    if (MyIDsApplication.getMainConfig().getGlobalSettings().isPrimaryLine()) {
                        String phoneNumber = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
                        int pricingPlan = PlanProfile.FREE.getValue();
                        String subject = AcceptTermsFragment.this.getActivity().getResources().getString(R.string.onboarding_fragment_work);
                        String stripPhoneNumber = PhoneUtil.digitsOnly(phoneNumber);
                        String defaultOrgId = MyIDsApplication.getMainConfig().getGlobalSettings().getDefaultOrgId();
                        String emailAddress = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
                        String savedPin = MyIDsApplication.getSettingsStore().getSavedPin();
                        String dialPrefix = MyIDsApplication.getSettingsStore().getAccountId();
                        new Identity().deleteAll();
                        CreateIdentityService.startCreateIdentityWithPin(stripPhoneNumber, defaultOrgId, emailAddress, "true", savedPin, pricingPlan, subject, dialPrefix);
                        return;
                    }
                    // Partner devices go back to the previous screen. All other devices get a
                    // toast asking for an ID.
                    if (isPartnerDevice) {
                        AcceptTermsFragment.this.getFragmentManager().popBackStack();
                        return;
                    }
                    Toast.makeText(AcceptTermsFragment.this.getActivity(), R.string.must_add_id, Toast.LENGTH_LONG).show();
                }
            }
        });
        this.notAgreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Declining clears the pending request, the access code, the email and the stored
                // account and device fields before leaving.
                AppState settingsStore = MyIDsApplication.getSettingsStore();
                GlobalSettings cfg = MyIDsApplication.getMainConfig().getGlobalSettings();
                settingsStore.setPendingRequest(null);
                cfg.setAccessCodeLocal(null);
                cfg.setEmail(null);
                settingsStore.setTagLabel(null);
                settingsStore.setServerName(null);
                settingsStore.setUserName(null);
                settingsStore.setUserEmail(null);
                settingsStore.setDialPrefix(null);
                settingsStore.setDeviceName(null);
                String clientName = DeviceUtil.getManufacturer().toLowerCase();
                boolean isPartnerDevice = (clientName.contains("plus1") || clientName.contains("orbic"));
                // Partner devices also finish the activity and launch the home screen. Every
                // device then finishes the activity if it is not already finishing, and calls
                // exitApp.
                if (isPartnerDevice) {
                    if(!getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory("android.intent.category.HOME");
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
                if(!getActivity().isFinishing()) {
                    getActivity().finish();
                }
                HomeActivity.exitApp();
            }
        });
        EventBus.getDefault().register(this);
        return v;
    }

    @Override
    public void onMAMDestroyView() {
        super.onMAMDestroyView();
        // Pairs with the registration at the end of onMAMCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * resp.detail is loaded as HTML only when the code is 0 and detail is non-null. Any other
     * response shows the connection error text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTermsAndConditions(ResultCode resp) {
        if (resp.code == 0 && resp.detail != null) {
            myWebView.loadDataWithBaseURL(null, resp.detail, "text/html; charset=utf-8", "utf-8", null);
        } else {
            SecureLog.info(TAG, "Response is not 0 or body is null");
            String errorMsg = getResources().getString(com.sydera.emmsdk.R.string.accept_terms_connection_error);
            SecureLog.infoRedacted(TAG, errorMsg);
            myWebView.loadDataWithBaseURL(null, errorMsg, "text/html; charset=utf-8", "utf-8", null);
        }
    }
}
