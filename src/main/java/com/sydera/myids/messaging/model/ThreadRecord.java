package com.sydera.myids.messaging.model;

import android.database.Cursor;

/**
 * One row of the old Threads table, which OldMessageDumper moves into MMLThreads. Like
 * MessageQueryRow it reads by position: the row id first, then the owning identity id.
 */
public class ThreadRecord {

    private long id, identityId;

    public boolean loadFromCursor(Cursor cursor) {
        id = cursor.getLong(0);
        identityId = cursor.getLong(1);
        return true;
    }

    public long getId() {
        return id;
    }

    public long getIdentityId() {
        return identityId;
    }
}
