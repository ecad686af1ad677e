package com.sydera.myids.service.receivers;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.sydera.myids.provider.CallsContentProvider;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.contacts.events.ContactIndex;
import app.contacts.events.SyncRecord;
import app.log.SecureLog;

/**
 * Counts an identity's unread missed calls and posts them on EventBus as a ContactIndex (the
 * count in SyncRecord.state, keyed by identity id), which the badge and the calls tab show.
 * Once registered, it recounts whenever the call log changes.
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
        record.time = System.currentTimeMillis();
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
    }
}
