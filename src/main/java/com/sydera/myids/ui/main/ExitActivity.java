/*
 * Ends the app from any context. start() opens this activity in a new task and clears whatever
 * that task held. onMAMCreate applies the same secure-window checks as the crash screen, finishes
 * at once and calls HomeActivity.exitApp().
 */
package com.sydera.myids.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.DeviceUtil;

import app.log.SecureLog;

public class ExitActivity extends MAMAppCompatActivity
{
    public static void start(Context context)
    {
        Intent intent = new Intent(context, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK lets a non-activity context start this screen; combined with CLEAR_TASK, the
        // task's existing activities are removed before this one runs.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState)
    {
        super.onMAMCreate(savedInstanceState);

        if (SecureLog.isDisabled() && DeviceUtil.isTablet())
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (SecureLog.isDisabled() && DeviceUtil.isPhone() && !FlavorUtils.isMamProtected(this))
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Nothing is shown. The screen finishes at once and then HomeActivity ends the app.
        if (!isFinishing())
            finish();

        HomeActivity.exitApp();
    }
}
