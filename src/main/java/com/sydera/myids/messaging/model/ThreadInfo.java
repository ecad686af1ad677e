/*
 * Reads thread rows, by default from the provider's findGroupUri, into plain fields. bindCurrent
 * copies nine columns, among them recipient_id, contact_id and phone_number, which MessageThread
 * does not read. None of its setters records changes. buildThreadQuery produces the selection text
 * for looking up an identity's threads by recipient count and type.
 */
package com.sydera.myids.messaging.model;

import android.net.Uri;

import com.sydera.myids.messaging.provider.MessagesContentProvider;
import com.sydera.myids.util.ContentContainer;

/**
 * Read-only view of thread rows from ContentContainer. canDelete reports false, so instances are
 * only bound from a cursor.
 */
public class ThreadInfo extends ContentContainer {

    /**
     * Set only from the _id column in bindCurrent.
     */
    private long rowId;
    private long recipientId;
    private long contactId;
    private long identityId;
    private int  threadType;
    private int  active;
    /**
     * Held as a long here, read with getLong from rc_count.
     */
    private long rcCount;
    private String phoneNumber;
    private String threadOwner;

    public void setContactId(long rowId) {
        this.contactId = rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setIdentityId(long identityId) {
        this.identityId = identityId;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setPhoneNumber(String fromNumber) {
        this.phoneNumber = fromNumber;
    }

    public void setRcCount(long count  ) {
        this.rcCount = count;
    }

    public void setRecipientId(long recipientId) {
        this.recipientId = recipientId;
    }

    public void setThreadType(int threadType) {
        this.threadType = threadType;
    }

    public void setThreadOwner(String owner) {
        this.threadOwner = owner;
    }

    public ThreadInfo() {
        super(MessagesContentProvider.MessageUris.findGroupUri );
    }

    public ThreadInfo(Uri findgroupuri) {
        super(findgroupuri);
    }

    @Override
    protected boolean bindCurrent() {
        // Assumes the cursor is positioned on a row and that every column below exists; the method
        // always reports success.
        setRowId(cursor.getLong  (cursor.getColumnIndex("_id")));
        setIdentityId(cursor.getLong(cursor.getColumnIndex("identity_id")));
        setThreadType(cursor.getInt(cursor.getColumnIndex("thread_type")));
        setActive(cursor.getInt(cursor.getColumnIndex("is_active")));
        setThreadOwner(cursor.getString(cursor.getColumnIndex("thread_owner")));
        setRecipientId(cursor.getLong(cursor.getColumnIndex("recipient_id")));
        setRcCount(cursor.getLong(cursor.getColumnIndex("rc_count")));
        setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
        setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
        return true;
    }

    public long getContactId() {
        return contactId;
    }

    public long getRowId() {
        return rowId;
    }

    public long getIdentityId() {
        return identityId;
    }

    public int getActive() {
        return active;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getRcCount() {
        return rcCount;
    }

    public long getRecipientId() {
        return recipientId;
    }

    @Override
    protected boolean canDelete() {
        return false;
    }

    /**
     * Builds the selection for the threads of an identity with the given recipient count.
     * Thread types below 3 are matched as type 0.
     */
    public String buildThreadQuery(long identityId, int rcCount, int threadType ) {
        // For example, identityId 5, rcCount 2 and threadType 1 give identity_id=5 AND rc_count=2
        // AND thread_type=0 order by _id asc, while threadType 4 stays 4. The values are
        // concatenated unquoted, since all three are numbers, and the order by clause is part of
        // the returned text.
        String query = "identity_id" + "=" + identityId +
                " AND " + "rc_count"    + "=" + rcCount +
                " AND " + "thread_type" + "=" + ((threadType < 3) ? 0 : threadType) +
                " order by _id asc";
        return query;
    }


    /**
     * @return the threadType
     */
    public int getThreadType() {
        return threadType;
    }

    public String getThreadOwner() {
        return this.threadOwner;
    }

}
