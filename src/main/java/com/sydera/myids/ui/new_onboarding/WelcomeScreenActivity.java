/*
 * Shows the welcome layout with the action bar hidden and the content drawn behind a transparent
 * status bar.
 */
package com.sydera.myids.ui.new_onboarding;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import app.log.SecureLog;

import com.sydera.multilineforintune.R;

public class WelcomeScreenActivity extends MAMAppCompatActivity {

    //Tag
    private static final String TAG = "WelcomeScreenActivity";

    /**
     * Hides the action bar. On API 21+ the window draws its own system-bar background, so a
     * transparent status colour lets the layout show through. On API 23+ the status icons are
     * switched to dark so they stay visible on a light background.
     */
    void configureStatusBar(){
        getSupportActionBar().hide();
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onMAMCreate(final Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        SecureLog.infoStrict(TAG, "OnCreate");

        setContentView(R.layout.activity_welcome_screen);

        // Runs after setContentView, once the window and action bar exist.
        configureStatusBar();

    }
}
