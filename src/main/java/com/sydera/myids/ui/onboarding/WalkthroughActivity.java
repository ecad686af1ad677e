/*
 * Hosts FragmentWalkthrough full screen in its own activity, with the action bar hidden.
 * showFragment replaces the fragment_place container and records the fragment's simple class name
 * as the current fragment name in the settings store, the same key that OnboardingActivity reads
 * on startup and on Back.
 */
package com.sydera.myids.ui.onboarding;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.walkthrough.FragmentWalkthrough;
import com.sydera.myids.util.DeviceUtil;

import app.log.SecureLog;

public class WalkthroughActivity extends MAMAppCompatActivity {

    private static final String TAG = "WalkthroughActivity";

    /**
     * A null fragment is ignored and the stored name keeps its value. The tag serves as the
     * fragment tag, the back-stack name and the stored current name.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            String tag = fragment.getClass().getSimpleName();
            fragmentTransaction.replace(R.id.fragment_place, fragment, tag);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            } // end if
            fragmentTransaction.commit();
            // Stored right after the asynchronous commit, so the name is updated before the
            // fragment is actually shown.
            MyIDsApplication.getSettingsStore().setCurrentFragmentName(tag);
        } // end if
    } // end method

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // Screens are blocked from capture only when secure logging is disabled and the device
        // setting asks for blocking.
        if (SecureLog.isDisabled() && DeviceUtil.isScreenCaptureBlocked()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }//end if

        setContentView(R.layout.activity_walkthrough);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        } //end if
        SecureLog.debug(TAG, "onCreate");
        // The first fragment is not put on the back stack, so Back with nothing added later leaves
        // the activity.
        showFragment(new FragmentWalkthrough(), false);
    } // end method

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // An inactive account finishes the activity whenever it returns to the foreground.
        if(MyIDsApplication.getMainConfig().getInitialConfig().isAccountNotActive()) {
            if (!isFinishing()) {
                finish();
            }
        } // end if
    } // end method

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // end method

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    } // end method
}// end class
