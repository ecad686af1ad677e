package com.sydera.myids.service.receivers;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.sydera.multilineforintune.R;
import com.sydera.myids.provider.CallsContentProvider;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.util.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.contact.InAppNotification;
import app.contacts.events.ContactIndex;
import app.contacts.events.SyncRecord;
import app.log.SecureLog;

/**
 * Counts an identity's unread missed calls and posts them on EventBus: a ContactIndex keyed by
 * identity id for the app badge, the SyncRecord itself (count in state, identity id in time) for
 * the calls tab, and, while there are any, a MissedCall InAppNotification for the tray (opening the
 * calls tab), cancelled once there are none. Once registered, it recounts whenever the call log
 * changes.
 */
public class CallCountMonitor {
    private static final String TAG = "CallCountMonitor";
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private Context context;
    private long identityId;
    private ContentObserver observer;

    public void register(Context context, long identityId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.identityId = identityId;
        if (observer == null) {
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    refreshCounts(CallCountMonitor.this.identityId);
                }
            };
            this.context.getContentResolver().registerContentObserver(
                    CallsContentProvider.CallsUris.CALL_GROUPS_URI, true, observer);
        }
    }

    /**
     * Recounts on a worker thread.
     */
    public void refreshCounts(final long identityId) {
        final Context ctx = context;
        if (ctx == null) {
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                queryMissedCounts(ctx, identityId);
            }
        });
    }

    public void refresh(long identityId) {
        refreshCounts(identityId);
    }

    public void queryMissedCounts(Context context, long identityId) {
        SyncRecord record = new SyncRecord();
        record.time = identityId;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CallsContentProvider.CallsUris.CALL_GROUPS_URI,
                    new String[]{"call_groups.missed_count"},
                    "call_groups.identity = ? AND call_groups.is_read = 0",
                    new String[]{String.valueOf(identityId)}, null);
            while (cursor != null && cursor.moveToNext()) {
                record.state += cursor.getInt(0);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "queryMissedCounts exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContactIndex index = new ContactIndex();
        index.entriesById = new HashMap<>();
        index.entriesById.put(identityId, record);
        SecureLog.infoRedacted(TAG, "queryMissedCounts " + identityId + ": " + record.state);
        EventBus.getDefault().post(index);
        EventBus.getDefault().post(record);
        if (record.state > 0) {
            InAppNotification missed = new InAppNotification();
            missed.setNotificationType(InAppNotification.NotificationType.MissedCall);
            missed.setTimestamp(identityId);
            missed.setTitle(context.getString(R.string.Missed_call));
            missed.setMessage(missed.getIdentityRecord().getName() + " (" + record.state + ")");
            missed.setIcon(NotificationHelper.NOTIFICATION_TYPE_CALL_ALERT);
            missed.setBadgeCount(0);
            missed.setTargetActivity(HomeActivity.class);
            EventBus.getDefault().post(missed);
        } else {
            // on the main thread, as the tray's post, so that it follows a post still queued there
            new Handler(Looper.getMainLooper()).post(() -> NotificationHelper.cancelNotification(NotificationHelper.NOTIFICATION_TYPE_CALL_ALERT));
        }
    }
}
