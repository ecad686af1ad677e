package com.sydera.myids.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.sydera.multilineforintune.R;
import com.sydera.myids.util.NotificationHelper;

import app.log.SecureLog;

/**
 * Base of the services that keep the app in the foreground while a call is up (SIP or cellular).
 * Each start puts up the background-calls notification (id 262020, which OngoingCallService
 * cancels when it leaves the foreground).
 */
public class ForegroundBaseService extends Service {
    private static final String TAG = "ForegroundBaseService";
    static final int FOREGROUND_NOTIFICATION_ID = 262020;

    /**
     * Starts the service as a foreground service from the main thread.
     */
    public static void startServiceAsync(final Context context, final Class<? extends Service> serviceClass) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(context, serviceClass);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                } catch (Exception e) {
                    SecureLog.error(TAG, "startServiceAsync exception: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String appName = getString(R.string.app_name);
        NotificationCompat.Builder builder = NotificationHelper.getInstance().createDozeBuilder(
                String.format(getString(R.string.background_service), appName),
                String.format(getString(R.string.background_calls), appName));
        builder.setSmallIcon(R.drawable.planid_emergency);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        Notification notification = builder.build();
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
