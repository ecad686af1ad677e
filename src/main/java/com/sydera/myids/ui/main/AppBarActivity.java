/*
 * Builds a branded toolbar whose title, subtitle and navigation icon reflect the current identity,
 * and keeps them in step with app-wide events. Subclasses must call setContentLayoutId before
 * onMAMCreate runs, because creation inflates that layout and then looks up the appbar and toolbar
 * views in it. onMAMCreate registers an inner EventBus subscriber, applies the theme and styles
 * the toolbar. onMAMResume and the subscriber's handlers refresh the toolbar through updateTitle
 * and updateNavigationIcon, and onMAMDestroy closes the identity and unregisters the subscriber.
 * The identity field is shared state that several of these paths reassign.
 */
package com.sydera.myids.ui.main;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.sydera.branding.custom.LoadingDialog;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.CrashHandler;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.LineIconFactory;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.ThemeUtils;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.contacts.events.Counter;
import app.contacts.events.DisplayName;
import app.contacts.events.Index;
import app.contacts.events.ContactState;
import app.contact.Identity;
import app.sip.account.SipManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static app.log.SecureLog.debug;
import static app.log.SecureLog.error;
import static app.log.SecureLog.info;
import static app.log.SecureLog.warn;

public class AppBarActivity extends MoviusGoodAppCompatActivity {

    private static final String TAG = "AppBarActivity";
    /**
     * Starts as the default no-action-bar style; applyTheme replaces it with whatever ThemeUtils
     * reports.
     */
    protected int theme = R.style.Theme_NoActionBarTheme;
    protected LineIconFactory navIconFactory;
    protected Toolbar toolbar;
    protected Identity identity;
    protected Context context;
    protected AppBarLayout appBarLayout;
    /**
     * Gates only the profile icon redraw in gotProfileIconChange.
     */
    protected boolean profileIconEnabled = true;
    protected boolean subtitleEnabled = true;
    /**
     * When true, onMAMResume skips updateTitle and theme-change events are ignored entirely.
     */
    protected boolean themeLocked = false;
    /**
     * When false, updateTitle sets an empty toolbar title and updateNavigationIcon leaves the
     * action bar title untouched.
     */
    protected boolean titleEnabled = true;
    private LoadingDialog progressDialog;
    /**
     * Zero until a subclass calls setContentLayoutId, and onMAMCreate passes it straight to
     * setContentView.
     */
    private int contentLayoutId;
    private BusSubscriber busSubscriber;
    /**
     * Set only by lockNavigationIcon and never cleared here, so once locked the icon and action
     * bar title stop being refreshed for this activity's lifetime.
     */
    private boolean iconLocked;

    private void applyTheme() {
        try {
            theme = ThemeUtils.getNoActionBarTheme();
            setTheme(theme);
            // Rebuilds the options menu so its items pick up the newly applied theme; any failure
            // is logged and the previous theme stays.
            invalidateOptionsMenu();
        } catch (Exception ex) {
            error(TAG, "SetTheme Exception : " + ex.getMessage());
        }
    }

    /**
     * When the subtitle is disabled or there is no identity, the subtitle is cleared; when the
     * identity has no number, the existing subtitle is left unchanged.
     */
    private void updateSubtitle() {

        try {
            if (subtitleEnabled && identity != null) {

                final String phoneNumber = identity.getNumber();

                if (phoneNumber != null && !TextUtils.isEmpty(phoneNumber)) {

                    final String formattedPhoneNumber = E164NumberUtils.formatNumber(phoneNumber);

                    if (toolbar != null) {
                        toolbar.setSubtitle(formattedPhoneNumber);
                        int titleColor = ThemeUtils.getTextColor(this, getTheme());
                        toolbar.setSubtitleTextColor(titleColor);
                    }
                }
            } else if (toolbar != null) {
                toolbar.setSubtitle("");
            }
        } catch (Exception ex) {
            error(TAG, "setupSubTitle exception: " + ex.getMessage());
        }
    }

