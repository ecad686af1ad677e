package com.sydera.myids.ui.new_onboarding;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.microsoft.intune.mam.client.app.MAMActivity;
import com.sydera.multilineforintune.R;
import com.sydera.myids.util.DeviceUtil;

import app.branding.ViewHelper;
import app.log.SecureLog;

/**
 * First screen of the easy (new) onboarding, started by StartActivity when neither the splash nor
 * the walkthrough is pending. It shows the brand image for splashDelayMillis, then starts
 * WelcomeScreenActivity, whose screens (contact access, welcome, QR or manual entry, device
 * number) follow one another.
 */
public class EasyOnboardingSplashScreen extends MAMActivity {
    private static final String TAG = "EasyOnboardingSplashScreen";
    private static int splashDelayMillis = 3000; // milliseconds

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable showWelcome = new Runnable() {
        @Override
        public void run() {
            SecureLog.debug(TAG, "starting WelcomeScreenActivity");
            startActivity(new Intent(EasyOnboardingSplashScreen.this, WelcomeScreenActivity.class));
            if (!isFinishing()) {
                finish();
            }
        }
    };

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // Same rule as SplashScreenActivity: screenshots are blocked only when logging is disabled
        // and the device asks for it.
        if (SecureLog.isDisabled() && DeviceUtil.isScreenCaptureBlocked()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash_screen_layout);
        ImageView brandPic = (ImageView) findViewById(R.id.brand_image);
        Drawable img = ViewHelper.getPlaceholderIcon();
        brandPic.setImageDrawable(img);

        handler.postDelayed(showWelcome, splashDelayMillis);
    }

    @Override
    public void onMAMDestroy() {
        // A splash closed before the delay ends starts nothing.
        handler.removeCallbacks(showWelcome);
        super.onMAMDestroy();
    }
}
