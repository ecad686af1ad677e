/*
 * Shows a full-screen branded splash, then after splashDelayMillis chooses where to go next. If
 * the walkthrough is due, FragmentWalkthrough replaces the splash layout inside this activity.
 * Otherwise the dark theme starts OnboardingActivity and the light theme starts HomeActivity.
 * Pausing finishes the activity, so once the next screen covers it the splash is gone, and an
 * inactive account finishes it on create and on resume.
 */
package com.sydera.myids.ui.onboarding;

import com.sydera.myids.util.ThemeUtils;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.microsoft.intune.mam.client.app.MAMActivity;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.walkthrough.FragmentWalkthrough;
import com.sydera.myids.util.DeviceUtil;

import app.branding.ViewHelper;
import app.log.SecureLog;

public class SplashScreenActivity extends MAMActivity {
    private static final String TAG = "SplashScreenActivity";
    /**
     * Static and not final, so one value is shared by every instance of this activity.
     */
    private static int splashDelayMillis = 3000; // milliseconds

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // Screens are blocked from capture only when secure logging is disabled and the device
        // setting asks for blocking.
        if (SecureLog.isDisabled() && DeviceUtil.isScreenCaptureBlocked()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        if(MyIDsApplication.getMainConfig().getInitialConfig().isAccountNotActive()) {
            if (!isFinishing()) {
                finish();
            }
            // Returns before setContentView, so a finishing splash never builds its layout or
            // schedules routing.
            return;
        } // end if
        // requestWindowFeature must run before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash_screen_layout);
        ImageView brandPic = (ImageView) findViewById(R.id.brand_image);
        Drawable img = ViewHelper.getPlaceholderIcon();
        brandPic.setImageDrawable(img);

        // Created on the main thread inside onMAMCreate, so the delayed task also runs there.
        Handler mHandler = new Handler();

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // If the user left during the delay, onMAMPause has already finished the activity,
                // and this guard skips routing.
                if (isFinishing()) {
                    return;
                }

                // The two branches differ only in the activity started when no walkthrough is due
                // and in their log text.
                if (ThemeUtils.isDarkTheme()) {
                    if (MyIDsApplication.getOnboarding().shouldShowWalkthrough()) {
                        FragmentWalkthrough fragment = new FragmentWalkthrough();
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.rlMainSplash, fragment);
                        fragmentTransaction.commit();
                        SecureLog.debug(TAG, "getPartnerBrand - CallWalkThroughActivity from SplashScreenActivity");
                    } else {
                        Intent intent = new Intent(SplashScreenActivity.this, OnboardingActivity.class);
                        startActivity(intent);
                    }
                } else {
                    if (MyIDsApplication.getOnboarding().shouldShowWalkthrough()) {
                        FragmentWalkthrough fragment = new FragmentWalkthrough();
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.rlMainSplash, fragment);
                        fragmentTransaction.commit();
                        SecureLog.debug(TAG, "CallWalkThroughActivity from SplashScreenActivity");

                    } else {
                        Intent intent = new Intent(SplashScreenActivity.this, HomeActivity.class);
                        startActivity(intent);
                    } // end else
                }// end else
            }// end run
        }, splashDelayMillis);// 3 sec

    } // end method

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        // Also runs when the started activity covers this one, so Back never returns to the
        // splash.
        if (!isFinishing()) {
            finish();
        } // end if
    } // end method

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        if(MyIDsApplication.getMainConfig().getInitialConfig().isAccountNotActive()) {
            if (!isFinishing()) {
                finish();
            }
        } // end if
    } // end method
}// end class
