package com.sydera.myids.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.DeviceUtil;

import app.log.SecureLog;

public class ExitActivity extends AppCompatActivity
{
    /**
     * NEW_TASK lets a non-Activity context start this. With CLEAR_TASK, the existing task is wiped
     * first, so this becomes its only activity.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
            getWindow().setFlags(Window.FLAG_SECURE,Window.FLAG_SECURE);
        }
        if (SecureLog.isDisabled() && DeviceUtil.isPhone() && !FlavorUtils.isMamProtected(this))
        {
            getWindow().setFlags(Window.FLAG_SECURE,Window.FLAG_SECURE);
        }

        // Nothing is shown. The screen finishes at once and then asks HomeActivity to finish all
        // of its instances.
        if (!isFinishing())
            finish();

        HomeActivity.finishAll();
    }
}
