package com.sydera.myids.messaging.sync;

import android.net.Uri;

/**
 * Adds a last-modified value to the timestamp and database fields inherited from TimestampStore.
 */
public abstract class SyncRecord extends TimestampStore{
    private long lastModified;

    public SyncRecord(Uri baseUri) {
        super(baseUri);
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
