/*
 * Reads and writes thread-to-recipient rows. buildThreadSelection and
 * buildThreadRecipientSelection produce text conditions, bindCurrent loads one row only when the
 * cursor is open, and canDelete refills values from the fields on every call and always returns
 * true.
 */
package com.sydera.myids.messaging.model;

import android.content.ContentValues;
import android.net.Uri;

import com.sydera.myids.messaging.sync.SyncRecord;
import com.sydera.myids.messaging.provider.MessagesContentProvider;

/**
 * A link between a thread and a recipient in MMLRecipients. The thread id is held in the inherited
 * threadId field: bindCurrent reads thread_id into it, and canDelete writes it back as
 * thread_id.
 */
public class ThreadRecipient extends SyncRecord
{
    private final String tableLabel = "Recipients";
    private long profileColor;
    private long recipientId;

    /**
     * Sets the recipients URI and the table name MMLRecipients; the Uri constructor sets only the
     * URI.
     */
    public ThreadRecipient()
    {
        super(MessagesContentProvider.MessageUris.recipientsUri);
        tableName = "MMLRecipients";
    }

    public ThreadRecipient(Uri uri)
    {
        super(uri);
    }

    public long getRecipientId()
    {
        return recipientId;
    }

    /**
     * Thread 12 gives "thread_id= 12"; together with recipient 4, the next helper gives "thread_id
     * = 12 and recipient_id = 4".
     */
    public String buildThreadSelection(long threadId)
    {
        return (new StringBuilder()).append("thread_id= ").append(threadId).toString();
    }

    public String buildThreadRecipientSelection(long threadId, long recipientId)
    {
        return (new StringBuilder()).append("thread_id = ").append(threadId).append(" and recipient_id = ").append(recipientId).toString();
    }

    public void setProfileColor(long profileColor)
    {
        this.profileColor = profileColor;
    }

    public void setRecipientId(long recipientId)
    {
        this.recipientId = recipientId;
    }

    /**
     * A null or closed cursor returns false and leaves every field unchanged. Otherwise five
     * columns are read, including the row id, and the method returns true.
     */
    @Override
    protected boolean bindCurrent()
    {
        if (cursor != null && !cursor.isClosed())
        {
            setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
            setThreadId(cursor.getLong(cursor.getColumnIndex("thread_id")));
            setRecipientId(cursor.getLong(cursor.getColumnIndex("recipient_id")));
            setProfileColor(cursor.getLong(cursor.getColumnIndex("profile_color")));
            setCreatedOn(cursor.getLong(cursor.getColumnIndex("created_on")));
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Builds a fresh values set with four columns. The row id is not included.
     */
    @Override
    protected boolean canDelete()
    {
        values = new ContentValues();
        values.put("thread_id", Long.valueOf(getThreadId()));
        values.put("recipient_id", Long.valueOf(getRecipientId()));
        values.put("profile_color", Long.valueOf(getProfileColor()));
        values.put("created_on", Long.valueOf(getCreatedOn()));
        return true;
    }

    public long getProfileColor()
    {
        return profileColor;
    }
}
