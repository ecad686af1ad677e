/*
 * Holds one message row, together with its thread and recipient details, as plain fields with
 * getters and setters. It is filled either from a database Cursor positioned on a row, with each
 * field taken from a named column, or by copying from a MessageRecord2. Identity rests on
 * messageId alone: equals and hashCode both use only that field. As a result, two instances with
 * the same id match in sets and maps whatever their other fields hold.
 */
package com.sydera.myids.messaging.model;

import android.database.Cursor;

public class Message2 {
    /**
     * Starts at 0 and changes only through setState; neither constructor touches it.
     */
    private int state = 0;

    private long messageId;

    private String body;

    private long dataType;

    private int direction;

    private String localExtras;

    private String serverExtras;

    private long status;

    /**
     * Filled from the msg_system_type_value column by the Cursor constructor.
     */
    private int systemType;

    private String phoneNumber;

    /**
     * Filled from e164_phone_number, separately from phoneNumber's phone_number column; no code
     * here keeps the two in step.
     */
    private String e164PhoneNumber;

    private int profileColor;

    private String profilePic;

    private long recipientId;

    private long threadId;

    private String threadOwner;

    private long createdOn;

    private long updatedOn;

    /**
     * inPurgePeriod, autoDownload and active hold is_in_purge_period, auto_download and is_active
     * as plain ints, and their setters enforce no range.
     */
    private int inPurgePeriod;

    private int autoDownload;

    private int active;

    /**
     * Neither constructor sets it, so it stays null until setNote runs.
     */
    private String note;

    /**
     * Holds the is_read column as a long, not a boolean; getRead and setRead pass it through
     * unchanged.
     */
    private long isRead;

    private String displayName;


    /**
     * Leaves every field at its default, so callers fill it through the setters.
     */
    public Message2() {

    }

    /**
     * Requires the cursor to sit on a row and expose every column named below; getColumnIndex
     * gives -1 for an absent column. A null cursor leaves every field at its default of 0 or null.
     */
    public Message2( Cursor cursor ) {
        if (cursor != null) {
            // messageId comes from the msgId column, not from _id.
            setMessageId        ( cursor.getLong  (cursor.getColumnIndex("msgId"   )));
            setThreadId         ( cursor.getLong  (cursor.getColumnIndex("threadId"    )));
            setBody             ( cursor.getString(cursor.getColumnIndex("msg_body"         )));
            setThreadOwner      ( cursor.getString(cursor.getColumnIndex("thread_owner" )));
            setDirection        ( cursor.getInt   (cursor.getColumnIndex("msg_direction"    )));
            setStatus           ( cursor.getLong  (cursor.getColumnIndex("msg_status"       )));
            setDataType         ( cursor.getLong  (cursor.getColumnIndex("msg_data_type"    )));
            setSystemType       ( cursor.getInt   (cursor.getColumnIndex("msg_system_type_value"  )));
            setRead             ( cursor.getLong  (cursor.getColumnIndex("is_read"       )));
            setRecipientId      ( cursor.getLong  (cursor.getColumnIndex("recipient_id"        )));
            setPhoneNumber      ( cursor.getString(cursor.getColumnIndex("phone_number"      )));
            setE164PhoneNumber  ( cursor.getString(cursor.getColumnIndex("e164_phone_number" )));
            setDisplayName      ( cursor.getString(cursor.getColumnIndex("display_name"      )));
            setProfilePic       ( cursor.getString(cursor.getColumnIndex("profile_pic" )));
            setProfileColor     ( cursor.getInt   (cursor.getColumnIndex("profile_color")));
            setUpdatedOn        ( cursor.getLong  (cursor.getColumnIndex("updated_on"    )));
            setCreatedOn        ( cursor.getLong  (cursor.getColumnIndex("created_on"    )));
            setLocalExtras      ( cursor.getString(cursor.getColumnIndex("msg_local_extras" )));
            setServerExtras     ( cursor.getString(cursor.getColumnIndex("msg_server_extras")));
            setInPurgePeriod    ( cursor.getInt   (cursor.getColumnIndex("is_in_purge_period")));
            setAutoDownload     ( cursor.getInt   (cursor.getColumnIndex("auto_download"    )));
            setActive           ( cursor.getInt   (cursor.getColumnIndex("is_active"     )));
        }
    }

    /**
     * Copies each field through its setter. record is dereferenced without a null check, so a null
     * record throws NullPointerException before any field is set.
     */
    public Message2(MessageRecord2 record ) {
        setBody             ( record.getMsgBody              () );
        setMessageId        ( record.getMsgId                () );
        setThreadId         ( record.getThreadId             () );
        setThreadOwner      ( record.getThreadOwner          () );
        setDirection        ( record.getMsgDirection         () );
        setStatus           ( record.getMsgStatus            () );
        setDataType         ( record.getMsgDataType          () );
        setSystemType       ( record.getMsgSystemType        () );
        setRead             ( record.getRead                 () );
        setRecipientId      ( record.getRecipientId          () );
        setPhoneNumber      ( record.getPhoneNumber          () );
        setE164PhoneNumber  ( record.getE164PhoneNumber      () );
        setDisplayName      ( record.getDisplayName          () );
        setProfilePic       ( record.getProfilePic           () );
        setProfileColor     ( record.getProfileColor         () );
        setCreatedOn        ( record.getCreatedOn            () );
        setUpdatedOn        ( record.getUpdatedOn            () );
        setLocalExtras      ( record.getLocalExtras          () );
        setServerExtras     ( record.getServerExtras         () );
        setInPurgePeriod    ( record.getInPurgePeriod        () );
        setAutoDownload     ( record.getAutoDownload         () );
        setActive           ( record.getIsActive             () );
    }


