/*
 * Runs the onboarding screen where the user reviews the identities to be created and picks numbers
 * for them. Creating the view registers the fragment on EventBus and starts an SLS number lookup.
 * The onSlsNumbers reply stores the numbers, adds a free identity when none exists, rebinds the
 * list and clears the busy flag that gates Next. Tapping a row or the add button opens
 * CustomizeIDFragment with the numbers no other identity holds. Next calls submitSetup, which
 * starts one creation per identity; onCreatedIdentity counts the replies, sets up forwarding,
 * voicemail and SMS for each success, and opens the home screen once the count is reached.
 */
package com.sydera.myids.ui.onboarding.fragments;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.SetCallForwardingAction;
import com.sydera.myids.service.actions.RegisterVvmAction;
import com.sydera.myids.service.actions.CreateIdentityService;
import com.sydera.myids.service.actions.GetSlsNumbersAction;
import com.sydera.myids.service.actions.TdmSmsEnableAction;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.util.IconScreen;
import com.sydera.myids.ui.util.PlanProfile;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.OnboardingUtil;
import com.sydera.myids.util.PhoneUtil;

import app.branding.AuthSession;
import app.log.SecureLog;
import app.calllog.adapter.PlanListAdapter;
import app.contacts.events.ContactCard;
import app.contacts.events.ContactLists;
import app.contact.Identity;
import app.contact.ContactAvatarHelper;

import java.util.ArrayList;
import java.util.HashSet;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Screen shown during onboarding, where the user can select numbers
 *
 */

public class SetupIDFragment extends OnboardingFragment implements AdapterView.OnItemClickListener {

    private static final boolean DEBUG = false;
    public static final String TAG = "SetupIDFragment";
    private ListView planList;
    private ArrayList<ContactAvatarHelper> plans;
    private TextView welcomeText;
    Button addNewIdButton;
    private int setupState;
    LinearLayout rootLayout;
    /**
     * While true, the Next menu item does nothing. It is set when no unused SLS number is left or
     * the SLS lookup fails, and cleared only after a successful lookup.
     */
    private boolean busy;
    /**
     * Kept so showToast can cancel the previous status toast before showing a new one, which
     * leaves at most one on screen.
     */
    Toast statusToast;

    /**
     * pendingCount is the number of creations submitSetup started, and createdCount is the number
     * of replies received so far. onCreatedIdentity compares them to decide when onboarding is
     * finished.
     */
    int pendingCount = 0, createdCount = 0;


    /**
     * Sends one creation request per identity in the application's list. Each request uses the
     * default org id as username, the primary phone as emergency number and the saved PIN as
     * password. Replies arrive later, one at a time, in onCreatedIdentity.
     */
    private void submitSetup() {
        ArrayList<ContactAvatarHelper> _identityList = MyIDsApplication.getIdentityList();
        if (_identityList != null && _identityList.size() > 0) {
            // Both counters are reset here so that each press of Next waits for exactly as many
            // replies as requests sent. With three identities, the home screen opens on the
            // success reply that brings createdCount to 3.
            pendingCount = _identityList.size();
            createdCount = 0;
            for (ContactAvatarHelper o : _identityList) {
                ContactAvatarHelper identity = o;
                String number = identity.getTitle();
                // The plan sent is the numeric value of the identity's data source. The account id
                // goes out as the org name, and the tag as the last argument.
                int plan = identity.getDataSource().getValue();

                String orgName = identity.getAccountId();
                CreateIdentityService.startCreateIdentityWithPin(
                        PhoneUtil.digitsOnly(number),
                        MyIDsApplication.getMainConfig().getInitialConfig().getDefaultOrgId(),
                        MyIDsApplication.getSettingsStore().resolvePrimaryPhone(),
                        "true",
                        MyIDsApplication.getSettingsStore().getSavedPin(),
                        plan,
                        orgName,
                        identity.getTag()
                );
            }
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        } else {
            // With no identities in the list, one free identity on the device's own primary number
            // is created instead, labelled with the work string, but only if the configuration
            // allows creating identities. pendingCount is not set on this path, so it keeps its
            // earlier value (0 before any submit), and the first success reply already passes the
            // finish check.
            if (MyIDsApplication.getMainConfig().getInitialConfig().isCanCreateIdentities()) {
                String number = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
                int plan = PlanProfile.FREE.getValue();
                String label = getActivity().getResources()
                        .getString(R.string.onboarding_fragment_work);
                number = PhoneUtil.digitsOnly(number);
                String username = MyIDsApplication.getMainConfig().getInitialConfig().getDefaultOrgId();
                String emergencyNumber = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
                String password = MyIDsApplication.getSettingsStore().getSavedPin();
                String deviceName = MyIDsApplication.getSettingsStore().getDeviceName();
                // A new Identity row is inserted before the creation request is started.
                new Identity().insert();
                CreateIdentityService.startCreateIdentityWithPin(number, username,
                        emergencyNumber, "true", password, plan, label, deviceName);

            } else {
                Toast.makeText(getActivity(), R.string.must_add_id, Toast.LENGTH_LONG).show();

            }
        }
    }