    public Identity getIdentity() {
        // Lazily fills the field from the application's current identity, so later calls reuse the
        // same object until something reassigns it.
        if (identity == null)
            identity = MyIDsApplication.getCurrentIdentity();
        return identity;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    protected void onToolbarClicked() {
    }

    /**
     * Replaces the standard title with a bold 20dip TextView, white on the default no-action-bar
     * theme and black otherwise; it calls the support action bar unchecked, so it must run after
     * setSupportActionBar.
     */
    public void setActionBarTitle(String title) {
        final ActionBar actionBar = getSupportActionBar();
        final TextView textView = new MAMTextView(this);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setText(title);
        int theme = ThemeUtils.getNoActionBarTheme();
        debug(TAG, "setCurrentTheme() - theme: " + (theme == R.style.Theme_NoActionBarTheme ? "Dark" : "Light"));
        textView.setTextColor(theme == R.style.Theme_NoActionBarTheme ? Color.WHITE : Color.BLACK);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        // 16: show the custom view only
        actionBar.setDisplayOptions(16);
        actionBar.setCustomView(textView);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Refreshes the icon afterwards, which may also set the action bar's own title when titles
        // are enabled.
        updateNavigationIcon();
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        try {
            debug(TAG, "onCreate() Called");
            super.onMAMCreate(savedInstanceState);

            // To catch the Uncaught Exceptions - Crashes.
            if (MyIDsApplication.initialized)
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(AppBarActivity.this));

            // Block screenshots and screen recording
            if (!SecureLog.isLoggingEnabled() && DeviceUtil.isScreenCaptureBlocked())
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

            // A second route to FLAG_SECURE for unmanaged devices without MAM protection; both
            // routes are skipped while logging is enabled.
            if (!SecureLog.isLoggingEnabled() && DeviceUtil.isScreenCaptureBlockedForUnmanaged() && !FlavorUtils.isMamProtected(this))
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

            context = this;
            busSubscriber = new BusSubscriber();
            busSubscriber.register();

            applyTheme();

            // The launcher's large icon size is used as the pixel size for every navigation icon
            // the factory draws.
            final int size = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getLauncherLargeIconSize();

            info(TAG, "Line Icon size : " + size);
            // The factory has to exist before the first updateNavigationIcon call below, which
            // draws through it.
            navIconFactory = new LineIconFactory(context, size);

            setContentView(contentLayoutId);

            appBarLayout = findViewById(R.id.appbar);

            if (appBarLayout != null) {
                // The cast requires the branded action-bar image to be a ColorDrawable; any other
                // type throws and the outer catch skips the rest of setup.
                ColorDrawable backgroundDrawable = (ColorDrawable) BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
                if (backgroundDrawable != null) {
                    appBarLayout.setBackground(backgroundDrawable);
                }
            }

            toolbar = findViewById(R.id.toolbar);

            if (toolbar != null) {
                updateNavigationIcon();
                toolbar.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
                // Registers the toolbar as the support action bar so getSupportActionBar returns
                // it from here on.
                setSupportActionBar(toolbar);
                int titleColor = ThemeUtils.getTextColor(this, getTheme());
                toolbar.setTitleTextColor(titleColor);
            } else
                warn(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! ~ No ToolBar!");

            if (getToolbar() != null) {
                // Taps are forwarded to onToolbarClicked, which does nothing unless a subclass
                // overrides it.
                getToolbar().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        warn(TAG, "onCreate() - mToolBar is not null");
                        onToolbarClicked();
                    }
                });
            }