    public void setAutoDownload(int autoDownload) {
        this.autoDownload = autoDownload;
    }

    public int getAutoDownload() {
        return autoDownload;
    }

    /**
     * @param inPurgePeriod the inPurgePeriod to set
     */
    public void setInPurgePeriod(int inPurgePeriod) {
        this.inPurgePeriod = inPurgePeriod;
    }

    /**
     * @return the inPurgePeriod
     */
    public int getInPurgePeriod() {
        return inPurgePeriod;
    }

    /**
     * @param state the state to set
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * @return the state
     */
    public int getState() {
        return state;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getActive() {
        return active;
    }

    /**
     * @param messageRecId the messageRecId to set
     */
    public void setMessageId(long messageRecId) {
        this.messageId = messageRecId;
    }

    /**
     * @return the messageRecId
     */
    public long getMessageId() {
        return messageId;
    }

    /**
     * @param body the body to set
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * @return the body
     */
    public String getBody() {
        return this.body;
    }

    /**
     * @param dataType the dataType to set
     */
    public void setDataType(long dataType) {
        this.dataType = dataType;
    }

    /**
     * @return the dataType
     */
    public long getDataType() {
        return this.dataType;
    }

    /**
     * @param direction the direction to set
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * @return the direction
     */
    public int getDirection() {
        return direction;
    }

    /**
     * @param localExtras the localExtras to set
     */
    public void setLocalExtras(String localExtras) {
        this.localExtras = localExtras;
    }

    /**
     * @return the localExtras
     */
    public String getLocalExtras() {
        return localExtras;
    }

    /**
     * @param serverExtras the serverExtras to set
     */
    public void setServerExtras(String serverExtras) {
        this.serverExtras = serverExtras;
    }

    /**
     * @return the serverExtras
     */
    public String getServerExtras() {
        return serverExtras;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(long status) {
        this.status = status;
    }

    /**
     * @return the status
     */
    public long getStatus() {
        return status;
    }

    public void setSystemType(int systemType) {
        this.systemType = systemType;
    }

    public int getSystemType() {
        return systemType;
    }

    /**
     * @param phoneNumber the phoneNumber to set
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * @return the phoneNumber
     */
    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setProfileColor(int profileColor) {
        this.profileColor = profileColor;
    }

    public int getProfileColor() {
        return this.profileColor;
    }

    /**
     * @param profilePic the profilePic to set
     */
    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    /**
     * @return the profilePic
     */
    public String getProfilePic() {
        return this.profilePic;
    }

    /**
     * @param recipientId the recipientId to set
     */
    public void setRecipientId(long recipientId) {
        this.recipientId = recipientId;
    }

    /**
     * @return the recipientId
     */
    public long getRecipientId() {
        return recipientId;
    }

    /**
     * @param threadId the threadId to set
     */
    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    /**
     * @return the threadId
     */
    public long getThreadId() {
        return threadId;
    }

    /**
     * @param threadOwner the threadOwner to set
     */
    public void setThreadOwner(String threadOwner) {
        this.threadOwner = threadOwner;
    }

    /**
     * @return the threadOwner
     */
    public String getThreadOwner() {
        return threadOwner;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    /**
     * @param pinned the pinned to set
     */
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * @return the pinned
     */
    public boolean isPinned() {
        return pinned;
    }

    /**
     * @param deleted the deleted to set
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Any long is kept as given; no conversion to a flag is made.
     */
    public void setRead(long read) {

        this.isRead = read;
    }

    public long getRead() {
        return isRead;
    }
    /**
     * @return the deleted
     */
    public boolean isDeleted() {
        return deleted;
    }





    /**
     * Neither flag is read from a Cursor or a MessageRecord2; both stay false until their setters
     * run.
     */
    private boolean pinned;
    private boolean deleted;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so a subclass instance never equals a Message2,
        // even with the same messageId.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Message2 thatConversation = (Message2) obj;

        // Only messageId is compared; body, status and all other fields are ignored.
        return ((messageId == thatConversation.messageId));
    }


    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    public void setE164PhoneNumber(String e164PhoneNumber) {
        this.e164PhoneNumber = e164PhoneNumber;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public long getCreatedOn() {
        return this.createdOn;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, consistent with
        // equals, which also uses only messageId. For example, messageId 0x100000002 gives high 1
        // XOR low 2 = 3.
        return (int) (messageId ^ (messageId >>> 32));
    }
}
