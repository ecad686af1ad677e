/*
 * Runs the onboarding step where the user enters the security PIN sent by SMS and uses it to fetch
 * their identities. Typed text is mirrored into the settings store on pause and restored on create
 * and resume, and the Next menu item is enabled or disabled as text changes. Next, or a PIN
 * delivered in a resend result, goes through submitPin, which starts the identity request. Results
 * come back as EventBus events: pinStatus handles PIN delivery and resend results, and
 * getIdentityStatus handles identity results. These events reach the fragment only between
 * registration in onMAMCreateView and unregistration in onMAMDestroyView.
 */
package com.sydera.myids.ui.onboarding.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.AdkServices;
import com.sydera.myids.service.actions.PasswordFetcher;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.ViewUtil;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.OnboardingUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.ThemeUtils;

import app.log.SecureLog;
import app.contacts.events.ExchangeCredentials;
import app.contacts.events.ContactDetails2;
import app.contact.AppState;
import app.contact.Identity;

import java.util.Arrays;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SecurityPinFragment extends OnboardingFragment {
    private static final String TAG = SecurityPinFragment.class
            .getSimpleName();
    private static final long REQUEST_TIMEOUT_MS = 10 * 1000;
    /**
     * isPinValid accepts exactly this many characters, so "12345" and "1234567" are both rejected
     * when submitted.
     */
    private static final int PIN_LENGTH = 6;
    EditText pinInput;
    TextView instructionText;
    private TextView resendText;
    /**
     * Local copy of the PIN read from the settings store on view creation and on resume, then
     * pushed into pinInput.
     */
    private String savedPin;
    /**
     * Looked up again on every setNextEnabled call that has a menu, so it stays null until the
     * options menu exists; pinStatus auto-submits only when it is set.
     */
    MenuItem nextMenuItem;
    /**
     * Stored in onMAMCreateOptionsMenu; until then setNextEnabled does nothing.
     */
    private Menu optionsMenu;
    private Button errorGoBackButton;
    private boolean navigating = false;
    private Object lock = new Object();
    /**
     * Set when submitPin starts a request; once true, getIdentityStatus stops re-enabling Next at
     * its end.
     */
    private boolean pinSubmitted = false;
    /**
     * Used as the initial enabled state of Next when the options menu is created.
     */
    private boolean pinReceived = false;

    /**
     * Kept so showWelcomeAlert can refuse to stack a second dialog and onMAMDestroyView can
     * dismiss the open one.
     */
    AlertDialog welcomeDialog = null;
    /**
     * Static, so the last formatted phone value is shared by every instance; it holds "#" when no
     * primary phone is stored.
     */
    static String maskedPhone = null;

    private TextView errorText;

    private LinearLayout errorLayout;


    /**
     * Validation happens only at submit time: exactly PIN_LENGTH characters returns true, and
     * anything else shows the pin_invalid toast and returns false. Only an empty field also
     * disables Next; for example, "123" toasts but leaves Next as it was.
     */
    private boolean isPinValid() {
        String enteredPIN = pinInput.getText().toString();
        if (!TextUtils.isEmpty(enteredPIN) && enteredPIN.length() == PIN_LENGTH) {
            return true;
        } else if (TextUtils.isEmpty(enteredPIN)) {
            setNextEnabled(false);
        }
        Toast pinInvalid = Toast.makeText(getActivity(),
                R.string.pin_invalid, Toast.LENGTH_SHORT);
        pinInvalid.show();
        return false;
    }

    /**
     * Enables or disables Next and recolours its title to match. Enabled gives black on a dark
     * theme and white otherwise; disabled gives light grey. A missing menu or item makes this a
     * no-op.
     */
    private void setNextEnabled(boolean enable) {
        if (optionsMenu != null) {
            nextMenuItem = optionsMenu.findItem(R.id.menu_next);
            if (nextMenuItem != null) {
                nextMenuItem.setEnabled(enable);
                SpannableString s = new SpannableString(nextMenuItem.getTitle());
                if (!TextUtils.isEmpty(s)) {
                    Object spanObj;
                    if (enable) {
                        if (ThemeUtils.isDarkTheme()) {
                            spanObj = new ForegroundColorSpan(Color.BLACK);
                        } else {
                            spanObj = new ForegroundColorSpan(Color.WHITE);
                        }
                    } else {
                        spanObj = new ForegroundColorSpan(Color.LTGRAY);
                    }
                    // The new colour span covers the whole title, from 0 to its length, so the
                    // latest call decides the visible colour.
                    s.setSpan(spanObj, 0, s.length(), 0);
                }
                // The title is set back even when it is empty, so the item keeps a consistent
                // title object.
                nextMenuItem.setTitle(s);
            }
        }
    }

    private void restoreSavedPin() {
        String tmp = MyIDsApplication.getSettingsStore().getSavedPin();
        if (!TextUtils.isEmpty(tmp)) {
            pinInput.setText(tmp);

            SecureLog.debug(TAG,
                    "SecurityPinReceived: received PIN");
            pinReceived = true;
        }
        if (getActivity() != null) {
            setNextEnabled(true);
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view, using that view's window
     * token; the passed context only supplies the input method service.
     */
    public static void hideKeyboard(Context applicationContext, View editText) {
        ((InputMethodManager) applicationContext
                .getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Null or empty values are ignored, so restoring a blank saved PIN never wipes text already in
     * the field.
     */
    private void setPinText(String tmp) {
        if (tmp != null && !tmp.isEmpty()) {
            pinInput.setText(tmp);
        }
    }

    // saves the entered PIN and requests the identities with it
    private void submitPin() {
        // The settings updates run even when the fragment is detached; only the network request
        // below depends on an attached activity.
        String pin = pinInput.getText().toString();
        // Persisting before the request means that if the screen is rebuilt mid-request, the same
        // PIN is restored.
        MyIDsApplication.getSettingsStore().setSavedPin(pin);
        // The PIN is typed: no SMS is awaited for it any longer.
        MyIDsApplication.getSettingsStore().setPinRequestOutstanding(false);
        //Clear incorrect pin message
        MyIDsApplication.getSettingsStore().setErrorMessage(null);
        if (getActivity() != null) {
            pinSubmitted = true;
            if (MyIDsApplication.getMainConfig().getInitialConfig().isShowToastWhileOnboarding())
                AlertUtil.displayToast(getString(R.string.processing_please_wait).toString());
            // The result does not come back from this call; it arrives later on the main thread as
            // a ContactDetails2 event handled by getIdentityStatus.
            AdkServices.startGetIdentities(getActivity(), MyIDsApplication.getSettingsStore().resolvePrimaryPhone(), null, pin, null);
        }
    }

    /**
     * Handles the identity-fetch result on the main thread, keyed by message.name. "0" activates
     * the returned identities and moves on. "-1" toasts a network message. "21002" or "24001" with
     * no PIN retries left shows an OK alert. "25001" is only logged. Any other value goes to the
     * terms screen or advances, and this includes 21002 and 24001 while retries remain.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getIdentityStatus(final ContactDetails2 message) {
        try {
            // Records the raw result code in the prefs map under "GET_IDENTITIES" before any
            // branching, so even the error codes are stored.
            MyIDsApplication.getSettingsStore().getPrefsMap().put("GET_IDENTITIES", message.name);
            MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
            if (AdkServices.updateRequested) {
                AdkServices.updateRequested = false;
            }
            // hide keyboard.
            if (pinInput != null)
                hideKeyboard(MyIDsApplication.getContext(), pinInput);
            if (TextUtils.equals(message.name, "0")) {
                String orgName = MyIDsApplication.getMainConfig().getInitialConfig().getCompanyTitle();
                // The found_id resource is used as a format string with the company title as its
                // argument.
                String hostedName = String.format(getResources().getString(R.string.found_id), orgName);

                String currFragment = this.getClass().getSimpleName();
                // activate each returned identity and refresh its row; failures are skipped
                for (int success = 0, len = message.items.size(); success < len; success++) {
                    Identity id = message.items.get(success);
                    try {
                        id.setActive(true);
                        id.updateById(id.getRowId());
                    } catch (Exception e) {
                        // skip this identity
                    } finally {
                        if (id != null) {
                            id.close();
                        }
                    }
                }

                // The two unconfigured paths differ only in what they record: the older ADK path
                // sets the shared pendingFlag, and the new one marks this fragment "success" in
                // the prefs map. Both then clear offline mode and go straight to the next screen.
                if (!MyIDsApplication.getMainConfig().getInitialConfig().isConfigured()) {
                    AppState appState;
                    if (!MyIDsApplication.getMainConfig().getInitialConfig().isUsingNewRelationshipAdk()) {
                        OnboardingFragment.pendingFlag = true;
                        appState = MyIDsApplication.getSettingsStore();
                    } else {
                        MyIDsApplication.getSettingsStore().getPrefsMap().put(currFragment, "success");
                        appState = MyIDsApplication.getSettingsStore();
                    }
                    appState.setOffline(false);
                    goToNextScreen();
                } else {
                    // update IDKS successful
                    MyIDsApplication.getSettingsStore().getPrefsMap().put(currFragment,
                            "success");
                    MyIDsApplication.getSettingsStore().setOffline(false);
                    showWelcomeAlert(hostedName, getActivity());
                }
            } else if (TextUtils.equals(message.name, "-1")) {
                int messageId;
                // The toast text depends on message.email. Empty gives network_unreachable, text
                // starting with "Connection" (e.g. "Connection refused") gives connection_failed,
                // and anything else gives exception_occurred.
                if (TextUtils.isEmpty(message.email)) {
                    messageId = R.string.network_unreachable;
                } else {
                    if (message.email.startsWith("Connection")) {
                        messageId = R.string.connection_failed;
                    } else {
                        messageId = R.string.exception_occurred;
                    }
                }
                Toast retryLogin = Toast.makeText(getActivity(),
                        messageId, Toast.LENGTH_LONG);
                retryLogin.show();
                // Returning here, like in the alert and log-only branches, skips the Next
                // re-enable at the end.
                return;
            } else if (TextUtils.equals(message.name, "21002")
                    && !MyIDsApplication.getSettingsStore().canRetryPin()) {
                AlertUtil.showOkAlert(getResources().getString(R.string.wrong_otp_pin),
                        getActivity());
                return;
            } else if (TextUtils.equals(message.name, "24001")
                    && !MyIDsApplication.getSettingsStore().canRetryPin()) {
                AlertUtil.showOkAlert(getResources().getString(R.string.connection_failed),
                        getActivity());
                return;
            } else if (TextUtils.equals(message.name, "25001")) {
                SecureLog.info(TAG, "Getidentities : got " + message.name + "-" + getResources().getString(R.string.getpwd_org_notfound));
                return;
            } else {
                if (!MyIDsApplication.getMainConfig().getInitialConfig().isHideTermsPrivacyPolicy()) {
                    swapFragment(AcceptTermsFragment.class.getSimpleName());
                } else {
                    MyIDsApplication.getSettingsStore().setOffline(false);
                    // This calls the base class handler, not this class's override, so the offline
                    // check and PIN validation are not run again.
                    super.onOptionsItemSelected(nextMenuItem);
                }

            }
            // Reached only after the "0" branch or the final else branch; Next comes back only
            // while no PIN submission has started.
            if (!navigating && !pinSubmitted) {
                setNextEnabled(true);
            }
        } catch (Exception e) {
            // Any exception in the handler is logged and swallowed, so a failed event leaves the
            // screen as it is instead of crashing.
            SecureLog.error(TAG, "getIdentityStatus Exception: " + e);
        }
    }

    /**
     * The dialog cannot be cancelled, so its OK button, which calls goToNextScreen, is the only
     * way past it. The early return stops repeated success events from stacking dialogs.
     */
    public void showWelcomeAlert(String text, Context context) {
        try {
            if (welcomeDialog != null && welcomeDialog.isShowing()) {
                SecureLog.info(TAG, "Welcome alert is already showing..!!");
                return;
            }
            AlertDialog.Builder builder = new MAMAlertDialogBuilder(context);
            builder.setMessage(text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            goToNextScreen();
                        }
                    });
            welcomeDialog = builder.create();
            welcomeDialog.show();
        } catch (Exception e) {
            SecureLog.error(TAG, "Show Alert  exception : " + e);
        }
    }


    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_pin, menu);
        // The menu must be stored before setNextEnabled runs, or the enable state below would be
        // dropped.
        optionsMenu = menu;
        setNextEnabled(pinReceived);
        // Text already in the field, such as a restored PIN, overrides the pinReceived default and
        // turns Next on.
        if (!pinInput.getText().toString().isEmpty() && pinInput.getText().toString() != null) {
            setNextEnabled(true);
        }
    }

    @Nullable
    @Override
    public View onMAMCreateView(final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_security_pin,
                container, false);

        // Registers on every view creation; the matching unregister is in onMAMDestroyView, so
        // events arrive only while the view exists.
        EventBus.getDefault().register(this);

        setActionBarTitle(getString(R.string.enter_security_pin));
        currentFragmentName = "SecurityPinFragment";
        enabled = true;
        instructionText = (TextView) rootView.findViewById(R.id.security);

        pinInput = (EditText) rootView.findViewById(R.id.pin);
        ViewUtil.hideKeyboard(getActivity(), pinInput);
        resendText = (TextView) rootView.findViewById(R.id.resend);
        // While offline, resending only toasts. Online, it hides the error, disables Next and the
        // resend link, and asks for a new PIN; pinStatus turns the link back on when the result
        // arrives.
        resendText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!(ConnectivityReceiver.isOnline(getActivity()))) {
                    Toast.makeText(getActivity(), R.string.network_offline, Toast.LENGTH_SHORT).show();
                } else {
                    // Clear error layout
                    errorLayout.setVisibility(View.GONE);
                    // Disable the next button.
                    setNextEnabled(false);
                    resendText.setEnabled(false);
                    String mobileNo = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
                    PasswordFetcher.startGetPwd(MyIDsApplication.getContext(), mobileNo, null);
                }
            }

        });
        String txt = getResources().getString(R.string.enter_pin_recvd_via_sms);

        maskedPhone = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
        // An empty stored phone shows "#" after the instruction text; otherwise the number is
        // formatted with E164NumberUtils.
        maskedPhone = (TextUtils.isEmpty(maskedPhone)) ?
                "#" : E164NumberUtils.formatNumber(maskedPhone);

        instructionText.setText(txt+" "+maskedPhone);

        OnboardingUtil.applyLocalizedText(this, instructionText, "entersecuritypin");
        TextView instructionTxt = (TextView) rootView.findViewById(R.id.havent_received_pin);
        OnboardingUtil.applyLocalizedText(null, instructionTxt, "havenotrecievedpin");
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables Next, even a partial PIN; the length rule is enforced
                // only when Next is pressed.
                if (s.toString().length() > 0) {
                    setNextEnabled(true);
                    pinInput.setHintTextColor(getContext().getColor(R.color.setup_teal_button));
                } else {
                    setNextEnabled(false);
                }
            }
        });
        // Restores the PIN that onMAMPause or submitPin stored, so typed text survives the view
        // being rebuilt.
        savedPin = MyIDsApplication.getSettingsStore()
                .getSavedPin();
        setPinText(savedPin);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.error_layout);
        // An error message stored by an earlier attempt decides whether the error layout starts
        // out visible; submitPin clears it.
        String tmpErrorText = MyIDsApplication.getSettingsStore().getErrorMessage();
        errorLayout.setVisibility(TextUtils.isEmpty(tmpErrorText) ? View.GONE
                : View.VISIBLE);
        errorText = (TextView) rootView.findViewById(R.id.error_text);
        errorText.setText(tmpErrorText);

        errorGoBackButton = (Button) rootView.findViewById(R.id.error_go_back);
        errorGoBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The go-back target comes from resolveKey for this fragment's name; a null key
                // leaves the user on this screen.
                String nextKey = resolveKey("SecurityPinFragment");
                if (nextKey != null) {
                    swapFragment(nextKey);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onMAMDestroyView() {
        super.onMAMDestroyView();
        // Dismissing the dialog here keeps it from outliving the view, whose OK button would
        // navigate from it.
        if (welcomeDialog != null && welcomeDialog.isShowing()) {
            welcomeDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
      // The current text is saved even when empty. A cleared field then overwrites the stored PIN
      // with "", which setPinText will not restore on resume.
      String  currentPIN = pinInput.getText().toString();
        MyIDsApplication.getSettingsStore().setSavedPin(currentPIN);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        savedPin = MyIDsApplication.getSettingsStore()
                .getSavedPin();
        setPinText(savedPin);
        // After the saved PIN is restored, Next is enabled whenever the field holds text.
        if (!pinInput.getText().toString().isEmpty() && pinInput.getText().toString() != null) {
            setNextEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (!(ConnectivityReceiver.isOnline(getActivity()))) {
            Toast.makeText(getActivity(), R.string.network_offline, Toast.LENGTH_SHORT).show();
        } else {
            if (id == R.id.menu_next) {
                if (isPinValid()) {
                    submitPin();
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    /**
     * Handles the result of a PIN request or resend, keyed by details.username. Before any code is
     * looked at, it re-enables the resend link and checks that this app's id is allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pinStatus(final ExchangeCredentials details) {

        resendText.setEnabled(true);

        // the running build must be in the allowed build versions list, else an upgrade is required
        final String[] supportedBuildVersions =DeviceUtil.splitList(MyIDsApplication.getMainConfig().getInitialConfig().getAllowedApplicationNames());

        SecureLog.info(TAG,"Pin response got");
        // The stripped application id is lower-cased before lookup. For example, if the list
        // splits to "x" and "y" and the id lower-cases to "z", the upgrade alert is posted, and
        // the PIN result is ignored.
        if(!TextUtils.isEmpty(MyIDsApplication.getMainConfig().getInitialConfig().getAllowedApplicationNames()) && supportedBuildVersions!=null && !Arrays.asList(supportedBuildVersions).contains(DeviceUtil.getStrippedApplicationId().toLowerCase())){
            Handler handler=new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    SecureLog.info(TAG,"This is an older build version . need to upgrade to latest");
                    if(getActivity()!=null)
                        AlertUtil.showAlert(getActivity(), getActivity().getResources().getString(R.string.allowed_application_name_error));
                    // Marks the version as unsupported in the initial config after the alert, and
                    // does so even when no activity is attached.
                    com.sydera.myids.app.MyIDsApplication.getMainConfig().getInitialConfig().setVersionOrAppNotSupported (true);
                }
            });


        }else {

            // "0" with a password fills the field, locks it when longer than five characters, and,
            // if the menu exists, disables Next and submits at once. "0" without a password only
            // toasts otp_msg.
            if (TextUtils.equals(details.username, "0")) {
                if (!TextUtils.isEmpty(details.password)) {
                    pinInput.setText(details.password);
                    if (details.password.length() > 5) {
                        pinInput.setEnabled(false); //read-only for valid OTP
                    }
                    Toast retryLogin = Toast.makeText(getActivity(),
                            R.string.pin_recvd_via_sms,
                            Toast.LENGTH_LONG);
                    retryLogin.show();
                    if (nextMenuItem != null) {
                        nextMenuItem.setEnabled(false); // do not allow next without OTP
                        submitPin();
                    }
                } else {
                    Toast retryLogin = Toast.makeText(getActivity(),
                            R.string.otp_msg,
                            Toast.LENGTH_LONG);
                    retryLogin.show();
                }
            } else if (details.username.equals("26010")) {
                errorText.setText(getResources()
                        .getString(R.string.getpwd_failed_sms));
                errorLayout.setVisibility(View.VISIBLE);

            } else if (TextUtils.equals(details.username, "25001")) {
                errorText.setText(getResources().getString(R.string.getpwd_org_notfound));
                errorLayout.setVisibility(View.VISIBLE);

            } else if (TextUtils.equals(details.username, "23007")) {
                errorText.setText(getResources()
                        .getString(R.string.getpwd_invitation_notallowed));
                errorLayout.setVisibility(View.VISIBLE);
            } else if (TextUtils.equals(details.username, "15001")) {
                errorText.setText(getResources()
                        .getString(R.string.getpwd_usernot_found));
                errorLayout.setVisibility(View.VISIBLE);
            } else if (TextUtils.equals(details.username, "24001")) {
                errorText.setText(getResources()
                        .getString(R.string.getpwd_error_othererrors));
                errorLayout.setVisibility(View.VISIBLE);
            } else {

                // The fallback branch sets the text by case. A "Parameter missing: 'User Name'"
                // server message gets username_missing_desc, "-1" gets a network toast chosen from
                // details.domain like getIdentityStatus does, and anything else gets
                // invalid_login_credentials.
                if (details.server
                        .equals("Parameter missing: 'User Name'")) {
                    errorText
                            .setText(R.string.username_missing_desc);

                } else if (details.username
                        .equals("-1")) {
                    if (TextUtils.isEmpty(details.domain)) {
                        Toast retryLogin = Toast.makeText(getActivity(),
                                R.string.network_unreachable,
                                Toast.LENGTH_LONG);
                        retryLogin.show();
                    } else {
                        if (details.domain
                                .startsWith("Connection")) {
                            Toast retryLogin = Toast.makeText(getActivity(),
                                    R.string.connection_failed,
                                    Toast.LENGTH_LONG);
                            retryLogin.show();
                        } else {
                            Toast retryLogin = Toast.makeText(getActivity(),
                                    R.string.exception_occurred,
                                    Toast.LENGTH_LONG);
                            retryLogin.show();
                        }
                    }
                } else {
                    errorText.setText(getResources()
                            .getString(R.string.invalid_login_credentials));
                }
                // The error layout is shown here as well as for the specific codes above.
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

}
