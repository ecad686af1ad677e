package com.sydera.myids.service.receivers;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.provider.MessagesContentProvider;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.contacts.events.TimedCount;
import app.log.SecureLog;

/**
 * Counts an identity's unread messages (threads and voicemail) and posts the count on EventBus as
 * a TimedCount (timestamp holds the identity id), which the badge and the messages tab show.
 * Once registered, it recounts whenever the messages change.
 */
public class MessageCountMonitor {
    private static final String TAG = "MessageCountMonitor";
    private static MessageCountMonitor instance;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private Context context;
    private long identityId;
    private ContentObserver observer;

    public static MessageCountMonitor getInstance() {
        if (instance == null) {
            instance = new MessageCountMonitor();
        }
        return instance;
    }

    /**
     * Watches the messages of the given identity; this monitor becomes the shared instance.
     */
    public void register(Context context, long identityId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.identityId = identityId;
        if (observer == null) {
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    scheduleCountUpdate(MessageCountMonitor.this.identityId);
                }
            };
            this.context.getContentResolver().registerContentObserver(
                    MessagesContentProvider.MessageUris.messagesUri, true, observer);
        }
        instance = this;
    }

    public void update(Context context, long identityId) {
        updateUnreadCount(context, identityId);
    }

    /**
     * Counts on a worker thread.
     */
    public void scheduleCountUpdate(final long identityId) {
        final Context ctx = context;
        if (ctx == null) {
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                updateUnreadCount(ctx, identityId);
            }
        });
    }

    /**
     * Called once the identity's voicemail box has been synced (older messages dropped there):
     * counts that identity's unread messages again.
     */
    public void deleteOlderThan(long identityId) {
        scheduleCountUpdate(identityId);
    }

    public void updateUnreadCount(Context context, long identityId) {
        TimedCount count = new TimedCount();
        count.timestamp = identityId;
        count.count = queryUnreadCount(identityId);
        SecureLog.infoRedacted(TAG, "updateUnreadCount " + identityId + ": " + count.count);
        EventBus.getDefault().post(count);
    }

    private int queryUnreadCount(long identityId) {
        Cursor cursor = null;
        try {
            MessageRecord record = new MessageRecord();
            cursor = record.getDatabase(false).rawQuery(record.unreadCountQuery(identityId), null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "queryUnreadCount exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }
}