            updateSubtitle();

        } catch (Exception ex) {
            error(TAG, "onCreate() - exception : " + ex.getMessage());
        }
    }

    @Override
    public void onMAMDestroy() {
        debug(TAG, "onDestroy() Called");
        super.onMAMDestroy();

        if (identity != null)
            identity.close();

        if (busSubscriber != null && busSubscriber.isRegistered()) {
            busSubscriber.unregister();
        }
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        // Closes the loading dialog on pause so it is not left showing over a backgrounded
        // activity.
        dismissProgressDialog();
    }

    @Override
    public void onMAMResume() {
        debug(TAG, "onResume() Called");
        try {
            super.onMAMResume();
            if (!themeLocked)
                updateTitle();
        } catch (Exception ex) {
            debug(TAG, "onResume() exception : " + ex.getMessage());
        }
    }

    public void setSubtitleEnabled(boolean subtitleEnabled) {
        this.subtitleEnabled = subtitleEnabled;
    }

    protected void setContentLayoutId(int id) {
        contentLayoutId = id;
    }

    /**
     * If the identity has no name, the localized work label is stored and persisted by row id
     * before the title is built. Names matching Work, Trabaj or Trabalho in any case are shown as
     * that localized label; for example "WORK" becomes the label, while "Home" is shown as is.
     */
    public void updateTitle() {
        try {
            if (identity == null)
                identity = getIdentity();

            if (identity != null) {

                if (TextUtils.isEmpty(identity.getName())) {
                    identity.setName(getResources().getString(R.string.onboarding_fragment_work));
                    identity.updateById(identity.getRowId());
                }

                if (toolbar != null) {
                    String title;
                    if (!titleEnabled)
                        title = "";
                    else if (identity.getName().equalsIgnoreCase("Work") || identity.getName().equalsIgnoreCase("Trabaj") || identity.getName().equalsIgnoreCase("Trabalho"))
                        title = getResources().getString(R.string.onboarding_fragment_work);
                    else
                        title = identity.getName();
                    toolbar.setTitle(title);
                    updateSubtitle();
                    updateNavigationIcon();
                }
            }
        } catch (Exception ex) {
            error(TAG, "setNameAndTitle exception: " + ex.getMessage());
        }
    }

    /**
     * Each call reloads identity from the application's current identity, overwriting any value
     * set by an event handler.
     */
    protected void updateNavigationIcon() {

        if (iconLocked)
            return;

        try {
            if (toolbar != null) {
                identity = MyIDsApplication.getCurrentIdentity();

                if (toolbar != null) {

                    int networkType = ConnectivityReceiver.getNetworkType(MyIDsApplication.getContext());

                    Drawable drawable;
                    // For a wifi-only identity on any network type other than 1, state 0 is drawn
                    // instead of the live SIP state.
                    if (identity.getWifiOnly() && networkType != 1)
                        drawable = navIconFactory.getIconWithState(getTheme(), identity, 0);
                    else
                        drawable = navIconFactory.getIconWithState(getTheme(), identity, SipManager.getSipState());

                    if (drawable != null)
                        toolbar.setNavigationIcon(drawable);
                }
            }

            // Applies the same Work/Trabaj/Trabalho-to-label mapping as updateTitle, this time to
            // the action bar title.
            if (getSupportActionBar() != null) {

                if (identity.getName().equalsIgnoreCase("Work") || identity.getName().equalsIgnoreCase("Trabaj") || identity.getName().equalsIgnoreCase("Trabalho")) {
                    if (titleEnabled)
                        getSupportActionBar().setTitle(getResources().getString(R.string.onboarding_fragment_work));

                } else {
                    if (titleEnabled)
                        getSupportActionBar().setTitle(identity.getName());
                }
            }
        } catch (Exception ex) {
            error(TAG, "setNavigationIcon exception: " + ex.getMessage());
        }
    }

    protected void setThemeLocked(boolean locked) {
        themeLocked = locked;
    }

    protected void setTitleEnabled(boolean enabled) {
        titleEnabled = enabled;
    }

    /**
     * Applies the given style resource as the toolbar title's text appearance; it does nothing
     * before the toolbar exists.
     */
    public void inflateToolbarMenu(int res) {
        if (toolbar != null) {
            toolbar.setTitleTextAppearance(context, res);
        }
    }

    /**
     * The dialog is created lazily once, is not cancelable by the user and is reused; show is
     * skipped while it is already visible.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, 0);
            progressDialog.setCancelable(false);
        }

        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    @SuppressWarnings("WeakerAccess")
    protected void lockNavigationIcon() {
        iconLocked = true;
    }

    @SuppressWarnings("unused")
    public class BusSubscriber {

        private boolean registered = false;

        public boolean isRegistered() {
            return registered;
        }

        public void register() {

            if (!registered) {
                EventBus.getDefault().register(this);
                registered = true;
            }
        }

        public void unregister() {

            if (registered) {
                EventBus.getDefault().unregister(this);
                registered = false;
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void gotIdentityStatus(ContactState status) {
            // Only completed lookups replace the identity; the title is refreshed unless the
            // GDPR-suspended setting equals "false" exactly, so a null setting still triggers the
            // refresh.
            if (status.done) {
                identity = status.contact;
                if (!"false".equals(MyIDsApplication.getMainConfig().getGlobalSettings().getGdprSuspended()))
                    updateTitle();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void gotProfileIconChange(Counter counter) {
            if (profileIconEnabled && counter != null && toolbar != null) {
                // Reloads the current identity, stamps it with the active identity id and redraws
                // it with the live SIP state, without the wifi-only check that
                // updateNavigationIcon applies.
                identity = MyIDsApplication.getCurrentIdentity();
                identity.setRowId(MyIDsApplication.getActiveIdentityId());
                final Drawable icon = navIconFactory.getIconWithState(getTheme(), identity, SipManager.getSipState());
                if (icon != null)
                    toolbar.setNavigationIcon(icon);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void gotThemeChange(DisplayName themeIntent) {

            // An empty value is ignored; the branded image is fetched before applyTheme and then
            // set on both bars.
            if (themeIntent.value.length() > 0) {
                if (!themeLocked) {
                    Drawable appBarImage = BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
                    applyTheme();

                    if (appBarLayout != null)
                        appBarLayout.setBackground(appBarImage);

                    if (toolbar != null)
                        toolbar.setBackground(appBarImage);

                    updateNavigationIcon();
                    int titleColor = ThemeUtils.getTextColor(MyIDsApplication.getContext(), getTheme());
                    if (toolbar != null)
                        toolbar.setTitleTextColor(titleColor);
                    updateTitle();
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void registrationStateChanged(Index idxChange) {
            // Any registration index change simply redraws the navigation icon.
            updateNavigationIcon();
        }
    }
}
