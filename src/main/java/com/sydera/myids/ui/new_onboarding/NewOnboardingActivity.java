/*
 * Hosts the onboarding screens as framework fragments, swapping them into one container and
 * keeping the current screen's simple class name in the settings store. Screens are built by
 * reflection from that name through createFragmentByName, which also records each new instance in
 * a static cache shared by all instances of this activity. Startup is driven by permission-result
 * codes: 1110 and 1130 show the saved screen, 1117 asks for the overlay permission, and 1118 hands
 * a fresh ContactAccessPermissionFragment this activity. Back navigation, toolbar icons and resume
 * handling all re-read the stored name, so swapFragment must have stored it before they run. An
 * ongoing notification with id 262019 is shown while the activity is visible and cancelled on
 * stop, on destroy or on exit.
 */
package com.sydera.myids.ui.new_onboarding;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.AppLifecycleObserver;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.GetSlsNumbersAction;
import com.sydera.myids.ui.main.MoviusAppCompactActivity;
import com.sydera.myids.ui.onboarding.fragments.CallForwardingFragmentSMSOnly;
import com.sydera.myids.ui.onboarding.fragments.ContactAccessPermissionFragment;
import com.sydera.myids.ui.onboarding.fragments.MarketCodeFragment;
import com.sydera.myids.ui.onboarding.fragments.MoviusAgentInstalledFragment;
import com.sydera.myids.ui.onboarding.fragments.OnboardingFragment;
import com.sydera.myids.ui.onboarding.fragments.SecurityPinFragment;
import com.sydera.myids.ui.onboarding.fragments.SignUpFragment;
import com.sydera.myids.ui.util.PlanProfile;
import com.sydera.myids.ui.util.PermissionManager;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.NotificationHelper;
import com.sydera.myids.util.OnboardingUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.logging.TapLogger;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.contacts.events.DisplayName;
import app.contacts.events.MeetingInfo;
import app.contact.ContactAvatarHelper;
import app.permission.PermissionsUtil;
import app.permission.event.PermissionResultEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewOnboardingActivity extends MoviusAppCompactActivity {
    private static final String TAG = NewOnboardingActivity.class.getSimpleName();
    private static final String PACKAGE_PREFIX = "com.sydera.myids.ui.onboarding.fragments.";
    private boolean navigationIconEnabled = true;
    private Fragment attachedPermissionFragment;
    /**
     * Keyed by simple class name and static, so entries outlive any single activity; a value of
     * null means no instance has been recorded for that name yet.
     */
    private static Map<String, Fragment> fragmentCache = new HashMap<>();
    // Known onboarding screens, instantiated lazily by name
    static {
        fragmentCache.put("ContactAccessPermissionFragment", null);
        fragmentCache.put("MoviusAgentInstalledFragment", null);
        fragmentCache.put("MarketCodeFragment", null);
        fragmentCache.put("SignUpFragment", null);
        fragmentCache.put("SecurityPinFragment", null);
        fragmentCache.put("SIMNotDetectedFragment", null);
        fragmentCache.put("OTPFragment", null);
        fragmentCache.put("SetupIDFragment", null);
        fragmentCache.put("ChoosePlanFragment", null);
        fragmentCache.put("MultipleIDFragment", null);
        fragmentCache.put("AcceptTermsFragment", null);
        fragmentCache.put("CartFragment", null);
        fragmentCache.put("PaymentMethodFragment", null);
        fragmentCache.put("PurchaseConfirmFragment", null);
        fragmentCache.put("ProfileUpdateFragment", null);
    }
    /**
     * Layout and theme are set here, before the base class creates the view, so they are in place
     * when onMAMCreate runs.
     */
    public NewOnboardingActivity() {
        this.setContentLayoutId(R.layout.activity_on_boarding);
        this.theme = ThemeUtils.getNoActionBarTheme();
    }
    /**
     * Locks and applies the theme, then restores the screen saved in the settings store. If no
     * name is stored, it falls back to ContactAccessPermissionFragment, so a first launch starts
     * at contact access.
     */
    private void showInitialFragment() {

        this.setThemeLocked(true);
        this.setCurrentTheme();
        this.setTheme(this.theme);
        String fragemtName = MyIDsApplication.getSettingsStore().getCurrentFragmentName();
        SecureLog.info(TAG, "FragemtName:: " + fragemtName);
        if (TextUtils.isEmpty(fragemtName)) {
            fragemtName = ContactAccessPermissionFragment.class.getSimpleName();
        }

        Fragment fragment = NewOnboardingActivity.createFragmentByName(fragemtName);
        if (fragment != null) {
            SecureLog.info(TAG, "swapFragment1");
            // Added to the back stack so that a later back press can pop to it.
            this.swapFragment(fragment, true, false);
        }

        View toolbarView = this.findViewById(R.id.toolbar);
        if (toolbarView != null) {
            toolbarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TapLogger.onTap(v.getContext());
                }
            });
        }
    }

    // Instantiates an onboarding fragment from its simple class name and caches it
    public static Fragment createFragmentByName(String fragmentName) {
        Fragment fragment = null;
        // An empty name or "HomeActivity" (in any case) returns null and leaves the cache
        // untouched. The cache is never read here, so each call builds a new instance.
        if (!TextUtils.isEmpty(fragmentName) && !fragmentName.equalsIgnoreCase("HomeActivity")) {
            // For example, "SignUpFragment" resolves to
            // com.sydera.myids.ui.onboarding.fragments.SignUpFragment, which needs a public
            // no-argument constructor.
            String fullClassPath = PACKAGE_PREFIX + fragmentName;
            try {
                Class<?> fragmentClass = Class.forName(fullClassPath);
                Constructor<?> con = fragmentClass.getConstructor();
                fragment = (Fragment) con.newInstance();
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
                SecureLog.error(TAG, "getFragmentFromName(): " + fullClassPath, e);
            }
            // Runs even after a failed lookup, so a bad name overwrites its cache entry with null.
            NewOnboardingActivity.cacheFragment(fragmentName, fragment);
        }

        return fragment;
    }

    public static Map<String, Fragment> getFragmentCache() {
        return fragmentCache;
    }

    /**
     * Exits only when the name also contains "exit". Before the process is killed it finishes the
     * activity and removes the onboarding notification.
     */
    private void exitApp(String prevfragmentName) {
        if (prevfragmentName.contains("exit")) {
            if (!isFinishing()) {
                finish();
            }
            NotificationHelper.cancelNotification(262019);
            System.exit(5);
        }
    }

    /**
     * Overwrites any earlier entry for the name; passing null clears it.
     */
    public static void cacheFragment(String fragmentName, Fragment fragment) {
        NewOnboardingActivity.fragmentCache.put(fragmentName, fragment);
    }

    private void showNotification() {
        this.getString(R.string.app_name);
        String name = this.getString(R.string.title_activity_on_boarding);
        // Reuses id 262019, so repeated calls from create, restart and fragment resume update a
        // single notification rather than stacking several.
        NotificationHelper.getInstance().sendOngoingNotification(262019, R.string.app_name, name, NewOnboardingActivity.class, null, null, false, false);
    }

    private void stopNotification() {
        SecureLog.info(TAG, "stopNotification..!!");
        NotificationHelper.cancelNotification(262019);
    }
    public void clearBackStack() {
        SecureLog.info(TAG, "clearBackStack()");
        FragmentManager manager = getFragmentManager();
        int count = manager.getBackStackEntryCount();
        for (int a = 0; a < count; ++a) {
            // Pops by each entry's id, inclusive, so that entry and every entry above it are
            // removed.
            manager.popBackStack(manager.getBackStackEntryAt(a).getId(),
                    android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    public int getNavigationIconRes() {
        // The light forward arrow is used only for the exact light no-action-bar style; any other
        // theme gets the dark one.
        return theme == R.style.Theme_NoActionBarTheme_Light ?
                R.drawable.navigation_bar_forward_light : R.drawable.navigation_bar_forward_dark;
    }

    /**
     * Asks the onboarding flow for the target that follows the given name, then maps that name to
     * a screen class for the intent.
     */
    protected Intent createNextIntent(String FragmentName) {
        String fragmentName = MyIDsApplication.getOnboarding().getNextTarget(FragmentName);
        String str = NewOnboardingActivity.class.getName();
        SecureLog.info(str, "activity: " + FragmentName + "    next: " + fragmentName);
        Class onboardingActivityClass = new OnboardingUtil().getScreenClass(fragmentName);
        return new Intent(this.getApplicationContext(), onboardingActivityClass);
    }

    public void setCurrentTheme() {
        this.theme = ThemeUtils.getNoActionBarTheme();
        // Logs "Dark" only for the exact dark no-action-bar style; every other style is reported
        // as "Light".
        SecureLog.debug(TAG, "setCurrentTheme() - theme: " +
                (this.theme == R.style.Theme_NoActionBarTheme ? "Dark" : "Light"));
        this.setTheme(this.theme);
    }

    public void setNavigationIconEnabled(boolean enabled) {
        this.navigationIconEnabled = enabled;
    }

    /**
     * On every screen except the five initial setup screens, sets the toolbar navigation icon from
     * the identity list. Each identity whose plan value maps to a PlanProfile replaces the icon,
     * so the last matching identity wins. For example, with identities on plans 1 and 2 that both
     * map, the icon for plan 2 remains.
     */
    protected void setToolbarIcons() {
        String fragemtName = MyIDsApplication.getSettingsStore().getCurrentFragmentName();
        if (TextUtils.isEmpty(fragemtName)) {
            fragemtName = ContactAccessPermissionFragment.class.getSimpleName();
        }

        // Builds a throwaway instance only to test its type. As a side effect, the cache entry for
        // this name is replaced.
        Fragment fragment = this.createFragmentByName(fragemtName);
        if (!(fragment instanceof ContactAccessPermissionFragment ) && !(fragment instanceof MoviusAgentInstalledFragment) && !(fragment instanceof SignUpFragment) && !(fragment instanceof SecurityPinFragment) && !(fragment instanceof MarketCodeFragment)) {
            if (this.toolbar != null) {

                navIconFactory.getIcon(getTheme(), identity);
                for (ContactAvatarHelper contactAvatars : MyIDsApplication.getIdentityList()) {

                    int planId = contactAvatars.getDataSource().getValue();
                    if (PlanProfile.fromValue(planId) != null) {
                        Drawable navigationIcon = ThemeUtils.getIdentityIcon(MyIDsApplication.getContext(), getTheme(), planId);
                        if (navigationIcon != null) {
                            this.toolbar.setNavigationIcon(navigationIcon);
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the theme and toolbar before the transaction, so the toolbar already matches the
     * incoming screen.
     */
    public void swapFragment(Fragment fragment, boolean addToBackStack, boolean showPlanProfileIcons) {
        this.setCurrentTheme();
        int toolbarTextColor = ThemeUtils.getTextColor(context, context.getTheme());
        SecureLog.debug(TAG, "swapFragment() color: "
                + Integer.toHexString(toolbarTextColor));
        this.toolbar.setTitleTextColor(toolbarTextColor);
        if (showPlanProfileIcons) {
            this.setToolbarIcons();
        } else {
            this.updateNavigationIcon();
        }

        if (fragment != null) {

            try {
                FragmentTransaction ft = this.getFragmentManager().beginTransaction();
                if (ThemeUtils.isDarkTheme()) {
                    toolbar.setBackgroundDrawable(this.getDrawable(com.sydera.emmsdk.R.color.orbic_background_color));
                } else {
                    toolbar.setBackgroundDrawable(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
                }
                // The simple class name is used as the fragment tag, as the back-stack entry name
                // and as the stored current name. onBackPressed relies on these three agreeing.
                String fragmentTag = fragment.getClass().getSimpleName();
                SecureLog.info(TAG, "Fragemten is replaced again");
                ft.replace(R.id.fragment_place, fragment, fragmentTag);
                if (addToBackStack) {
                    ft.addToBackStack(fragmentTag);
                }
                ft.commit();
                // Saved only after commit. If an exception is thrown earlier in the block, the
                // previous name stays stored.
                MyIDsApplication.getSettingsStore().setCurrentFragmentName(fragmentTag);
            }catch (Exception e){
                SecureLog.debug(TAG, "Exception :" + e.getMessage());
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotThemeChange(DisplayName msg) {
        // An empty value changes nothing. The background follows the same custom-theme or brand
        // rule as swapFragment.
        if (msg.value.length() > 0) {
            Drawable cc;
            if (ThemeUtils.isDarkTheme()) {
                cc = this.getDrawable(com.sydera.emmsdk.R.color.orbic_background_color);
            } else {
                cc = BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
            }
            if (appBarLayout != null) {
                appBarLayout.setBackground(cc);
            }
            if (toolbar != null) {
                toolbar.setBackground(cc);
            }
            // Also refreshes the navigation icon and title colour, so every toolbar element
            // follows the new theme.
            updateNavigationIcon();
            int toolbarTextColor = ThemeUtils.getTextColor(MyIDsApplication.getContext(),this.getTheme());
            this.toolbar.setTitleTextColor(toolbarTextColor);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertEvent(MeetingInfo msg) {

        // The event's subject and location are shown as the alert's title and body.
        AlertUtil.showTitledAlert(this, msg.subject, msg.location);
    }
    /**
     * Lets the current screen decide first: shouldSkip swallows the press, and isAllowed pops the
     * back stack. If neither applies, it falls back to the screen's named predecessor, and as a
     * last resort it sends the user to the home screen instead of finishing. Any exception,
     * including a failed cast to OnboardingFragment, is only logged.
     */
    @Override
    public void onBackPressed() {
        try {
            SecureLog.info(TAG, "onBackPressed()");
            String fragmentName = MyIDsApplication.getSettingsStore().getCurrentFragmentName();
            SecureLog.info(TAG, "fragmentName" + fragmentName);
            if (fragmentName != null) {
                SecureLog.info(TAG, "fragmentName is not null");

                OnboardingFragment fragment = (OnboardingFragment) NewOnboardingActivity.createFragmentByName(fragmentName);
                SecureLog.info(TAG, "fragment is" + fragment);
                if (fragment != null) {
                    SecureLog.info(TAG, "fragment is not null");

                    if (fragment.shouldSkip()) {
                        SecureLog.info(TAG, "fragment.onBackPressed()" + fragment.shouldSkip());
                        return;
                    } else if (fragment.isAllowed(fragmentName)) {
                        SecureLog.info(TAG, "fragment getbackstack" + fragment.isAllowed(fragmentName));
                        FragmentManager manager = getFragmentManager();
                        int fragmntCount = manager.getBackStackEntryCount();
                        SecureLog.info(TAG, "fragment count is" + fragmntCount);
                        if (fragmntCount > 0 && manager.getBackStackEntryAt(fragmntCount - 1) != null) {
                            SecureLog.info(TAG, "fragment entry is not null");
                            // With stack [A, B, C] the count is 3, so the stored name becomes B
                            // (entry 1) before C is popped. Later lookups then see the screen that
                            // is about to be shown.
                            if (fragmntCount != 1){
                                MyIDsApplication.getSettingsStore().setCurrentFragmentName(
                                        manager.getBackStackEntryAt(fragmntCount - 2).getName());
                                manager.popBackStack();
                                return;
                            }
                            else
                                this.finish();
                        }
                    }

                    String prevfragmentName = fragment.getPreviousFragmentName(fragmentName);
                    SecureLog.info(TAG, "prevfragmentName is " + prevfragmentName);
                    if (!TextUtils.isEmpty(prevfragmentName)) {
                        // A predecessor name containing "command" is a control value rather than a
                        // screen. It is passed to exitApp and is never instantiated.
                        if (prevfragmentName.contains("command")) {
                            this.exitApp(prevfragmentName);
                            return;
                        } else {
                            Fragment prevFragment = NewOnboardingActivity.createFragmentByName(prevfragmentName);
                            SecureLog.info(TAG, "prevfragmentNameName is " + prevFragment);

                            if (prevFragment != null) {
                                // The predecessor is pushed as a new screen rather than popped to,
                                // so the back stack grows.
                                this.swapFragment(prevFragment, true, false);
                                return;
                            }
                        }
                    }

                }
            }
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMain);
        }catch (Exception e){
            SecureLog.error(TAG,"Onbackpressed Exception : "+e.getMessage());

        }
        }
    @Override
    public View onCreateView(String TAG, Context context, AttributeSet attributesSet) {
        return super.onCreateView(TAG, context, attributesSet);
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the overlay permission request. When the overlay is still wanted on API 23+
        // but not granted, the user is asked again; when it is already granted, nothing happens.
        // When no overlay is needed, the 1118 path runs directly.
        int preFMGDrawPermissionCode = 5530;
        if(requestCode == preFMGDrawPermissionCode) {
            if(MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        PermissionManager.checkDrawOverlayPermission(this);
                    }
                }
            } else {
                PermissionResultEvent event = new PermissionResultEvent(1118);
                onMessageEvent(event);
            }
        }
    }
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
            // The handler is called directly rather than posted, because bus registration only
            // happens in onStart, after this method.
            this.showNotification();
         PermissionResultEvent event = new PermissionResultEvent(1110);
            onMessageEvent(event);

    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        this.stopNotification();
        AppLifecycleObserver.setAppInForeground(false);
        // Clearing the stored name makes the next launch start again at
        // ContactAccessPermissionFragment.
        MyIDsApplication.getSettingsStore().setCurrentFragmentName("");
        String permName = ContactAccessPermissionFragment.class.getSimpleName();
        // The cached entry is cleared only when it is the instance attached to this activity, so a
        // newer instance recorded elsewhere is kept.
        if (attachedPermissionFragment != null && fragmentCache.get(permName) == attachedPermissionFragment) {
            NewOnboardingActivity.cacheFragment(permName, null);
        }
        attachedPermissionFragment = null;
        SecureLog.info(TAG, "onDestroy()..!!");

    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        AppLifecycleObserver.setAppInForeground(true);

        // An inactive account finishes the activity, but the code below still runs.
        if (MyIDsApplication.getMainConfig().getInitialConfig().isAccountNotActive()) {
            if (!isFinishing()) {
                    finish();
            }
        }
        String fragName = MyIDsApplication.getSettingsStore().getCurrentFragmentName();
        SecureLog.infoRedacted(TAG, "NewOnboardingActivity Resume fragName=" + fragName);
        if ("CustomizeIDFragment".equals(fragName)) {
            String strUserName = MyIDsApplication.getMainConfig().getInitialConfig().getEmail();
            String strPassword = MyIDsApplication.getSettingsStore().getPassword();
            String str_SLS_PhoneNumber = MyIDsApplication.getSettingsStore().getSelectedNumber();
            String str_SLS_AltPhoneNumber = MyIDsApplication.getSettingsStore().getAlternateNumber();
            // When no alternate number is stored, the selected number is sent in its place.
            GetSlsNumbersAction.start(this, strUserName, strPassword, str_SLS_PhoneNumber,
                    TextUtils.isEmpty(str_SLS_AltPhoneNumber) ? str_SLS_PhoneNumber : str_SLS_AltPhoneNumber);
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PermissionResultEvent event) {
        final int requestCode = event.getRequestCode();
        // Codes not listed here are ignored.
        switch (requestCode) {
            case 1117:
                PermissionManager.checkDrawOverlayPermission(this);
                break;
            case 1118:
                AtomicReference<String> preFragName = new AtomicReference<>();
                String fragClassName = ContactAccessPermissionFragment.class.getSimpleName();
                preFragName.set(fragClassName);
                // A fresh, unattached instance is handed this activity, as OnboardingActivity does
                // for code 1118.
                Fragment preFMGDrawPermissionFragment = NewOnboardingActivity.createFragmentByName(preFragName.get());
                ((ContactAccessPermissionFragment) preFMGDrawPermissionFragment).attachActivity(this);
                // Kept so that onMAMDestroy can drop the cache entry only if it still holds this
                // instance.
                this.attachedPermissionFragment = preFMGDrawPermissionFragment;
                break;
            case 1110:
            case 1130:
                showInitialFragment();
                break;
            default:
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1130 reaches showInitialFragment the same way that 1110 does from create; all other
        // codes go to the shared permission helper.
        if(requestCode == 1130) {
            PermissionResultEvent event = new PermissionResultEvent(1130);
            onMessageEvent(event);
        }else {

            PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SecureLog.info(TAG, "onRestart() called");
        this.showNotification();
        SecureLog.debug(TAG, "Current fragment: " + MyIDsApplication.getSettingsStore().getCurrentFragmentName());

    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        this.showNotification();

    }
    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart/onStop, so the @Subscribe handlers receive events only
        // while the activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // The notification is hidden while the activity is in the background; onRestart and
        // onResumeFragments show it again.
        this.stopNotification();
    }
    @Override
    protected void updateNavigationIcon() {
        // setNavigationIconEnabled(false) freezes whatever icon is currently shown.
        if(!this.navigationIconEnabled) {
            return;
        }

        String fragemtName = MyIDsApplication.getSettingsStore().getCurrentFragmentName();
        if(TextUtils.isEmpty(fragemtName)) {
            fragemtName = ContactAccessPermissionFragment.class.getSimpleName();
        }

        Fragment fragment = this.createFragmentByName(fragemtName);
        // The five setup screens plus CallForwardingFragmentSMSOnly keep their current icon; every
        // other screen gets the identity icon.
        if((fragment instanceof ContactAccessPermissionFragment)
                || (fragment instanceof MoviusAgentInstalledFragment)
                || (fragment instanceof SignUpFragment)
                || (fragment instanceof SecurityPinFragment)
                || (fragment instanceof MarketCodeFragment)
                || (fragment instanceof CallForwardingFragmentSMSOnly)
        ) {
            return;
        } else {
            if (this.toolbar != null) {

                Drawable diskIcon = navIconFactory.getIcon(getTheme(), identity);
                if(diskIcon != null) {
                    this.toolbar.setNavigationIcon(diskIcon);
                }
            }
        }
    }

}