    private void showToast(String text) {
        if (null != statusToast) {
            statusToast.cancel();
        }
        // Built on the application context rather than the activity, so the toast does not go
        // through getActivity when shown from an event handler.
        statusToast = Toast.makeText(MyIDsApplication.getContext(), text, Toast.LENGTH_SHORT);
        statusToast.show();
    }

    /**
     * Collects the SLS numbers not used by any identity yet; with none left, the array holds
     * the "No Numbers" placeholder and Next is held back.
     */
    private String[] getAvailableNumbers() {
        // Holds the numbers taken by identities other than the session identity. If no session
        // identity is set, nothing is added and every SLS number counts as free.
        HashSet<String> activeNumbers = new HashSet<>();
        ContactAvatarHelper selectedIdentity = getSessionConfig();
        // Look at all the existing identities
        for (ContactAvatarHelper i : plans) {
            String t = i.getTitle();
            // We don't count the current session identity so you could cycle a number back
            if (selectedIdentity != null && !TextUtils
                    .equals(t, selectedIdentity.getTitle())) {
                // Example: SLS numbers A, B, C, identities titled A and B, session identity A.
                // Only B is taken, so the result is A, C.
                activeNumbers.add(t);
            }
        }
        // Now cycle through the SLS numbers and collect the unused ones
        ArrayList<String> numbers = new ArrayList<>();
        // A null or empty stored SLS list leaves numbers empty, which leads to the placeholder
        // below.
        if (MyIDsApplication.getSettingsStore().getSlsNumbers() != null &&
                MyIDsApplication.getSettingsStore().getSlsNumbers().size() >
                        0) {
            for (String n : MyIDsApplication.getSettingsStore().getSlsNumbers()) {
                if (!activeNumbers.contains(n)) {
                    numbers.add(n);
                }
            }
        }
        ArrayList<String> result = numbers;
        // The returned array always holds at least one entry, so callers must look for the "No
        // Numbers" placeholder rather than a zero length, as the add button does. Reaching this
        // branch also sets busy, which blocks Next until a later successful SLS reply clears it.
        if (result.isEmpty()) {
            result.add("No Numbers");
            busy = true;
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Sets the add button and the welcome text from two counts: the rows in the plan list adapter
     * and the length of getAvailableNumbers, which can set busy as a side effect. fromSls says
     * whether the call follows an SLS reply; it only changes the text when the list has no rows.
     */
    private void updateFreeNumbersView(boolean fromSls) {
        int freeNumbersCount = 0;
        int AvailableNumbers = 0;
        if (planList.getAdapter() != null) {
            // Counts identity rows, not phone numbers. It stays 0 when no adapter has been set
            // because there were no identities.
            freeNumbersCount = planList.getAdapter().getCount();
        }
        SecureLog.info(TAG, "Total free id numbers " + freeNumbersCount);
        AvailableNumbers = getAvailableNumbers().length;
        SecureLog.info(TAG, "Total unused sls numbers " + getAvailableNumbers().length);
        if (AvailableNumbers > 0) {
            //if there are no identities
            if (plans.size() == 0) {
                addNewIdButton.setVisibility(View.VISIBLE);
            } else {
                addNewIdButton.setVisibility(View.GONE);
            }
            if (freeNumbersCount >= 1) {
                SecureLog.info(TAG, "Free numbers available");
                welcomeText.setVisibility(View.VISIBLE);
                welcomeText.setText(com.sydera.emmsdk.R.string.free_id_exclusively);
            } else {
                SecureLog.info(TAG, "No Free numbers are available");
                // Before the SLS reply an empty list is expected, so the text is hidden rather
                // than claiming no numbers exist. After the reply, the text states that no free
                // numbers are available.
                if (!fromSls) {
                    welcomeText.setVisibility(View.GONE);

                } else {
                    welcomeText.setVisibility(View.VISIBLE);
                    welcomeText.setText(R.string.no_free_numbers_available);

                }
            }
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike GONE in the branch above.
            addNewIdButton.setVisibility(View.INVISIBLE);
            if (freeNumbersCount >= 1) {
                SecureLog.info(TAG, "Free numbers available");
                welcomeText.setText(com.sydera.emmsdk.R.string.free_id_exclusively);
            } else {
                SecureLog.info(TAG, "No Free numbers are available");
                welcomeText.setText(R.string.no_free_numbers_available);
            }
        }

    }

    /**
     * Builds the screen and starts the SLS lookup whose reply arrives in onSlsNumbers.
     */
    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Register ourselves so that we can respond to the myids broadcast events
        EventBus.getDefault().register(this);

        String username = MyIDsApplication.getMainConfig().getInitialConfig().getDefaultOrgId();
        String password = MyIDsApplication.getSettingsStore().getSavedPin();
        String primaryNumber = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
        String alternateNumber = MyIDsApplication.getSettingsStore().getAlternateNumber();
        // The lookup uses the alternate number when one is saved and the primary number otherwise;
        // the primary number is still sent as its own argument.
        String phoneNumber = TextUtils.isEmpty(alternateNumber) ? primaryNumber : alternateNumber;
        GetSlsNumbersAction.start(getActivity(), username, password, primaryNumber, phoneNumber);

        View rootView = inflater.inflate(R.layout.fragment_setup_id, container, false);
        currentFragmentName = TAG;
        setActionBarTitle(getString(com.sydera.emmsdk.R.string.title_setup));
        welcomeText = (TextView) rootView.findViewById(R.id.setup_welcome_2);
        OnboardingUtil.applyLocalizedText(this, welcomeText, "setupmyids");

        setupState = MyIDsApplication.getMainConfig().getInitialConfig().getSetupState();
        addNewIdButton = (Button) rootView.findViewById(R.id.add_new_id);
        addNewIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Availability is rechecked at tap time. The screen opened here shows the free
                // numbers without letting the user pick among them, and it is not added to the
                // back stack.
                String[] availableNumbers = getAvailableNumbers();
                if (availableNumbers.length > 0 && !TextUtils.equals(availableNumbers[0], "No Numbers")) {
                    CustomizeIDFragment customizeIDFragment = new CustomizeIDFragment();
                    customizeIDFragment.setNumberSelectable(false);
                    customizeIDFragment.setNumbers(availableNumbers);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_place, customizeIDFragment, CustomizeIDFragment.class.getSimpleName());
                    fragmentTransaction.commit();
                } else {
                    AlertUtil.showNoNumbersAlert(getActivity(), getResources()
                            .getString(R.string.onboarding_no_numbers_available));
                }
            }
        });
        planList = (ListView) rootView.findViewById(R.id.list_plans);

        plans = MyIDsApplication.getIdentityList();
        if (plans.size() > 0) {
            PlanListAdapter adapter = new PlanListAdapter(getActivity(), R.layout.plan_item, plans);
            planList.setAdapter(adapter);
            planList.setOnItemClickListener(this);
            // The first identity becomes the session identity, so getAvailableNumbers treats its
            // number as free until a row is tapped.
            setSessionConfig(plans.get(0));
        }
        // Passes false because no SLS reply has arrived yet.
        updateFreeNumbersView(false);
        return rootView;
    }

    @Override
    public void onMAMDestroyView() {

        super.onMAMDestroyView();

        EventBus.getDefault().unregister(this);
    }


    /**
     * Handles each identity creation reply. firstName carries the result code, with "0" meaning
     * success, and lastName carries detail that is logged for unknown failures.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatedIdentity(ContactCard pair) {
        // The count is raised before the result is checked, so failed replies also advance toward
        // pendingCount, but only a success reply can open the home screen. With pendingCount 2, a
        // failure followed by a success reaches 2 and finishes; a success followed by a failure
        // stays here.
        createdCount++;
        if (TextUtils.equals(pair.firstName, "0")) {
            SecureLog.infoRedacted(
                    "SetupIDFragment", "Identity Created: " + pair.contact.getNumber() +
                            " " + pair.contact.getName());
            String emergencyNumber = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
            // In SMS-only forwarding mode, the locally saved forwarding number (empty string if
            // none) is sent once. It is then cleared and persisted so a later identity does not
            // reuse it.
            if (MyIDsApplication.getMainConfig().getInitialConfig().isCallForwardingEnabledSmsOnly()) {
                String number = MyIDsApplication.getMainConfig().getInitialConfig().getSaveLocalCfNumberForSmsOnly();
                SecureLog.info(TAG, "Locally saved CF number: " + number);
                if (null == number) {
                    number = "";
                }

                SetCallForwardingAction.start(
                        MyIDsApplication.getContext(),
                        MyIDsApplication.getSettingsStore().resolvePrimaryPhone(),
                        pair.contact.getSipPassword(),
                        pair.contact.getNumber(),
                        number

                );
                MyIDsApplication.getMainConfig().getInitialConfig().setSaveLocalCfNumberForSmsOnly("");
                MyIDsApplication.getMainConfig().getInitialConfig().saveSettings();
            }
            if (MyIDsApplication.getMainConfig().getInitialConfig().isEnableVvm()) {
                SecureLog.debug("VVM", ":" + pair.contact.getVmActive());

                // Voicemail registration needs VVM enabled in the configuration, voicemail allowed
                // and VVM on for the contact, and it is skipped in SMS-only mode. A contact
                // without voicemail permission only gets a warning.
                if (pair.contact.getVoicemailAllowed()) {
                    if (pair.contact.getVvmEnabled()) {
                        if (MyIDsApplication.getMainConfig().getInitialConfig().isCallForwardingEnabledSmsOnly()) {
                            SecureLog.info(TAG, "Don't call RegisterVVM adk for SMS only client");
                        } else {
                            RegisterVvmAction.startRegisterVvm(
                                    getActivity(),
                                    emergencyNumber,
                                    pair.contact.getSipPassword(),
                                    pair.contact.getNumber()
                            );
                        }
                    }
                } else {
                    SecureLog.warn(TAG, "VoiceMail not allowed");
                }
            }
            // Runs for every successful identity, whatever the forwarding and voicemail branches
            // did.
            saveIdentityLocally(emergencyNumber, pair.contact.getSipPassword(),
                    pair.contact.getNumber());
            if (createdCount >= pendingCount) {
                // doneOnboarding is passed as false. After starting home, the activity is finished
                // unless it is already finishing.
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.putExtra("doneOnboarding", false);
                startActivity(intent);
                if (!getActivity().isFinishing())
                    getActivity().finish();
            }
        } else {
            String errorInfo = "";
            // Each known result code maps to its own message, which is shown in an OK alert after
            // this chain.
            if (TextUtils.equals(pair.firstName, "23013")) {
                errorInfo = getResources()
                        .getString(R.string.device_number_same);
            } else if (TextUtils.equals(pair.firstName, "23014")) {
                errorInfo = getResources()
                        .getString(R.string.mml_already_in_use);
            } else if (TextUtils.equals(pair.firstName, "13000")) {
                errorInfo = getResources()
                        .getString(R.string.invalid_device_number);
            } else if (TextUtils.equals(pair.firstName, "23009")) {
                errorInfo =
                        getString(R.string.create_identity_nonumber).toString();
            } else if (TextUtils.equals(pair.firstName, "23008")) {
                errorInfo = getString(R.string.create_identity_many_ids)
                        .toString();
            } else if (TextUtils.equals(pair.firstName, "23006")) {
                errorInfo = getString(R.string.create_identity_invalid)
                        .toString();
            } else {
                // Unknown codes, and "-1" for an unreachable network, show a short toast instead
                // and return before the alert.
                String errorMsg = null;
                // Is this because the network could not be reached?
                if (TextUtils.equals(pair.firstName, "-1")) {
                    errorMsg =
                            getResources()
                                    .getString(R.string.network_unreachable);
                } else {
                    SecureLog.warn(TAG, "Create Identity Failed: " +
                            pair.firstName + " - " + pair.lastName);
                    errorMsg =
                            getResources()
                                    .getString(R.string.could_not_create_identity);
                }
                showToast(errorMsg);
                return;
            }
            AlertUtil.showOkAlert(errorInfo, getActivity());

        }
    }

    /**
     * Starts TdmSmsEnableAction for the new identity, passing whether enterprise TDM SMS is
     * enabled in the configuration.
     */
    private void saveIdentityLocally(String emergencyNumber, String sipPassword,
                                     String number
    ) {
        boolean isEnterpriseSmsEnabled = MyIDsApplication.getMainConfig().getInitialConfig()
                .isTdmSmsEnabled();
        TdmSmsEnableAction.start(emergencyNumber, sipPassword, number,
                isEnterpriseSmsEnabled);
    }

    /**
     * Respond to a click on a plan and display the available numbers to choose from
     *
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
     * android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Unlike the add button, a tapped row lets the user select a number. The transaction is
        // added to the back stack, so Back returns to this list.
        CustomizeIDFragment customizeIDFragment = new CustomizeIDFragment();
        //store the selected identity in session
        setSessionConfig(((PlanListAdapter) planList.getAdapter())
                .getItem(position));
        customizeIDFragment.setNumbers(getAvailableNumbers());
        customizeIDFragment.setNumberSelectable(true);
        // The available numbers are computed after the tapped row is stored as the session
        // identity, so the exclusion in getAvailableNumbers uses the tapped selection.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        String tag = CustomizeIDFragment.class.getSimpleName();
        fragmentTransaction.replace(R.id.fragment_place, customizeIDFragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_setup_id, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // While offline, every menu item is refused and false is returned; only Next is handled
        // beyond this point.
        if (!ConnectivityReceiver.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.network_offline,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (itemId == R.id.menu_next) {
            if (!busy) {
                SecureLog.debug(TAG, " Setup fragment NEXT");
                // A running sync only shows a wait message; setup still proceeds below.
                if (MyIDsApplication.isSyncRunning()) {
                    AlertUtil.displayToast(getString(R.string.processing_please_wait).toString());
                }
                if (MyIDsApplication.getIdentityList().size() > 0) {
                    // If the initial configuration is not marked configured, the item goes to the
                    // superclass instead of being submitted.
                    if (MyIDsApplication.getMainConfig().getInitialConfig().isConfigured()) {
                        submitSetup();
                    } else {
                        return super.onOptionsItemSelected(item);
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.must_add_id,
                            Toast.LENGTH_LONG).show();
                    return true;

                }
            }
        }
        return false;
    }

    /**
     * Called when the results from the GetSlsNumbersAction
     *
     * @param pairList the list of strings received
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSlsNumbers(final ContactLists pairList) {
        // Success needs result code "0" and at least one number. A "0" with an empty list falls
        // through to the no-numbers alert at the end.
        if (TextUtils.equals(pairList.title, "0") && pairList.numbers.size() > 0) {
            // Good result from the SLS, so save the list so that we know what numbers we
            // can use to create identities in the screens going forward
            MyIDsApplication.getSettingsStore().setSlsNumbers(pairList.numbers);
            ArrayList<ContactAvatarHelper> identityList = MyIDsApplication.getIdentityList();
            if (identityList == null)
                identityList = new ArrayList<ContactAvatarHelper>();
            // without identities, add a free one with the first SLS number
            if (identityList.size() == 0) {
                // When no identity exists, a single free identity on the first SLS number is added
                // with the work label, so Next has something to submit.
                String label = getActivity().getResources()
                        .getString(R.string.onboarding_fragment_work);
                identityList.add(
                        new ContactAvatarHelper(MyIDsApplication.getContext(), label, pairList.numbers.get(0),
                                AuthSession.FREE, PlanProfile.FREE, IconScreen.SETUP));

            }
            MyIDsApplication.setIdentityList(identityList);

            plans = identityList;
            // We now have some numbers to choose from so the setup screen should be updated
            planList = (ListView) getActivity().findViewById(R.id.list_plans);
            if (planList != null) {
                PlanListAdapter adapter = new PlanListAdapter(getActivity(),
                        R.layout.plan_item, identityList);
                planList.setAdapter(adapter);
                planList.setOnItemClickListener(this);
            }
            updateFreeNumbersView(true);
            // busy is cleared only after updateFreeNumbersView, because the getAvailableNumbers
            // calls inside it can set busy. Reversing the two lines could leave Next blocked after
            // a good reply.
            busy = false;
            return;
        }
        // Organization not found
        if (TextUtils.equals(pairList.title, "25014")) {
            String orgName = MyIDsApplication.getMainConfig().getInitialConfig().getCompanyTitle();
            AlertUtil.showOkAlert(String.format(getResources()
                    .getString(R.string.getsls_org_notfound), orgName), getActivity());
            busy = true;

        } else if (TextUtils.equals(pairList.title, "24002")) {
            AlertUtil.showOkAlert(getResources()
                    .getString(R.string.getsls_error_othererrors), getActivity());
            busy = true;

        } else {
            AlertUtil.showNoNumbersAlert(getActivity(), getResources()
                    .getString(R.string.onboarding_no_numbers_available));
            busy = true;

        }
    }

}
