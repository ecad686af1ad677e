/*
 * Holds one row of a thread query: thread id and type, group name and icon, message body, type,
 * direction, status and sender numbers, and the contact's name and numbers. The constructor passes
 * the cursor to populate, which reads the cursor's current row by column name through the setters.
 * The caller positions the cursor and keeps it, since nothing here moves or closes it. selected
 * and muted never come from the cursor, so they keep their values when populate runs again. Two
 * models are equal when thread id and thread type both match.
 */
package app.thread;

import android.database.Cursor;

import app.log.SecureLog;

public class ThreadModel {
    /**
     * Log tag used only by the error branch in populate.
     */
    private final String tag = "ThreadModel";
    /**
     * kind is read from the "type" column, userId from "uid", and systemType from
     * "msg_system_type_value". read stays an int copied from "is_read", not a boolean.
     */
    private int userId, rcCount, kind, read, msgDataType, msgDirection, msgStatus
            , systemType, threadType;
    /**
     * Set only through setSelected and setMuted. They start false and are never touched by
     * populate.
     */
    private boolean selected, muted;
    /**
     * Stored as long, but populate reads it with getInt and widens it. The value can therefore
     * never exceed the int range.
     */
    private long duration;
    private String msgBody, msgId, senderDisplayName, senderE164PhoneNumber,
            senderPhoneNumber, profilePic, groupName, groupIcon
            , callbackNumber, displayName, e164PhoneNumber, phoneNumber, attachment;
    /**
     * threadId comes from the cursor's "_id" column. Together with threadType it decides equality.
     */
    private long threadId, createdOn, updatedOn, msgCreatedOn, identityId, contactId;
    /**
     * The boolean returned by populate is dropped. After a null cursor or a failed read, the
     * object keeps defaults or partly filled values.
     */
    public ThreadModel(Cursor c) {
        populate(c);
    }

    public int getKind() {
        return kind;
    }

    public int getUserId() {
        return userId;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public long getThreadId() {
        return threadId;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public void setCallbackNumber(String callbackNumber) {
        this.callbackNumber = callbackNumber;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setE164PhoneNumber(String e164PhoneNumber) {
        this.e164PhoneNumber = e164PhoneNumber;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setGroupIcon(String groupIcon) {
        this.groupIcon = groupIcon;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setIdentityId(long identityId) {
        this.identityId = identityId;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void setMsgId(String id) {
        this.msgId = id;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public void setMsgDataType(int msgDataType) {
        this.msgDataType = msgDataType;
    }

    public void setMsgDirection(int msgDirection) {
        this.msgDirection = msgDirection;
    }

    public void setSenderDisplayName(String senderDisplayName) {
        this.senderDisplayName = senderDisplayName;
    }

    public void setSenderE164PhoneNumber(String senderE164PhoneNumber) {
        this.senderE164PhoneNumber = senderE164PhoneNumber;
    }

    public void setSenderPhoneNumber(String senderPhoneNumber) {
        this.senderPhoneNumber = senderPhoneNumber;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    /**
     * Returns true only when every column was read. It can be called again on the same object to
     * overwrite all cursor-backed fields from another row.
     */
    public boolean populate(Cursor c) {
        try {
            // A null cursor returns false before any setter runs, so no field changes.
            if (c == null) {
                return false;
            }
            // Columns are found by name on each call, so any query feeding this must expose every
            // alias used below, such as "msgcreated_on" and "msgId".
            setThreadId(c.getLong(c.getColumnIndex("_id")));
            setIdentityId(c.getLong(c.getColumnIndex("identity_id")));
            setGroupName(c.getString(c.getColumnIndex("group_name")));
            setGroupIcon(c.getString(c.getColumnIndex("group_icon")));
            setRcCount(c.getInt(c.getColumnIndex("rc_count")));
            setCreatedOn(c.getLong(c.getColumnIndex("created_on")));
            setUpdatedOn(c.getLong(c.getColumnIndex("updated_on")));
            setMsgCreatedOn(c.getLong(c.getColumnIndex("msgcreated_on")));
            setMsgBody(c.getString(c.getColumnIndex("msg_body")));
            setMsgDataType(c.getInt(c.getColumnIndex("msg_data_type")));
            setRead(c.getInt(c.getColumnIndex("is_read")));
            setMsgId(c.getString(c.getColumnIndex("msgId")));
            setMsgDirection(c.getInt(c.getColumnIndex("msg_direction")));
            setMsgStatus(c.getInt(c.getColumnIndex("msg_status")));
            setSenderDisplayName(c.getString(c.getColumnIndex("msg_sender_display_name")));
            setSenderE164PhoneNumber(c.getString(c.getColumnIndex("msg_sender_e164_phone_number")));
            setSenderPhoneNumber(c.getString(c.getColumnIndex("msg_sender_phone_number")));
            setProfilePic(c.getString(c.getColumnIndex("profile_pic")));
            setContactId(c.getLong(c.getColumnIndex("contact_id")));
            setDisplayName(c.getString(c.getColumnIndex("display_name")));
            setE164PhoneNumber(c.getString(c.getColumnIndex("e164_phone_number")));
            setPhoneNumber(c.getString(c.getColumnIndex("phone_number")));
            setThreadType(c.getInt(c.getColumnIndex("thread_type")));
            // The cursor's "type" column feeds kind, which is separate from threadType read just
            // above.
            setKind(c.getInt(c.getColumnIndex("type")));
            setAttachment(c.getString(c.getColumnIndex("attachment")));
            setCallbackNumber(c.getString(c.getColumnIndex("callback_number")));
            // Read as an int and widened to fill the long duration field.
            setDuration(c.getInt(c.getColumnIndex("duration")));
            setUserId(c.getInt(c.getColumnIndex("uid")));
            setSystemType(c.getInt(c.getColumnIndex("msg_system_type_value")));
            return true;
        } catch (Exception e) {
            // Only the exception message is logged, prefixed by the class name. The stack trace is
            // not passed on.
            SecureLog.error(tag, "ThreadModel " + e.getMessage());
            return false;
        }
    }

    public void setSystemType(int systemType) {
        this.systemType = systemType;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setMsgCreatedOn(long msgCreatedOn) {
        this.msgCreatedOn = msgCreatedOn;
    }

    public String getCallbackNumber() {
        return callbackNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getContactId() {
        return contactId;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setRcCount(int rcCount) {
        this.rcCount = rcCount;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public long getDuration() {
        return duration;
    }

    public void setThreadType(int threadType) {
        this.threadType = threadType;
    }

    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getGroupIcon() {
        return groupIcon;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    public long getIdentityId() {
        return identityId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public int getRead() {
        return read;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public int getMsgDataType() {
        return msgDataType;
    }

    public int getMsgDirection() {
        return msgDirection;
    }

    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    public String getSenderE164PhoneNumber() {
        return senderE164PhoneNumber;
    }

    public String getSenderPhoneNumber() {
        return senderPhoneNumber;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public int getSystemType() {
        return systemType;
    }

    public long getMsgCreatedOn() {
        return msgCreatedOn;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public int getRcCount() {
        return rcCount;
    }

    /**
     * Returns the value from "thread_type", which equals compares alongside threadId.
     */
    public int getThreadType() {
        return threadType;
    }

    @Override
    public boolean equals(Object obj) {
        // obj is cast to ThreadModel, so it must be a non-null ThreadModel. For example, thread id
        // 7 with type 1 and thread id 7 with type 2 compare unequal.
        return this.threadId == ((ThreadModel) obj).threadId && this.threadType == ((ThreadModel) obj).threadType;
    }
}
