/*
 * Base class for onboarding screens that walks the configured onboarding flow and shares agent-app
 * state across every screen. To navigate, it asks the application's onboarding flow for the target
 * that follows a screen name. It then either swaps in the fragment for that target through
 * OnboardingActivity, or starts the activity the target maps to and finishes the host. Creation
 * and resume check whether the agent package is installed and bind a ServiceConnector that
 * requests credentials. The answer arrives in onDetailsLoaded, which fills the static fields,
 * submits the market code and moves to the agent screen. Resume records the visible screen's name
 * in the settings store so that callback can tell which screen is showing.
 */
package com.sydera.myids.ui.onboarding.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.intune.mam.client.app.MAMFragment;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.MarketCodeHandler;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.onboarding.OnboardingActivity;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.OnboardingUtil;
import com.sydera.myids.util.ServiceConnector;
import com.sydera.myids.util.ThemeUtils;

import app.log.SecureLog;
import app.ui.callbacks.ContactDetailsCallback;
import app.contact.ContactAvatarHelper;

/**
 * Implements ContactDetailsCallback so a ServiceConnector bound with this instance can deliver
 * agent credentials to onDetailsLoaded.
 */
public class OnboardingFragment extends MAMFragment implements ContactDetailsCallback{

    private static final String TAG = "OnboardingFragment";
    /**
     * Maps screen names from the flow to classes, for createActivityIntent and getClassByName.
     */
    protected OnboardingUtil navigator = new OnboardingUtil();
    /**
     * Static, so one session config is shared by every onboarding screen and outlives each
     * fragment instance.
     */
    private static ContactAvatarHelper sessionConfig;
    /* Tags of onboarding and login screens*/
    private static final String movAgentInstalledTag = "MoviusAgentInstalledFragment";
    private static final String movAgentNotInstalledTag = "MoviusAgentIsNotInstalled";
    private static final String callForwardSmsTag = "CallForwardingFragmentSMSOnly";
    private static final String noCallForwardSmsTag = "NoCallForwardingFragmentSMSOnly";

    /* configuration state reported by the agent app */
    public static boolean isConfigured = false;
    /* user name reported by the agent app */
    public static String userName = "";
    /* market code reported by the agent app */
    public static String marketCode = "";
    /* device number reported by the agent app */
    public static String deviceNumber="";
    /* checks is movius data split package is installed */
    public static boolean agentInstalled = false;


    protected boolean enabled = true;


    /**
     * Set by the first onDetailsLoaded callback that navigates, so later callbacks skip navigation
     * while it stays true.
     */
    public static boolean postHandled = false;

    /**
     * Cleared on each resume and set on each agent callback.
     */
    public static boolean dataPosted = false;

    public static boolean pendingFlag = false;

