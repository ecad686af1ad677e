/*
 * Holds one message row, joined with its thread and recipient columns, as plain fields.
 * bindCurrent copies the inherited cursor's current row into those fields through the setters and
 * always reports success, while canDelete always answers false. buildThreadMessagesSelection
 * builds the paging text for one thread's messages, newest first. Two records are equal when their
 * msgId values match, whatever their other fields hold, and hashCode uses the same field.
 */
package com.sydera.myids.messaging.model;

import android.net.Uri;

import com.sydera.myids.messaging.provider.MessagesContentProvider;
import com.sydera.myids.util.ContentContainer;

public class MessageRecord2 extends ContentContainer
{

    public static final int DEFAULT_LIMIT = 20;
    public static final int ALTERNATE_PAGE_SIZE = 200;
    /**
     * Each field below mirrors one column read in bindCurrent, and several column names differ
     * from the field names: msgSystemType comes from msg_system_type_value, read from is_read,
     * inPurgePeriod from is_in_purge_period, localExtras from msg_local_extras and serverExtras
     * from msg_server_extras.
     */
    private String displayName;
    private String e164PhoneNumber;
    private long createdOn;
    private long updatedOn;
    private long msgId;
    private String msgBody;
    private int msgDirection;
    private int profileColor;
    private long msgStatus;
    private long msgDataType;
    private int msgSystemType;
    private int threadType;
    private long recipientId;
    private long threadId;
    private String threadOwner;
    private String phoneNumber;
    private int isActive;
    private String profilePic;
    private long read;
    private String localExtras;
    private String serverExtras;
    private int inPurgePeriod;
    private int autoDownload;

    /**
     * Binds to the thread chat URI of the messages provider. The Uri constructor accepts any URI,
     * but bindCurrent still expects that query to supply every column it reads.
     */
    public MessageRecord2()
    {
        super(MessagesContentProvider.MessageUris.threadChatUri);
    }

    public MessageRecord2(Uri uri)
    {
        super(uri);
    }

    public int getMsgDirection()
    {
        return msgDirection;
    }

    public String getLocalExtras()
    {
        return localExtras;
    }

    public String getServerExtras()
    {
        return serverExtras;
    }

    public long getMsgStatus()
    {
        return msgStatus;
    }

