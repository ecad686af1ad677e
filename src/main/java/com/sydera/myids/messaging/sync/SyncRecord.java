package com.sydera.myids.messaging.sync;

import android.net.Uri;

/**
 * Adds the thread id to the row id, timestamp and database fields inherited from TimestampStore.
 */
public abstract class SyncRecord extends TimestampStore{
    private long threadId;

    public SyncRecord(Uri baseUri) {
        super(baseUri);
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }
}
