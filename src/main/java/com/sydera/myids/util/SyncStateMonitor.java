/*
 * Polls MyIDsApplication.isSyncRunning() on the main looper every INTERVAL_MS while running and
 * reports each change of that flag to the listener. start takes the current flag as the baseline
 * and schedules the first check; each check compares, notifies, then reposts itself; stop clears
 * running and removes the pending check.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sydera.myids.app.MyIDsApplication;

/**
 * Watches the contact sync while started and tells its listener when a sync starts and when it
 * is idle again. The state is checked once a second on the main thread.
 */
public class SyncStateMonitor {
    private static final long INTERVAL_MS = 1000;

    public interface SyncStateListener {
        void onSyncStarted();

        void onSyncIdle();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SyncStateListener listener;
    private boolean running;
    /**
     * Last flag value seen; start seeds it, so a sync that is already running when start is called
     * gives no onSyncStarted.
     */
    private boolean syncing;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            boolean now = MyIDsApplication.isSyncRunning();
            if (now != syncing) {
                syncing = now;
                // With no listener the new state is still recorded, so that change is never
                // reported later.
                if (listener != null) {
                    if (now) {
                        listener.onSyncStarted();
                    } else {
                        listener.onSyncIdle();
                    }
                }
            }
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public SyncStateMonitor(Context context) {
    }

    public void setListener(SyncStateListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (!running) {
            running = true;
            syncing = MyIDsApplication.isSyncRunning();
            handler.postDelayed(check, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(check);
    }
}