    public static String[] requiredPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.USE_SIP,
            Manifest.permission.WRITE_CONTACTS};

    public static String[] optionalPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.USE_SIP,
    };

    protected String currentFragmentName = null;
    private Activity hostActivity;
    ServiceConnector agentConnector;


    /**
     * Gets the stored session config
     */
   protected static ContactAvatarHelper getSessionConfig()
    {
        return sessionConfig;

    }
    /**
     * Stores the session config and passes it to the application
     */
    protected static void setSessionConfig(ContactAvatarHelper sessionConfig)
    {
        OnboardingFragment.sessionConfig = sessionConfig;
        MyIDsApplication.setSelectedEntry(OnboardingFragment.sessionConfig);
    }

    public boolean isEnabled() {
        return enabled;
    }



    /**
     * Stores the agent-reported market code untrimmed and marks it unvalidated before the
     * connectivity check, so even offline or empty input leaves an unvalidated value in settings.
     * Only a non-empty code while online is trimmed and sent to MarketCodeHandler; for example "
     * ab12 " is saved with its spaces but evaluated as "ab12". Any exception is logged and
     * swallowed.
     */
    public void submitMarketCode() {
        try {
            String mcode = OnboardingFragment.marketCode;
            MyIDsApplication.getSettingsStore().setMarketCode(mcode);
            MyIDsApplication.getSettingsStore().setMarketCodeValidated(false);
            if (!ConnectivityReceiver.isConnected(getActivity())) {
                Toast.makeText(
                        getActivity(),
                        R.string.network_offline,
                        Toast.LENGTH_SHORT).show();

            } else if (!TextUtils.isEmpty(mcode)) {

                // The wait toast is optional and governed by the initial config.
                if (MyIDsApplication.getMainConfig().getInitialConfig().isShowToastWhileOnboarding()) {
                    AlertUtil.displayToast(getString(R.string.processing_please_wait).toString());
                }
                String marketCode = mcode.trim();
                SecureLog.debug(TAG, "calling startActionEvaluateMarketCode(" + marketCode + ")");

                MarketCodeHandler.start(marketCode);
            }
        } catch (Exception e) {
            SecureLog.error(TAG,
                    "checkMovAgentDetails exception : " + e);
        }
    }

    /**
     * The host must be an OnboardingActivity or the cast throws.
     */
    protected void finishOnboarding(){
        ((OnboardingActivity)getActivity()).clearBackStack();
    }



    /**
     * Null when the fragment is detached or the activity has no support action bar; the host must
     * be an AppCompatActivity.
     */
    ActionBar getActionBar() {
        ActionBar actionBar = null;

        if (getActivity() != null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            actionBar = activity.getSupportActionBar();
        }
        return actionBar;
    }



    /**
     * Asks the onboarding flow whether the named screen should be shown.
     */
    public boolean isAllowed(String screen) {
        return MyIDsApplication.getOnboarding().shouldShowScreen(screen);
    }

    /**
     * Gives the flow's failure target for key, as opposed to its next or back target.
     */
    protected String resolveKey(String key) {
        return MyIDsApplication.getOnboarding().getFailureTarget(key);
    }

    protected String getNextFragmentName(String fragmentName) {
        return MyIDsApplication.getOnboarding().getNextTarget(fragmentName);
    }

    /**
     * Returns the fragment for the target that follows fragmentName in the flow, not for
     * fragmentName itself; createFragment("PaymentMethodFragment") builds whatever screen the flow
     * lists after the payment screen.
     */
    protected Fragment createFragment(String fragmentName) {
        String nextFragment = MyIDsApplication.getOnboarding().getNextTarget(fragmentName);
        SecureLog.info(OnboardingUtil.class.getName(),"fragment: " + fragmentName + "    next: " + nextFragment);
        return OnboardingActivity.getFragmentFromName(nextFragment);
    }

    /**
     * Like createFragment, resolves the target after activityName and turns it into an explicit
     * intent through the navigator.
     */
    protected Intent createActivityIntent(String activityName) {
        String nextActivity = MyIDsApplication.getOnboarding().getNextTarget(activityName);
        SecureLog.info(OnboardingUtil.class.getName(),"activity: " + activityName + "    next: " + nextActivity);
        Class clazz = navigator.getScreenClass(nextActivity);
        Intent activityIntent = new Intent(MyIDsApplication.getContext(), clazz);
        return activityIntent;
    }

    protected OnboardingActivity getOnboardingActivity() {
        return (OnboardingActivity) getActivity();
    }

    /**
     * Resolves the given name directly, without stepping to the next target.
     */
    public Class getClassByName(String name) {
        return navigator.getScreenClass(name);
    }

    protected OnboardingUtil getNavigator() {
        return navigator;
    }

    /**
     * Reads a raw value from the settings store's preference map.
     */
    public String getProperty(String key) {
        return MyIDsApplication.getSettingsStore().getPrefsMap().get(key);
    }

    /**
     * Function to check application available in the system
     * @param targetPackage
     * @return
     */
    public boolean isPackageInstalled(String targetPackage) {
        // Default message for the not-found case: NameNotFoundException falls through to log it
        // and return false.
        String errorString = "package name is not installed";
        try
        {
            // Without an attached activity there is no package manager to ask, so the answer is
            // false and nothing is logged.
            if(getActivity() != null)
            {
                // Reaching the return means the lookup found the package.
                com.microsoft.intune.mam.client.content.pm.MAMPackageManagement.getPackageInfo(((AppCompatActivity) getActivity()).getPackageManager(), targetPackage, PackageManager.GET_ACTIVITIES);
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {

            //Do Nothing
        }catch (Exception e){
            errorString = "InstalledOrNot exception : " + e.getMessage();
        }
        SecureLog.error(TAG, errorString);
        return false;
    }
    /**
     * Base screens never ask to be skipped; subclasses can override.
     */
    public boolean shouldSkip()  { return false; }

    /**
     * The screen that back leads to from the named screen in the flow, as written there: it may
     * be a command such as "command:exit". Null for a screen the flow does not know.
     */
    public String getPreviousFragmentName(String fragmentName) {
        return MyIDsApplication.getOnboarding().getBackTarget(fragmentName);
    }
    /**
     * Keeps the host so goToNextScreen can still reach it when getActivity() is null, then
     * advances at once.
     */
    public void attachActivity(Activity hostActivity) {
        this.hostActivity = hostActivity;
        goToNextScreen();
    }


    /**
     * Advances from this screen, named by its class simple name, to the flow's next target. A
     * target containing "Fragment" is swapped in via OnboardingActivity; one containing "Activity"
     * is started and the host finished. Any exception, including from a null next target, is
     * logged and navigation stops.
     */
    public void goToNextScreen()
    {
        try
        {
            Activity activity = null;
            Fragment fragment = null;

            String currentFragmentName = this.getClass().getSimpleName();
            String nextFragmentName = getNextFragmentName(currentFragmentName);
            SecureLog.info(TAG,"Next is: " + nextFragmentName);
            SecureLog.info(TAG,"Device Movius Agent installed: " + agentInstalled);
            // When the next target is the state-selection screen and the config enables it, both
            // the fragment and the name checked below come from the target that follows that
            // screen.
            if(nextFragmentName.equalsIgnoreCase("OrbicSelectStateFragment") && MyIDsApplication.getMainConfig().getInitialConfig().isOrbicSelectStateEnabled())
            {
                currentFragmentName = "OrbicSelectStateFragment";
                nextFragmentName = getNextFragmentName(currentFragmentName);
                fragment = createFragment(currentFragmentName);

            }else{
                fragment = createFragment(this.getClass().getSimpleName());
            }
            if (nextFragmentName.contains("Fragment")) {
                SecureLog.info(TAG,"Next Fragment name is " + nextFragmentName);
                SecureLog.info(TAG,"FragmentName is " + fragment);
                // Falls back to the stored host when detached; a host that is not an
                // OnboardingActivity makes the cast throw into the catch below.
                activity = (OnboardingActivity) getActivity();
                if (activity == null)
                {
                    activity = (OnboardingActivity) hostActivity;
                }
                // The terms screen is the only fragment target swapped with the third flag set.
                if(nextFragmentName.equals("AcceptTermsFragment"))
                {
                    ((OnboardingActivity)activity).swapFragment(fragment, true,true);
                }
                else
                {
                    if(nextFragmentName.equalsIgnoreCase(movAgentInstalledTag))
                    {
                        // The installed-agent screen needs both the package and a configured
                        // agent; otherwise the screen after the not-installed name is used.
                        if(!agentInstalled || !OnboardingFragment.isConfigured) {
                            SecureLog.info(TAG, "tag: " + movAgentNotInstalledTag);
                            fragment = createFragment(movAgentNotInstalledTag);
                            SecureLog.info(TAG, "Fragment  is:" + fragment);
                        }
                    }
                    else if (nextFragmentName.equalsIgnoreCase(callForwardSmsTag))
                    {
                        // Call forwarding needs an SMS-only client with SMS-only forwarding
                        // enabled; otherwise the screen after the no-forwarding name is shown.
                        if (!MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient() || !MyIDsApplication.getMainConfig().getInitialConfig().isCallForwardingEnabledSmsOnly()) {
                            SecureLog.info(TAG, "tag: " + noCallForwardSmsTag);
                            fragment = createFragment(noCallForwardSmsTag);
                            SecureLog.info(TAG, "Fragment  is:" + fragment);
                        }
                    }
                    ((OnboardingActivity)activity).swapFragment(fragment, true,false);
                }
            }
            else if(nextFragmentName.contains("Activity")) {
                // Uses currentFragmentName, which the state-selection branch may have replaced, so
                // the intent matches nextFragmentName.
                Intent intent = createActivityIntent(currentFragmentName);
                if (nextFragmentName.contains("HomeActivity")) {
                    intent.putExtra("doneOnboarding", false);
                }
                startActivity(intent);
                // The host is finished so back does not return into onboarding; the isFinishing
                // check avoids finishing it twice.
                if(!getActivity().isFinishing())
                {
                    getActivity().finish();
                }
            }
        }
        catch(Exception ex)
        {
            SecureLog.error(TAG,"Exception in OnNextFragment: "+ex);
        }


    }


    /**
     * Shows the screen that follows this one in the flow. Unlike goToNextScreen, it applies no
     * state-selection, agent or call-forwarding substitutions and does not finish the host after
     * starting an activity.
     */
    public void openCurrentScreen() {
        Fragment fragment = null;

        String currentFragmentName = this.getClass().getSimpleName();
        String nextFragmentName = getNextFragmentName(currentFragmentName);

        if (nextFragmentName.contains("Fragment")) {
            fragment = createFragment(currentFragmentName);
            ((OnboardingActivity)getActivity()).swapFragment(fragment, true,false);
        }
        else if(nextFragmentName.contains("Activity")) {
            Intent intent = createActivityIntent(currentFragmentName);
            startActivity(intent);
        }
    }

    /**
     * Shows the title as a bold custom view on the action bar.
     *
     * @param titleName
     */
    protected void setActionBarTitleView(final String titleName) {
        try {
            TextView coustomActionBar = null;
            ActionBar actionBar = getActionBar();
            // Builds the view only when both an action bar and an activity exist; otherwise
            // nothing changes.
            if ((actionBar != null) && (getActivity() != null)) {
                coustomActionBar = new MAMTextView(getActivity());
                coustomActionBar
                        .setLayoutParams(new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT));
                coustomActionBar.setText(titleName);
                int theme=ThemeUtils.getNoActionBarTheme();
                SecureLog.debug(TAG, "setCurrentTheme() - theme: " + (theme == R.style.Theme_NoActionBarTheme ? "Dark" : "Light"));
                // White text when the app is in dark theme or the no-action-bar theme is the dark
                // variant, black otherwise.
                coustomActionBar.setTextColor(ThemeUtils.isDarkTheme() || theme == R.style.Theme_NoActionBarTheme ? Color.WHITE : Color.BLACK);
                coustomActionBar.setTypeface(coustomActionBar.getTypeface(),
                        Typeface.BOLD);
                coustomActionBar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                // This form of setDisplayOptions replaces every display flag, so the standard
                // title and up arrow disappear and only the custom view shows; setActionBarTitle
                // reverses this.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setCustomView(coustomActionBar);
            }
        } catch (Exception e) {
            SecureLog.error(TAG,
                    "setActionBarTitleSize exception : " + e.getMessage());
        }
    }

    /**
     * Does nothing when detached or without a support action bar.
     */
    public void setHomeUpEnabled(boolean display) {
        ActionBar actionBar = null;
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            actionBar = activity.getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(display);
        }
    }

    /**
     * Sets actionbar title, shown in place of a custom title view that an earlier screen set.
     *
     * @param title the action bar title.
     */
    public void setActionBarTitle(final String title) {
        try {
            if (getActivity() != null) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                if (activity != null) {
                    ActionBar actionBar = activity
                            .getSupportActionBar();
                    if (actionBar != null) {
                        // The masked form turns the title on and the custom view off, leaving
                        // other flags such as home-as-up as they were.
                        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                        actionBar.setTitle(title);
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "setTitle exception : " + e.getMessage());
        }
    }

    /**
     * This method used to Start Agent Service
     */
    public void startAgentService()
    {
        try
        {
            // Needs agentInstalled set first, which onMAMCreate does; the connector is kept so
            // onMAMResume can rebind it instead of building a new one.
            if(agentInstalled && getActivity() != null){
                SecureLog.info(TAG,"MoviusAgent service in binded");
                agentConnector = new ServiceConnector(getActivity());
                agentConnector.bind(this);
                agentConnector.requestCredentials();
            }
        }
        catch(Exception ex)
        {
            SecureLog.error(TAG,"startMoviusAgentService exception : "+ex);
        }
    }
    /**
     * This method used to Stop Agent Service
     */
    public void stopAgentService()
    {
        // Unbinds through a new connector for the current activity; does nothing when the agent
        // package was not found at the last check.
        if(agentInstalled){
            SecureLog.info(TAG,"MoviusAgent service in unbinded");
            ServiceConnector connector = new ServiceConnector(getActivity());
            connector.unbind();
        }
    }

    /**
     * Unlike createFragment, builds the fragment for fragmentTag itself; an unknown tag gives null
     * and nothing happens, and other errors are logged.
     */
    public void swapFragment(String fragmentTag) {
        try{
            OnboardingActivity activity = (OnboardingActivity)getActivity();
            Fragment fragment = OnboardingActivity.getFragmentFromName(fragmentTag);
            if(fragment!=null){
                activity.swapFragment(fragment, true, false);
            }
        }catch (Exception e){
            SecureLog.error(TAG,"Exception in swapFragment: "+e);
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        /*
         * Check for agent package install
         */
        agentInstalled = isPackageInstalled("com.sydera.datasplitbilling");
        startAgentService();
    }

    @Override
    public void onMAMDestroy() {

        try {
            super.onMAMDestroy();
            SecureLog.info(TAG,
                    "onDestroy...");
            // Clears the visible-screen name read by onDetailsLoaded and drops this screen from
            // the activity's cache.
            MyIDsApplication.getSettingsStore().setCurrentFragmentName("");

            OnboardingActivity.cacheFragment(currentFragmentName, null);
        } catch (Exception e) {
            SecureLog.error(TAG,
                    "onDestroy  exception: " + e);
        }

    }

    @Override
    public void onMAMResume() {
        try {
            super.onMAMResume();
            SecureLog.info(TAG,
                    "onResume...!!");
            /*Check for agent package install*/
            agentInstalled = isPackageInstalled("com.sydera.datasplitbilling");
            if(agentInstalled){
                if(agentConnector!=null){
                    SecureLog.info(TAG, "connector is not null");
                    // Agent-reported values are cleared before asking again, so screens see empty
                    // data until onDetailsLoaded refills them; the two branches differ only in
                    // whether a connector must be created first.
                    OnboardingFragment.isConfigured = false;
                    OnboardingFragment.marketCode = "";
                    OnboardingFragment.userName = "";
                    OnboardingFragment.deviceNumber = "";

                    agentConnector.bind(this);
                    agentConnector.requestCredentials();

                }else{
                    SecureLog.info(TAG, "Connector is null");
                    OnboardingFragment.isConfigured = false;
                    OnboardingFragment.marketCode = "";
                    OnboardingFragment.userName = "";
                    OnboardingFragment.deviceNumber = "";

                    agentConnector = new ServiceConnector(getActivity());
                    agentConnector.bind(this);
                    agentConnector.requestCredentials();
                }
            }
            // Cleared so that only a callback after this resume counts as posted.
            dataPosted = false;
            // Records this screen's name, which subclasses such as SIMNotDetectedFragment set, for
            // onDetailsLoaded to read.
            MyIDsApplication.getSettingsStore().setCurrentFragmentName(currentFragmentName);
        } catch (Exception e) {
            SecureLog.error(TAG, "onResume() exception: " + e);
        }
    }

    @Override
    public void onMAMStop() {
        super.onMAMStop();
        SecureLog.info(TAG,
                "OnStop() called..!!");
    }

    /**
     * Listener for menu item selection.
     *
     * @param item The menu item that was selected.
     * @return A boolean value.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // menu_next advances; every item, that one included, still goes to super and its result is
        // returned.
        if (item != null) {
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.menu_next:
                    goToNextScreen();
                    break;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /*Implemented this method to receive callback from agent app service*/
    @Override
    public void onDetailsLoaded(boolean isConfigured, String ip, String username, String password, String org, String market_code, String deviceNo) {

        // Logs the reported details with the password masked, then copies them into the shared
        // statics.
        try {
            SecureLog.debug(TAG,": post");
            OnboardingFragment.dataPosted = true;
            SecureLog.infoStrict(TAG,": UserName: " + username);
            SecureLog.infoStrict(TAG,": Password: " + (TextUtils.isEmpty(password) ? "" : "****"));
            SecureLog.infoStrict(TAG,": IP: " + ip);
            SecureLog.infoStrict(TAG,": isConfigured: " + isConfigured);
            SecureLog.infoStrict(TAG,": ORG: " + org);
            SecureLog.infoStrict(TAG, ": MarketCode: "+market_code);
            SecureLog.infoStrict(TAG, ": DeviceNumber: "+deviceNo);
            OnboardingFragment.marketCode = market_code;
            OnboardingFragment.isConfigured = isConfigured;
            OnboardingFragment.userName = username;
            OnboardingFragment.deviceNumber = deviceNo;


            // Because dataPosted was just set, the navigation runs only while postHandled is
            // false, and the first such callback sets it.
            if(dataPosted && !postHandled){
                postHandled = true;
                OnboardingActivity activity = (OnboardingActivity)getActivity();
                String frmName = MyIDsApplication.getSettingsStore().getCurrentFragmentName();
                String contactPermission = ContactAccessPermissionFragment.class.getSimpleName();
                String movInstalledFrame = MoviusAgentInstalledFragment.class.getSimpleName();
                SecureLog.info(TAG, "FragemtName:: " + frmName);
                // While the permission screen or the agent welcome screen is showing, the data is
                // stored but no screen change happens.
                if(frmName.equalsIgnoreCase(contactPermission) || frmName.equalsIgnoreCase(movInstalledFrame)){
                    SecureLog.info(TAG, "Current screen is Permission or MA Welcome screen");
                }else {
                    // Otherwise this screen leaves the cache and the visible-screen name is
                    // cleared; when the name reads back empty, the agent-installed screen becomes
                    // the target.
                    OnboardingActivity.cacheFragment(currentFragmentName, null);
                    MyIDsApplication.getSettingsStore().setCurrentFragmentName("");
                    String fragName = MyIDsApplication.getSettingsStore().getCurrentFragmentName();
                    if(TextUtils.isEmpty(fragName)){
                        fragName = MoviusAgentInstalledFragment.class.getSimpleName();
                        SecureLog.info(TAG, "Movius fragment name: " + fragName);
                    }
                    Fragment fragment = OnboardingActivity.getFragmentFromName(fragName);
                    SecureLog.info(TAG, "framgneName after setEmpty: " + fragment);
                    if (fragment != null) {
                        SecureLog.info(TAG, "Fragment is swiping");
                        // The market code is submitted before the swap, and only when the target
                        // fragment exists.
                        submitMarketCode();
                        activity.swapFragment(fragment, true, false);
                    }
                }
            }else if(postHandled & !dataPosted){
                postHandled = false;
            }

        } catch (Exception e) {
            SecureLog.error(TAG, "post exception : " + e);
        }
    }

}
