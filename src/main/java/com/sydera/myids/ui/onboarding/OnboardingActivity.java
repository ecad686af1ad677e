/*
 * Runs the onboarding flow as a series of fragments shown one at a time in one container, with the
 * current step kept as a simple class name in the settings store. swapFragment writes that name,
 * and initContent, onBackPressed and the two navigation-icon methods read it back and rebuild a
 * fresh fragment by reflection through getFragmentFromName. Startup goes through request code
 * 1110, passed by onMAMCreate to onMessageEvent, which calls initContent; a permission result with
 * code 1130 takes the same path. EventBus registration lasts from onStart to onStop, and an
 * ongoing notification is shown on create, restart and fragment resume and cancelled on stop and
 * destroy.
 */
package com.sydera.myids.ui.onboarding;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.sydera.myids.ui.util.PermissionManager;
import com.sydera.myids.ui.util.PlanProfile;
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

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses toolbar, theme, context, identity, navIconFactory and appBarLayout without declaring them,
 * so these come from MoviusAppCompactActivity.
 */
public class OnboardingActivity extends MoviusAppCompactActivity {

    private static final String TAG = "OnboardingActivity";
    /**
     * Joined directly to a simple class name to form the fully qualified name passed to
     * Class.forName, so the trailing dot is required.
     */
    private static final String FRAGMENT_PACKAGE = "com.sydera.myids.ui.onboarding.fragments.";
    /**
     * Keys are simple class names. The static block only seeds the keys with null values. A
     * fragment is stored when getFragmentFromName builds one.
     */
    private static Map<String, Fragment> fragmentCache = new HashMap<>();

    /**
     * When false, updateNavigationIcon returns at once and leaves the toolbar icon as it is;
     * updateNavigationIcon2 does not check this flag.
     */
    private boolean navigationIconEnabled = true;

