/*
 * Hosts a contact list for one identity. onMAMCreate reads requestCode, identityId and activityTag
 * from the launching Intent. onStart then either requests contacts permission or shows
 * ContactsListFragment with those values. Permission is requested only when it is missing and the
 * identity's contacts source is Native; once it is granted, onRequestPermissionsResult shows the
 * list. A null currentFragment is what lets either path show the list, so it is added at most
 * once.
 */
package com.sydera.myids.ui.setting.blocklist;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.WindowManager;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.setting.blocklist.fragments.ContactsListFragment;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.ThemeUtils;

import app.contacts.provider.ContactsSource;
import app.permission.PermissionsUtil;
import app.permission.dialog.ContactsPermissions;
import app.branding.BrandResources;
import app.log.SecureLog;

public class SearchContactActivity extends MAMAppCompatActivity {
    private final String logTag = "SearchContactActivity";
    private FragmentManager fragmentManager;

    /**
     * Resolved when the instance is built, then applied in onMAMCreate before setContentView, so
     * the layout inflates with it.
     */
    int themeResId = ThemeUtils.getNoActionBarTheme();
    Fragment currentFragment = null;
    /**
     * onRequestPermissionsResult acts only on this code; results with other codes go to the
     * superclass alone.
     */
    public static final int PERMISSION_REQUEST_CODE = 1111;
    public static final int SEARCH_REQUEST_CODE = 2222;
    /**
     * Copied from the Intent extras in onMAMCreate and passed unchanged to
     * ContactsListFragment.newInstance; identityId also selects the contacts source checked in
     * onStart.
     */
    private int requestCode;
    private long identityId;
    private String activityTag;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable drawable = ThemeUtils.getThemedDrawable(this, getTheme(), R.attr.themedNavigationBarBack);
            if (drawable != null) {
                toolbar.setNavigationIcon(drawable);
            }
            int colorValue = ThemeUtils.isDarkTheme()
                    ? Color.BLACK
                    : Color.WHITE;
            toolbar.setTitleTextColor(colorValue);
            setSupportActionBar(toolbar);
        }
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
            actionBar.setTitle("Select Contact");
            actionBar.show();
        }
    }

    /**
     * Only fragmentId 0 builds a new fragment; any other id replaces the container with whatever
     * currentFragment already holds. executePendingTransactions runs the commit at once, so the
     * fragment is attached when this returns.
     */
    public Fragment showFragment(int fragmentId, int requestCode, long identityId, String currentTag) {

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


        if (fragmentId == 0) { //ContactsListFragment

            currentFragment = ContactsListFragment.newInstance(requestCode, identityId, true, currentTag);
        }

        if (currentFragment != null) {
            fragmentTransaction.replace(R.id.container,
                    currentFragment,
                    String.valueOf(fragmentId));
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();
        }


        return currentFragment;
    }

    @Override
    public void onBackPressed() {
        // showFragment never calls addToBackStack, so after its transaction alone the count is 0
        // and back finishes the activity.
        int cnt = fragmentManager.getBackStackEntryCount();
        SecureLog.debug( logTag, "count.."+cnt );
        if(cnt<=1)
            finish();
        else
            fragmentManager.popBackStack();
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays; it is set
        // before any content is attached.
        if( DeviceUtil.isScreenCaptureBlocked() && DeviceUtil.isScreenCaptureBlocked() )
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        if( DeviceUtil.isScreenCaptureBlocked() && DeviceUtil.isScreenCaptureBlockedForUnmanaged() && !FlavorUtils.isMamProtected(this) )
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setTheme(themeResId);

        setContentView(R.layout.activity_contact_search_result);
        setupToolbar();
        // The launcher must supply extras, because a null bundle throws here; an absent int or
        // long key reads as 0.
        requestCode = getIntent().getExtras().getInt("requestCode");
        identityId = getIntent().getExtras().getLong("identityId");

        activityTag = getIntent().getExtras().getString("activityTag");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (PermissionsUtil.allGranted(grantResults)) {
                if (currentFragment==null)
                    showFragment(0, this.requestCode, identityId, activityTag);

                SecureLog.info("SearchContactActivity", "onRequestPermissionsResult Success");
            }
            else {
                PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetched here rather than in onMAMCreate; showFragment depends on it, so it must be set
        // before the list is shown.
        fragmentManager = getFragmentManager();

        // Example: with no contacts permission and a Native source, the list waits for the
        // permission result. With a non-Native source, the list shows even without permission.
        if (!PermissionsUtil.hasContactsPermissions(this) && ContactsSource.fromCode(MyIDsApplication.getContactsUseFor(identityId)) == ContactsSource.Native) {

            ContactsPermissions.requestPermissions(this);
        } else if (currentFragment==null) {
            showFragment(0, this.requestCode, identityId, activityTag);
        }
    }
}
