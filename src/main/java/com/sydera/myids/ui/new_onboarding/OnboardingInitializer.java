package com.sydera.myids.ui.new_onboarding;

import android.content.Context;

import com.sydera.myids.app.MyIDsApplication;

import app.log.SecureLog;

/**
 * Started by the application's init: loads the onboarding configuration (the screens, splash and
 * walkthrough settings that StartActivity asks about) on its own thread, so the first screen does
 * not wait for it. getOnboarding() loads it on first use, so reading it here is what loads it.
 */
public class OnboardingInitializer extends Thread {
    private static final String TAG = "OnboardingInitializer";

    private final Context context;

    public OnboardingInitializer(Context context) {
        super(TAG);
        this.context = context;
    }

    @Override
    public void run() {
        try {
            boolean showOnboarding = MyIDsApplication.getOnboarding().shouldShowOnboarding();
            SecureLog.debug(TAG, "onboarding config loaded for " + context.getPackageName()
                    + ", show onboarding: " + showOnboarding);
        } catch (Exception e) {
            SecureLog.error(TAG, "loading the onboarding config failed: " + e.getMessage());
        }
    }
}
