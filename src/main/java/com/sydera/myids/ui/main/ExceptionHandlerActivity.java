/*
 * Shows a crash report received in the "crash_report" extra and offers two ways out. The exit
 * button schedules StartActivity through an alarm about 100 ms ahead, clears the crash state and
 * finishes. The continue button brings HomeActivity forward and finishes. Before the layout is
 * inflated, the window may be marked secure so its contents stay out of screenshots and recents;
 * this depends on the logging switch, the device type and MAM protection. Views are bound once in
 * onMAMCreate, and the click handlers only call the private helpers.
 */
package com.sydera.myids.ui.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.microsoft.intune.mam.client.app.MAMActivity;
import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.CrashHandler;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.DeviceUtil;

import app.branding.BrandResources;
import app.log.SecureLog;

public class ExceptionHandlerActivity extends MAMActivity
{
    /**
     * Stays null when the launching intent carries no extras or no "crash_report" key; the message
     * view then shows no text.
     */
    private String      crashReport;
    private TextView    titleView;
    private TextView    messageView;
    private TextView    exitButton;
    private TextView    continueButton;
    private LinearLayout titleLayout;

    private void returnToHome()
    {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        // With CLEAR_TOP, any activities above an existing HomeActivity in the task are removed,
        // so the user does not return to a stack that still holds this crash screen.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);

        if (!isFinishing())
        {
            finish();
        }
    }

    private void restartApp()
    {
        // Relaunch through StartActivity shortly after this screen goes away
        Intent intent = new Intent(this, StartActivity.class);
        // Request code 4386 with FLAG_CANCEL_CURRENT drops any earlier pending intent held under
        // the same code, so repeated taps leave only one pending relaunch.
        PendingIntent pendingIntent = MAMPendingIntent.getActivity(this, 4386, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // RTC does not wake the device, so if it is asleep the relaunch happens only once it
        // wakes.
        DeviceUtil.scheduleAlarm((AlarmManager) getSystemService(Context.ALARM_SERVICE), AlarmManager.RTC,
                System.currentTimeMillis() + 100, pendingIntent);

        CrashHandler.clearCrashState(this);

        if (!isFinishing())
            finish();
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState)
    {
        super.onMAMCreate(savedInstanceState);

        // On tablets the secure flag is set whenever SecureLog is disabled; on phones it is set
        // only when the app is also not MAM protected.
        if (SecureLog.isDisabled() && DeviceUtil.isTablet())
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (SecureLog.isDisabled() && DeviceUtil.isPhone() && !FlavorUtils.isMamProtected(this))
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.fragment_exception);

        Bundle data = getIntent().getExtras();
        if (data != null)
        {
            crashReport = data.getString("crash_report");
        }

        // This title id comes from the com.sydera.emmsdk resources, while the other ids come from
        // the app's own R class.
        titleView = findViewById(com.sydera.emmsdk.R.id.title);
        titleView.setText(getString(R.string.title_activity_exception));
        titleLayout = findViewById(R.id.title_layout);
        titleLayout.setBackground(BrandResources.getImageDrawable((BrandResources.ImageType.ACTION_BAR)));

        messageView = findViewById(R.id.exception_message);
        messageView.setText(crashReport);

        exitButton = findViewById(R.id.exception_exit);
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                restartApp();
            }
        });

        continueButton = findViewById(R.id.exception_continue);
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                returnToHome();
            }
        });
    }
}
