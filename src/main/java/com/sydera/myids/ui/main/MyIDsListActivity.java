/*
 * Activity that shows the identity list. On creation it may set FLAG_SECURE, installs a crash
 * handler, registers with EventBus, picks one of two toolbars by theme with the active identity's
 * icon, and shows MyIDsListFragment. Back first pops the fragment back stack and then falls back
 * to the default behavior. DisplayName events refresh the action bar background while the activity
 * is registered, from onMAMCreate to onMAMDestroy.
 */
package com.sydera.myids.ui.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.CrashHandler;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.main.fragments.MyIDsListFragment;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.ViewUtil;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.contacts.events.DisplayName;
import app.contact.Identity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyIDsListActivity extends MAMAppCompatActivity {

    private static final String TAG = "MyIDsListActivity";
    private Toolbar toolbar;
    private Toolbar toolbarWhite;
    private ActionBar actionBar;
    private AppBarLayout appBarLayout;

    /**
     * Delivered on the main thread; an empty value is ignored, and so is the event if onMAMCreate
     * failed before actionBar was stored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotThemeChange(DisplayName event) {
        if (event.value.length() > 0 && actionBar != null) {
            actionBar.setBackgroundDrawable(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
        }
    }

    /**
     * A null fragment is ignored. The fragment's simple class name serves as its tag, as its back
     * stack name and as the name saved in the settings store. The name is saved even when the
     * fragment is not put on the back stack, and it is not updated by a later pop.
     */
    public void showFragment(final Fragment fragment, boolean addToBackStack) {
        if (fragment != null) {
            final FragmentManager fragmentManager = getFragmentManager();
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            final String tag = fragment.getClass().getSimpleName();
            ft.replace(R.id.fragment_place, fragment, tag);
            if (addToBackStack)
                ft.addToBackStack(tag);
            ft.commit();
            MyIDsApplication.getSettingsStore().setCurrentFragmentName(tag);
        }
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getFragmentManager();
        final int count = fm.getBackStackEntryCount();
        // Example: with two back stack entries, the top one is popped and the activity stays; with
        // zero, super finishes as usual.
        if (count > 0 && fm.getBackStackEntryAt(count - 1) != null) {
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // Both secure-window checks apply only when SecureLog is disabled: the first when screen
        // capture is blocked, the second on tablets without MAM protection.
        if (SecureLog.isDisabled() && DeviceUtil.isScreenCaptureBlocked())
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (SecureLog.isDisabled() &&  DeviceUtil.isTablet() && !FlavorUtils.isMamProtected(this)){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Created outside the try so that finally can close it whether or not setup succeeds.
        final Identity identity = new Identity();
        try {
            if (MyIDsApplication.initialized) {
                // Replaces the process-wide default handler, but only once the application reports
                // it is initialized.
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
            }
            // Registered before the views are set up, so a later failure still leaves it
            // registered until onMAMDestroy unregisters it.
            EventBus.getDefault().register(this);
            setContentView(R.layout.activity_my_ids);
            appBarLayout = findViewById(R.id.appbar);
            appBarLayout.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
            toolbarWhite = findViewById(R.id.toolbar_white);
            toolbar = findViewById(R.id.toolbar);


            // The active identity's row id selects the icon used as the up indicator.
            identity.setRowId(MyIDsApplication.getActiveIdentityId());
            Drawable icon = ViewUtil.getIdentityIcon(this, identity);
            // The light theme shows toolbar_white with a white subtitle, the dark theme shows
            // toolbar with a black subtitle; the other toolbar is hidden, and the shown one
            // becomes the support action bar.
            if (!ThemeUtils.isDarkTheme()) {
                toolbarWhite.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.GONE);
                toolbarWhite.setSubtitleTextColor(Color.WHITE);
                setSupportActionBar(toolbarWhite);
                getSupportActionBar().setHomeAsUpIndicator(icon);
            } else {
                toolbar.setVisibility(View.VISIBLE);
                toolbarWhite.setVisibility(View.GONE);
                toolbar.setSubtitleTextColor(Color.BLACK);
                setSupportActionBar(toolbar);
                getSupportActionBar().setHomeAsUpIndicator(icon);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Stored only after a toolbar is installed; gotThemeChange relies on this field.
            actionBar = getSupportActionBar();
            showFragment(new MyIDsListFragment(), false);
        } catch (Exception e) {
            // Any setup failure is only logged, so the activity may stay on screen partly built.
            SecureLog.error(TAG, "onCreate() - exception: " + e.getMessage());
        } finally {
            identity.close();
        }
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        EventBus.getDefault().unregister(this);
    }
}