    static {
        // Seeds fifteen keys with null values; onMAMDestroy sets every value back to null but
        // keeps the keys, and cacheFragment can still add names not listed here.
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
     * The theme is read here so that theme is set before any lifecycle callback of this
     * activity runs.
     */
    public OnboardingActivity() {
        setContentLayoutId(R.layout.activity_on_boarding);
        theme = ThemeUtils.getNoActionBarTheme();
    }

    /**
     * Runs for request codes 1110 (sent from onMAMCreate) and 1130. The theme is locked and
     * applied before the swap, because swapFragment takes the title colour from the current
     * theme. An empty stored name starts onboarding at ContactAccessPermissionFragment.
     */
    private void initContent() {
        setThemeLocked(true);
        applyCurrentTheme();
        setTheme(theme);
        String fragmentName = MyIDsApplication.getSettingsStore().getCurrentFragmentName();
        SecureLog.info(TAG, "FragemtName:: " + fragmentName);

        // Builds a new instance rather than reusing one. The result is null when the stored name
        // is HomeActivity or the class cannot be built, and then nothing is swapped in.
        Fragment newFragment = getFragmentFromName(TextUtils.isEmpty(fragmentName) ? ContactAccessPermissionFragment.class.getSimpleName() : fragmentName);
        if (newFragment != null) {
            SecureLog.info(TAG, "swapFragment1");
            // Added to the back stack, so the first step already counts as one entry;
            // onBackPressed finishes when an allowed step has exactly one entry.
            swapFragment(newFragment, true, false);
        } // end if
        // The toolbar click only records a tap and does not navigate.
        View toolbarView = findViewById(R.id.toolbar);
        if (toolbarView != null) {
            toolbarView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View vw) {
                    TapLogger.onTap(vw.getContext());
                }
            });
        }
    }

    /**
     * Builds a new fragment by reflection from a simple class name in the fragments package, e.g.
     * "SignUpFragment" becomes "com.sydera.myids.ui.onboarding.fragments.SignUpFragment". The
     * class needs a public no-argument constructor. Each call makes a new instance and never reads
     * the cache.
     */
    public static Fragment getFragmentFromName(String className) {
        Fragment fragment = null;
        // A stored name of HomeActivity, compared ignoring case, gives null without a class
        // lookup; null or empty names also give null.
        if (!TextUtils.isEmpty(className) && !className.equalsIgnoreCase("HomeActivity")) {
            String newClassName = FRAGMENT_PACKAGE + className;
            try {
                Class clazz = Class.forName(newClassName);
                // The cast requires the loaded class to extend android.app.Fragment.
                fragment = (Fragment) clazz.getConstructor().newInstance();
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
                SecureLog.error(TAG, "getFragmentFromName(): " + newClassName, e);
            }
            // Runs even when construction failed, so a bad name is cached with a null value, and
            // each call replaces the instance stored earlier under that key.
            cacheFragment(className, fragment);
        }
        return fragment;
    }

    /**
     * Returns the static map itself, so changes made by a caller act on the shared cache.
     */
    public static Map<String, Fragment> getFragmentCache() {
        return fragmentCache;
    } // end method

    /**
     * Reached from onBackPressed with a previous-step name that contains "command". Only a name
     * that also contains "exit" acts. It finishes the activity, cancels the ongoing notification,
     * which uses the same id as showNotification, and ends the process with System.exit(5). Any
     * other command name does nothing here, and the back press is still consumed.
     */
    private void handleExitCommand(String fragmentName) {
        if (fragmentName.contains("exit")) {
            if (!isFinishing()) {
                finish();
            } // end if
            NotificationHelper.cancelNotification(262019);
            System.exit(5);
        } // end if
    } // end method

    /**
     * Map.put replaces any value already under the key and adds keys that the static block did not
     * seed.
     */
    public static void cacheFragment(String className, Fragment fragment) {
        fragmentCache.put(className, fragment);
    } // end method

    private void showNotification() {
        getString(R.string.app_name);
        String title = getString(R.string.title_activity_on_boarding);
        // Uses the same notification id that stopNotification and handleExitCommand cancel, so
        // showing and cancelling always target one notification.
        NotificationHelper.getInstance().sendOngoingNotification(262019, R.string.app_name, title, OnboardingActivity.class, null, null, false, false);
    } // end method

    private void stopNotification() {
        SecureLog.info(TAG,"stopNotification..!!");
        NotificationHelper.cancelNotification(262019);

    } // end method

    public void clearBackStack() {
        SecureLog.info(TAG, "clearBackStack()");
        FragmentManager fragmentManager = getFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();
        // popBackStack with an id removes that entry and every entry above it. The pops are queued
        // rather than run at once, so entries can still be read by index while the loop runs.
        for (int i = 0; i < backStackCount; i++) {
            int backStackId = fragmentManager.getBackStackEntryAt(i).getId();
            fragmentManager.popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } //end for
    } // end method

    public int getNavigationIconRes() {
        // Only the light theme id selects the light drawable; any other theme value selects the
        // dark one.
        return (theme == R.style.Theme_NoActionBarTheme_Light) ?
                R.drawable.navigation_bar_forward_light : R.drawable.navigation_bar_forward_dark;
    } // end method

    /**
     * Resolves in two steps: the onboarding flow maps the page title to the next target's title,
     * and OnboardingUtil maps that title to the activity class the Intent will start.
     */
    protected Intent getNextIntent(String pageTitle) {
        final String nextTitle = MyIDsApplication.getOnboarding().getNextTarget(pageTitle);
        SecureLog.info(OnboardingActivity.class.getName(), "activity: " + pageTitle + "    next: " + nextTitle);
        Class<?> nextClass = new OnboardingUtil().getScreenClass(nextTitle);
        return new Intent(getApplicationContext(), nextClass);
    } // end method

    /**
     * Reads the theme again on each call, so a change in ThemeUtils since construction takes
     * effect. The debug log calls any theme other than Theme_NoActionBarTheme "Light".
     */
    public void applyCurrentTheme() {
        theme = ThemeUtils.getNoActionBarTheme();
        SecureLog.debug(TAG, "setCurrentTheme() - theme: "
                + ((theme == R.style.Theme_NoActionBarTheme) ?
                "Dark" : "Light"));
        setTheme(theme);
    } // end method

    public void setNavigationIconEnabled(boolean enabled) {
        navigationIconEnabled = enabled;
    } // end method

    /**
     * Called by swapFragment when loadAvatar is true. Unlike updateNavigationIcon, it ignores
     * navigationIconEnabled and does not exclude CallForwardingFragmentSMSOnly.
     */
    protected void updateNavigationIcon2() {
        String fragmentName = MyIDsApplication.getSettingsStore().getCurrentFragmentName();
        // A new instance is built only to test its type, and as a side effect it replaces the
        // cached entry for that name.
        Fragment fragment = getFragmentFromName(TextUtils.isEmpty(fragmentName)
                ? ContactAccessPermissionFragment.class.getSimpleName() : fragmentName);

        if ((fragment instanceof ContactAccessPermissionFragment) ||
                (fragment instanceof MoviusAgentInstalledFragment) ||
                (fragment instanceof SignUpFragment) ||
                (fragment instanceof SecurityPinFragment) ||
                (fragment instanceof MarketCodeFragment)) {
            return;
        }
        if (toolbar == null) {
            return;
        }
        navIconFactory.getIcon(getTheme(), identity);
        // Use the navigation icon of each contact's plan that has a known profile
        for (ContactAvatarHelper cah : MyIDsApplication.getIdentityList()) {
            // Each identity that has a known plan profile and a non-null icon sets the icon again.
            // If two identities qualify, the later one in the list is the one shown.
            int plan = cah.getDataSource().getValue();
            PlanProfile planProfile = PlanProfile.fromValue(plan);
            if (planProfile != null) {
                Drawable icon = ThemeUtils.getIdentityIcon(MyIDsApplication.getContext(), getTheme(), plan);
                if (icon != null) {
                    toolbar.setNavigationIcon(icon);
                }
            }
        }
    } // end method

    /**
     * Steps run in this order: apply the theme, set the title colour, update the navigation icon,
     * then commit. The icon methods read the stored current name, and that name is written only
     * after the commit, so they see the step being replaced and not fragmentToSwap. this.toolbar
     * must be non-null, because it is used before the try block.
     */
    public void swapFragment(Fragment fragmentToSwap, boolean addToBackStack, boolean loadAvatar) {
        applyCurrentTheme();
        Context context = this.context;
        int color = ThemeUtils.getTextColor(context, context.getTheme());
        SecureLog.debug(TAG, "swapFragment() color: " + Integer.toHexString(color));
        this.toolbar.setTitleTextColor(color);

        if (loadAvatar) {
            updateNavigationIcon2();
        } else {
            updateNavigationIcon();
        }
        if (fragmentToSwap != null) {
            try {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Drawable background;
                // The toolbar background follows the current theme: a fixed colour for dark, and
                // the brand action-bar image otherwise.
                if (ThemeUtils.isDarkTheme()) {
                    background = getDrawable(com.sydera.emmsdk.R.color.orbic_background_color);
                    this.toolbar.setBackgroundDrawable(background);
                } else {
                    background = BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
                    this.toolbar.setBackgroundDrawable(background);
                }
                // The tag is the simple class name. The same string is stored as the current
                // fragment name, so getFragmentFromName can rebuild the fragment later.
                String tag = fragmentToSwap.getClass().getSimpleName();
                SecureLog.info("OnboardingActivity", "Fragemten is replaced again");
                fragmentTransaction.replace(R.id.fragment_place, fragmentToSwap, tag);
                if (addToBackStack) {
                    // The same tag names the back-stack entry.
                    fragmentTransaction.addToBackStack(tag);
                }//end if
                // commit is asynchronous, but the current name is stored right away, so later
                // reads already see the new step.
                fragmentTransaction.commit();
                MyIDsApplication.getSettingsStore().setCurrentFragmentName(tag);
            } catch (Exception e) {
                SecureLog.debug(TAG, "Exception :" + e.getMessage());
            } // end catch
        } // end
    } // end method

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotThemeChange(DisplayName changeInfo) {
        if (changeInfo.value.length() > 0) {
                Drawable background;
                if (ThemeUtils.isDarkTheme()) {
                    background =  getDrawable(com.sydera.emmsdk.R.color.orbic_background_color);
                } else {
                    background = BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
                }
            if (appBarLayout != null) {
                appBarLayout.setBackground(background);
            }
            if (this.toolbar != null) {
                this.toolbar.setBackground(background);
            }
            updateNavigationIcon();
            // The text colour is taken from the application context combined with this activity's
            // theme.
            int color = ThemeUtils.getTextColor(MyIDsApplication.getContext(), this.getTheme());
            this.toolbar.setTitleTextColor(color);
        } // end if

    } // end method

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertEvent(MeetingInfo message) {
        AlertUtil.showTitledAlert(this, message.subject, message.location);
    }

    @Override
    public void onBackPressed() {
            try {

                SecureLog.info(TAG, "onBackPressed()");

                String fragmentName = MyIDsApplication.getSettingsStore().getCurrentFragmentName();
                SecureLog.info(TAG, "fragmentName" + fragmentName);

                if (fragmentName != null) {

                    SecureLog.info(TAG, "fragmentName is not null");

                    // The cast requires the stored step to extend OnboardingFragment. Since a new
                    // instance is built, shouldSkip, isAllowed and getPreviousFragmentName run on
                    // a fresh fragment, not the one on screen.
                    OnboardingFragment fragment = (OnboardingFragment) getFragmentFromName(fragmentName);
                    SecureLog.info(TAG, "fragment is" + fragment);

                    if (fragment != null) {
                        SecureLog.info(TAG, "fragment is not null");

                        if (fragment.shouldSkip()) {
                            SecureLog.info(TAG, "fragment.onBackPressed()" + fragment.shouldSkip());
                            return;
                        } // end if

                        if (fragment.isAllowed(fragmentName)) {
                            SecureLog.info(TAG, "fragment getbackstack" + fragment.isAllowed(fragmentName));

                            FragmentManager fragmentManager = getFragmentManager();
                            int count = fragmentManager.getBackStackEntryCount();
                            SecureLog.info(TAG, "fragment count is" + count);
                            // For example, a count of 3 pops to the second entry and returns, and
                            // a count of 1 finishes. A count of 0 skips this block and uses the
                            // previous-name lookup instead.
                            if (count > 0 && fragmentManager.getBackStackEntryAt(count - 1) != null) {

                                SecureLog.info(TAG, "fragment entry is not null");

                                if (count != 1) {
                                    fragmentManager.popBackStack();
                                    return;
                                } else {
                                    finish();
                                } // end else
                            } // end if
                        } // end if

                        String preName = fragment.getPreviousFragmentName(fragmentName);

                        SecureLog.info(TAG, "prevfragmentName is " + preName);

                        if (!TextUtils.isEmpty(preName)) {
                            // A name containing "command" is never looked up as a class.
                            if (preName.contains("command")) { // preName is a command
                                handleExitCommand(preName);
                                return;
                            } // end if
                            Fragment prevFragment = getFragmentFromName(preName);
                            SecureLog.info(TAG, "prevfragmentNameName is " + prevFragment);
                            if (prevFragment != null) {
                                // The previous step is added to the back stack like any forward
                                // step.
                                swapFragment(prevFragment, true, false);
                                return;
                            } // end if
                        } // end if
                    } // end if
                } // end if fragmentName != null

                // Reached when a null name, a fragment that could not be built, or no usable
                // previous name left nothing else to do. This path opens the launcher and does not
                // finish the activity itself.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startMain);
            } catch (Exception e) {
                SecureLog.error(TAG, "Onbackpressed Exception : " + e.getMessage());
            } // end catch
    } // end method

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 5530) {
            if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        PermissionManager.checkDrawOverlayPermission(this);
                    }
                }
            } else {
                onMessageEvent(new PermissionResultEvent(1118));
            }
        } // end if
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        showNotification();

        // Passed directly instead of through EventBus, because this activity registers with
        // EventBus only in onStart, which runs after onMAMCreate.
        onMessageEvent(new PermissionResultEvent(1110));
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        stopNotification();
        AppLifecycleObserver.setAppInForeground(false);
        // Clears the values but keeps the keys, so getFragmentCache still lists the seeded names.
        for (Map.Entry<String, Fragment> entry : fragmentCache.entrySet()) {
            entry.setValue(null);
        } // end for
        // An empty name makes the next initContent start again at ContactAccessPermissionFragment.
        MyIDsApplication.getSettingsStore().setCurrentFragmentName("");
        SecureLog.info(TAG, "onDestroy()..!!");
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        AppLifecycleObserver.setAppInForeground(true);
        // Finishing here does not return, so the CustomizeIDFragment check below still runs on
        // this resume.
        if(MyIDsApplication.getMainConfig().getInitialConfig().isAccountNotActive()) {
            if (!isFinishing()) {
                finish();
            }
        } // end if
        String fragName = MyIDsApplication.getSettingsStore().getCurrentFragmentName();
        SecureLog.infoRedacted(TAG, "OnboardingActivity Resume fragName=" + fragName);
        if ("CustomizeIDFragment".equals(fragName)) {
            String emailAddress = MyIDsApplication.getMainConfig().getInitialConfig().getEmail();
            String primaryPhone = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
            String secondPhone = MyIDsApplication.getSettingsStore().getSelectedNumber();
            String fallbackPhone = MyIDsApplication.getSettingsStore().getAlternateNumber();
            // A stored alternate number becomes newPhone; when it is empty, newPhone is the
            // selected number, the same value passed as secondPhone.
            String newPhone = TextUtils.isEmpty(fallbackPhone) ? secondPhone : fallbackPhone;

            GetSlsNumbersAction.start(this, emailAddress, primaryPhone, secondPhone, newPhone);
        } // end if
    } // end method

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PermissionResultEvent event) {
        int requestCode = event.getRequestCode();
        if (requestCode == 1110 || requestCode == 1130) {
            initContent();
        } else if (requestCode == 1117) {
            PermissionManager.checkDrawOverlayPermission(this);
        } else if (requestCode == 1118) {
            AtomicReference<String> stringAtomicReference = new AtomicReference<>(ContactAccessPermissionFragment.class.getSimpleName());
            // attachActivity is called on a fresh instance, not on the fragment currently in the
            // container.
            ContactAccessPermissionFragment fragment = (ContactAccessPermissionFragment)getFragmentFromName(stringAtomicReference.get());
            if (fragment != null) {
                fragment.attachActivity(this);
            } // end if
        } // end if
    } // end method

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only 1130 goes to initContent; every other request code is handled by PermissionsUtil.
        if (requestCode == 1130) {
            onMessageEvent(new PermissionResultEvent(requestCode));
        } else {
            PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        } // end if
    } // end method

    @Override
    protected void onRestart() {
        super.onRestart();
        SecureLog.info(TAG,"onRestart() called");
        // The notification is shown again because onStop cancelled it.
        showNotification();
        SecureLog.debug(TAG,"Current fragment: " + MyIDsApplication.getSettingsStore().getCurrentFragmentName());
    } // end method

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        showNotification();
    } // end onResumeFragments

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop so that each onStart registers only once; EventBus
        // rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);
    } // end method

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Cancelling here means the ongoing notification exists only while the activity is
        // started.
        stopNotification();
    } // end method

    @Override
    protected void updateNavigationIcon() {
        if (!navigationIconEnabled) {
            return;
        }
        String fragmentName = MyIDsApplication.getSettingsStore().getCurrentFragmentName();
        // Building the instance for the type test also replaces the cached entry for this name.
        Fragment fragment = getFragmentFromName(TextUtils.isEmpty(fragmentName)
                ? ContactAccessPermissionFragment.class.getSimpleName() : fragmentName);

        if ((fragment instanceof ContactAccessPermissionFragment) ||
                (fragment instanceof MoviusAgentInstalledFragment) ||
                (fragment instanceof SignUpFragment) ||
                (fragment instanceof SecurityPinFragment) ||
                (fragment instanceof MarketCodeFragment) ||
                (fragment instanceof CallForwardingFragmentSMSOnly)) {
            return;
        }
        if (toolbar == null) {
            return;
        }
        Drawable backDrawable = navIconFactory.getIcon(getTheme(), identity);
        // A null icon from the factory leaves the current navigation icon unchanged.
        if (backDrawable != null) {
            toolbar.setNavigationIcon(backDrawable);
        } // end if
    } // end method
} // end class