    public int getMsgSystemType()
    {
        return msgSystemType;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public int getProfileColor()
    {
        return profileColor;
    }

    public String getProfilePic()
    {
        return profilePic;
    }

    public long getRecipientId()
    {
        return recipientId;
    }

    /**
     * Returns a condition for one thread followed by its own ordering and limit clauses, newest
     * first. A zero timestamp means the first page, with limit 20 and no time bound: thread 7
     * gives "threadId =7 order by created_on desc limit 20". Otherwise only rows created strictly
     * before the timestamp are kept, and the limit is listSize plus 200: timestamp 5000, thread 7
     * and listSize 40 give "threadId = 7 and created_on < 5000 order by created_on desc limit
     * 240".
     */
    public String buildThreadMessagesSelection(long lastLoadedTimestamp, long threadId, int listSize)
    {
        String selection = null;
        int limit;
        if (lastLoadedTimestamp == 0L)
        {
            limit = 20;
        } else
        {
            limit = listSize + 200;
        }
        if (lastLoadedTimestamp > 0L)
        {
            selection = (new StringBuilder()).append("threadId = ").append(threadId).append(" and created_on < ").append(lastLoadedTimestamp).append(" order by created_on desc limit ").append(limit).toString();
        } else
        {
            selection = (new StringBuilder()).append("threadId =").append(threadId).append(" order by created_on desc limit ").append(limit).toString();
        }
        return selection;
    }

    public long getThreadId()
    {
        return threadId;
    }

    public int getThreadType()
    {
        return threadType;
    }

    public String getThreadOwner()
    {
        return threadOwner;
    }

    public long getUpdatedOn()
    {
        return updatedOn;
    }

    /**
     * Looks up all 23 columns by name on the cursor's current row, so the query behind the URI
     * must return every one of these names. Each setter only stores its value, so the order of the
     * calls does not matter. The method always returns true.
     */
    @Override
    protected boolean bindCurrent()
    {
        setMsgId(cursor.getLong(cursor.getColumnIndex("msgId")));
        setThreadId(cursor.getLong(cursor.getColumnIndex("threadId")));
        setThreadType(cursor.getInt(cursor.getColumnIndex("thread_type")));
        setMsgBody(cursor.getString(cursor.getColumnIndex("msg_body")));
        setThreadOwner(cursor.getString(cursor.getColumnIndex("thread_owner")));
        setMsgDirection(cursor.getInt(cursor.getColumnIndex("msg_direction")));
        setMsgStatus(cursor.getLong(cursor.getColumnIndex("msg_status")));
        setMsgDataType(cursor.getLong(cursor.getColumnIndex("msg_data_type")));
        setMsgSystemType(cursor.getInt(cursor.getColumnIndex("msg_system_type_value")));
        setRead(cursor.getLong(cursor.getColumnIndex("is_read")));
        setRecipientId(cursor.getLong(cursor.getColumnIndex("recipient_id")));
        setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
        setE164PhoneNumber(cursor.getString(cursor.getColumnIndex("e164_phone_number")));
        setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        setProfilePic(cursor.getString(cursor.getColumnIndex("profile_pic")));
        setProfileColor(cursor.getInt(cursor.getColumnIndex("profile_color")));
        setCreatedOn(cursor.getLong(cursor.getColumnIndex("created_on")));
        setUpdatedOn(cursor.getLong(cursor.getColumnIndex("updated_on")));
        setLocalExtras(cursor.getString(cursor.getColumnIndex("msg_local_extras")));
        setServerExtras(cursor.getString(cursor.getColumnIndex("msg_server_extras")));
        setInPurgePeriod(cursor.getInt(cursor.getColumnIndex("is_in_purge_period")));
        setAutoDownload(cursor.getInt(cursor.getColumnIndex("auto_download")));
        setIsActive(cursor.getInt(cursor.getColumnIndex("is_active")));
        return true;
    }

    public void setAutoDownload(int autoDownload)
    {
        this.autoDownload = autoDownload;
    }

    /**
     * Always answers false, whatever the fields hold.
     */
    @Override
    protected boolean canDelete()
    {
        return false;
    }

    public void setCreatedOn(long createdOn)
    {
        this.createdOn = createdOn;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setE164PhoneNumber(String e164PhoneNumber)
    {
        this.e164PhoneNumber = e164PhoneNumber;
    }

    public void setIsActive(int isActive)
    {
        this.isActive = isActive;
    }

    public void setInPurgePeriod(int inPurgePeriod)
    {
        this.inPurgePeriod = inPurgePeriod;
    }

    public void setRead(long read)
    {
        this.read = read;
    }

    public void setMsgId(long msgId)
    {
        this.msgId = msgId;
    }

    public void setMsgBody(String msgBody)
    {
        this.msgBody = msgBody;
    }

    public void setMsgDataType(long msgDataType)
    {
        this.msgDataType = msgDataType;
    }

    public void setMsgDirection(int msgDirection)
    {
        this.msgDirection = msgDirection;
    }

    public void setLocalExtras(String localExtras)
    {
        this.localExtras = localExtras;
    }

    public void setServerExtras(String serverExtras)
    {
        this.serverExtras = serverExtras;
    }

    public void setMsgStatus(long msgStatus)
    {
        this.msgStatus = msgStatus;
    }

    public void setMsgSystemType(int msgSystemType)
    {
        this.msgSystemType = msgSystemType;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public void setProfileColor(int profileColor)
    {
        this.profileColor = profileColor;
    }

    public void setProfilePic(String profilePic)
    {
        this.profilePic = profilePic;
    }

    /**
     * Rejects null and any object of another runtime class, so a subclass instance never equals a
     * MessageRecord2. It then compares only msgId, so two rows with the same msgId but different
     * bodies or statuses count as equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        return msgId == ((MessageRecord2)obj).msgId;
    }

    public void setRecipientId(long recipientId)
    {
        this.recipientId = recipientId;
    }

    public void setThreadId(long conversationId)
    {
        threadId = conversationId;
    }

    @Override
    public int hashCode()
    {
        // The hash comes from msgId, matching equals.
        return (int)(msgId ^ (msgId >>> 32));
    }

    public void setThreadType(int threadType)
    {
        this.threadType = threadType;
    }

    public void setThreadOwner(String owner)
    {
        threadOwner = owner;
    }

    public void setUpdatedOn(long updatedOn)
    {
        this.updatedOn = updatedOn;
    }

    public int getAutoDownload()
    {
        return autoDownload;
    }

    public long getCreatedOn()
    {
        return createdOn;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getE164PhoneNumber()
    {
        return e164PhoneNumber;
    }

    public int getIsActive()
    {
        return isActive;
    }

    public int getInPurgePeriod()
    {
        return inPurgePeriod;
    }

    public long getRead()
    {
        return read;
    }

    public long getMsgId()
    {
        return msgId;
    }

    public String getMsgBody()
    {
        return msgBody;
    }

    public long getMsgDataType()
    {
        return msgDataType;
    }
}
