/*
 * Runs the onboarding step where the user types a code and submits it for evaluation. A text
 * watcher enables the Next menu item only when the text holds a non-digit. Tapping Next checks
 * connectivity and hands the trimmed code to MarketCodeHandler, while the no-code link sets a
 * submit-pending flag and passes Next straight to the base class. The result comes back as a
 * ContactOptions event on the EventBus, and handleMarketCodeEval either advances the flow or shows
 * an error. The code is saved on pause and restored on resume, and the EventBus registration lasts
 * from onMAMCreateView to onMAMDestroyView.
 */
package com.sydera.myids.ui.onboarding.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.MarketCodeHandler;
import com.sydera.myids.service.actions.SetThemeAction;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.onboarding.OnboardingActivity;
import com.sydera.myids.ui.util.MoviusGenricEditText;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.DeviceUtil;

import app.log.SecureLog;
import app.contacts.events.ContactOptions;
import app.contact.GlobalSettings;
import app.contact.Identity;

import java.util.Arrays;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MarketCodeFragment extends OnboardingFragment {

    private Menu menu;
    private MenuItem nextMenuItem;
    private TextInputEditText inputField;
    private MoviusGenricEditText marketCodeInput;
    private static final String TAG = "MarketCodeFragment";
    private TextView noMarketCodeView;
    private AlertDialog dialog = null;

    public MarketCodeFragment() {
        enabled = false;
    }

    /**
     * Calls the base class's handling for Next rather than this class's override, so no code is
     * read, checked or sent on this path. nextMenuItem stays null until the options menu has been
     * created.
     */
    public View.OnClickListener noMarketCodeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            MyIDsApplication.getSettingsStore().setSubmitPending(true);
            MarketCodeFragment.super.onOptionsItemSelected(nextMenuItem);
        }
    };

    public TextWatcher marketCodeTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The menu item exists only after onMAMCreateOptionsMenu has run, so edits made before
            // then change nothing here.
            if (nextMenuItem != null) {
                // Any edit clears the pending flag set by the no-code link, so a typed code
                // replaces that path.
                MyIDsApplication.getSettingsStore().setSubmitPending(false);

                // TextUtils.isDigitsOnly returns true for an empty string as well as for a code
                // like 12345, so Next stays disabled in both cases. It is enabled as soon as any
                // other character appears, as in AB12.
                if (TextUtils.isDigitsOnly(s)) {
                    nextMenuItem.setEnabled(false);
                } else {
                    nextMenuItem.setEnabled(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Receives the evaluation result that follows MarketCodeHandler.start, on the UI thread
     * because of ThreadMode.MAIN. The checks run in order: allowed application names, minimum
     * client version, SSL handshake error, then success or failure. Only the first check that
     * matches takes effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMarketCodeEval(ContactOptions contactOptions) {
        // splitList turns the allowed-names setting into an array. When the setting is non-empty,
        // the lowercased stripped application id must appear in that array, or the error message
        // is stored and an alert is shown.
        String[] appVersion = DeviceUtil.splitList(MyIDsApplication.getMainConfig().getGlobalSettings().getAllowedApplicationNames());
        final String Version = MyIDsApplication.getMainConfig().getGlobalSettings().getMinimumClientVersion();
        // Allowed application names are set but do not include the current app version
        if (!TextUtils.isEmpty(MyIDsApplication.getMainConfig().getGlobalSettings().getAllowedApplicationNames()) && appVersion != null && !Arrays.asList(appVersion).contains(DeviceUtil.getStrippedApplicationId().toLowerCase())) { new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SecureLog.info(TAG, "This is an older build version . need to upgrade to latest");
                    String errorMessage = getResources().getString(R.string.allowed_application_name_error);
                    MyIDsApplication.getSettingsStore().setErrorMessage(errorMessage);
                    if (getActivity() != null) {
                        AlertUtil.showAlert(getActivity(), getResources().getString(R.string.allowed_application_name_error));
                    }
                }
            });
        } else if (!TextUtils.isEmpty(Version) && (!DeviceUtil.isVersionSupported(Version))) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SecureLog.info(TAG,"This is an older build version . need to upgrade to latest");
                    String errorMessage = getResources().getString(R.string.minimum_client_version_error);
                    MyIDsApplication.getSettingsStore().setErrorMessage(errorMessage);
                    if (getActivity() != null) {
                        AlertUtil.showAlert(getActivity(), getResources().getString(R.string.minimum_client_version_error));
                    }
                }
            });
        } else {
        // The text carried in last is tested for an SSL handshake error. A match marks the
        // certificate as not valid locally, shows an alert and returns, so the success and failure
        // handling below is skipped.
        String firstValue = contactOptions.last;
        if (firstValue != null && DeviceUtil.isSslHandshakeError(firstValue)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SecureLog.info(TAG, "We got SSL Handshake certificate exception...displaying the alert message");
                    SecureLog.info(TAG, "Previous value of SSL certification: "+ MyIDsApplication.getMainConfig().getGlobalSettings().isCertificateNotValid() );
                    MyIDsApplication.getMainConfig().getGlobalSettings().setCertificateNotValidLocal(true);
                    if(getActivity()!=null)
                        AlertUtil.showAlert(getActivity(), getResources().getString(R.string.ssl_handshake_exception));
                    else
                        if(getActivity()!=null && !getActivity().isFinishing())
                            getActivity().finish();
                }
            });
            return;
        }

        // A favorite value of true is handled as a successful evaluation. The local certificate
        // flag is cleared, an active first identity becomes the current one, and onboarding moves
        // on.
        if (contactOptions.favorite) 
        {
            SecureLog.info(TAG, "Previous value of SSL certification: "+ MyIDsApplication.getMainConfig().getGlobalSettings().isCertificateNotValid() );
            GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
            MyIDsApplication.getMainConfig().getGlobalSettings().setCertificateNotValidLocal(false);

            // make the first identity the current one once it is ready
            if (globalSettings.isPrimaryLine() && !globalSettings.isUseAdkIdentities()) {
                // The identity is looked up under key "1". A number still holding the placeholder
                // "[mobile]" is replaced with the resolved primary phone before the active check
                // runs.
                if (MyIDsApplication.getMainConfig().getIds().size() > 0) {
                    Identity identity = MyIDsApplication.getMainConfig().getIds().get("1");
                    if (TextUtils.equals(identity.getNumber(), "[mobile]"))
                        identity.setNumber(MyIDsApplication.getSettingsStore().resolvePrimaryPhone());
                    if (identity.getActive()) {
                        globalSettings.setConfiguredWithSetup(true, null);
                        globalSettings.setCurrentIdentityLocal(identity.getRowId());
                        globalSettings.saveSettings();
                        // Writing "success" under this class's simple name records that this step
                        // is done in the prefs map. close() is called only after the row id has
                        // been read and the settings have been saved.
                        String fragmentName = getClass().getSimpleName();
                        identity.close();
                        MyIDsApplication.getSettingsStore().getPrefsMap().put(fragmentName, "success");
                    }
                }
            }

            // continue to the next screen
            if (nextMenuItem != null) {

                // This calls the base class's handler directly, because this class's override
                // would start another evaluation of the code instead of advancing.
                super.onOptionsItemSelected(nextMenuItem);
            }
            ((OnboardingActivity) getActivity()).applyCurrentTheme();

            // applying updated theme
            SetThemeAction.start(getActivity(), getActivity().getTheme().toString());

        }  else {

            // On failure, the code in first selects the alert text, and any code not listed falls
            // back to the invalid-code message. The code "-1" instead shows a toast chosen from
            // the text in last (empty, starting with "Connection", or anything else) and returns
            // without an alert.
            String message;

            if (TextUtils.equals(contactOptions.first, "25001")) {
                message = getResources().getString(R.string.marketcode_error_orgnotfound);
            } else if (TextUtils.equals(contactOptions.first, "24001")) {
                message = getResources().getString(R.string.marketcode_error_othererrors);
            } else if (TextUtils.equals(contactOptions.first, "-1")) {
                if (TextUtils.isEmpty( contactOptions.last)) {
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
                return;
        }
    }}
    /**
     * Keeps the Next item so the text watcher can enable or disable it and the success path and
     * no-code link can pass it to the base class.
     */
    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.menu_mktcd, menu);
        nextMenuItem = menu.findItem(R.id.menu_next);
    }

    @Override
    @Nullable
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // Without this call, onMAMCreateOptionsMenu is never invoked and nextMenuItem stays null.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_market_code, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar()
                .setTitle(String.format(getString(R.string.market_code_title_bar),
                        getString(R.string.app_name)));
        currentFragmentName="MarketCodeFragment";

        marketCodeInput = (MoviusGenricEditText) view.findViewById(R.id.market_code);
        noMarketCodeView = (TextView) view.findViewById(R.id.no_market_code);

        marketCodeInput.addTextChangedListener(marketCodeTextWatcher);
        noMarketCodeView.setOnClickListener(noMarketCodeClickListener);

        // The fragment is registered here and unregistered in onMAMDestroyView, so results that
        // arrive while no view exists are not delivered to it.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onMAMDestroyView() {
        super.onMAMDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

        // The trimmed code goes to the settings store, which onMAMResume reads back, and also
        // becomes the local access code in global settings.
        String enteredCode = marketCodeInput.getText().toString().trim();

        MyIDsApplication.getSettingsStore().setMarketCode(enteredCode);
        MyIDsApplication.getMainConfig().getGlobalSettings().setAccessCodeLocal(enteredCode);

    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        // set the edit text's value to the saved Market Code
        String defaultValue = "";
        if (MyIDsApplication.getSettingsStore().getMarketCode() != null) {
            defaultValue = MyIDsApplication.getSettingsStore().getMarketCode().trim();
        }

        // Setting the text fires the text watcher. If the menu item exists, this recomputes Next's
        // enabled state and clears the submit-pending flag.
        marketCodeInput.setText(defaultValue);
        // The cursor is placed at the end of a restored code, for example at position 5 for ABC12,
        // or at 0 when there is no code.
        if (TextUtils.isEmpty(defaultValue) == true) {
            marketCodeInput.setSelection(0);
        } else {
            marketCodeInput.setSelection(defaultValue.length());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Connectivity is checked before the item id, so every menu item is refused with a short
        // toast while offline.
        if (ConnectivityReceiver.isConnected(getActivity()) == false) {
            Toast.makeText(getActivity(), R.string.network_offline, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (id == R.id.menu_next) {
            // A code that is empty after trimming is not sent; the user is prompted to enter one
            // instead.
            String enteredCode = marketCodeInput.getText().toString().trim();
            if (TextUtils.isEmpty(enteredCode) == false) {
                // evaluate market code
                if (MyIDsApplication.getMainConfig().getGlobalSettings().isShowToastWhileOnboarding() == true) {
                    AlertUtil.displayToast(getString(R.string.processing_please_wait).toString());
                }
                enteredCode = enteredCode.trim();
                SecureLog.debug(TAG,"calling startActionEvaluateMarketCode(" + enteredCode + ")");
                // Starts the evaluation asynchronously. Its outcome arrives later in
                // handleMarketCodeEval.
                MarketCodeHandler.start(enteredCode);
            } else {
                Toast.makeText(getActivity(), R.string.enter_access_code, Toast.LENGTH_SHORT).show();
            }
            // Returns false on every path, including after an evaluation has been started.
            return false;
        } else {
            return false;
        }
    }
}
