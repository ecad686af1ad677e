/*
 * Holds one notification entry read from a cursor by column name, with a getter and setter for
 * each value, and orders entries by creation time. loadFromCursor fills each non-constant field
 * through its setter. compareTo compares createdOn alone, so sorting a list of entries puts the
 * oldest first.
 */
package com.sydera.myids.messaging.model;

import android.database.Cursor;

import androidx.annotation.NonNull;

import app.log.SecureLog;

public class NotificationData implements Comparable<NotificationData> {
    /**
     * Tag passed to SecureLog when compareTo catches an exception.
     */
    private final String TAG = "NotificationDataModel";
    /**
     * threadId starts at 0, so an entry that has not been loaded reports thread 0.
     */
    private long threadId = 0;
    private long msgId;
    private long identityId;
    private long createdOn;
    private int rcCount, msgDirection, threadType, type;
    private String msgBody;
    private String senderDisplayName;
    private String senderPhoneNumber;
    private String displayName;
    private String e164PhoneNumber;
    private String phoneNumber;
    private String profilePic;

    public NotificationData() {
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public void setRcCount(int rcCount) {
        this.rcCount = rcCount;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public void setThreadType(int threadType) {
        this.threadType = threadType;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Columns are looked up by name, so the query must alias the ids as threadId and msgId and
     * supply every other column named here; a missing name gives index -1 rather than a value. It
     * always returns true.
     */
    public boolean loadFromCursor(Cursor cursor) {
        setThreadId(cursor.getLong(cursor.getColumnIndex("threadId")));
        setIdentityId(cursor.getLong(cursor.getColumnIndex("identity_id")));
        setThreadType(cursor.getInt(cursor.getColumnIndex("thread_type")));
        setMsgDirection(cursor.getInt(cursor.getColumnIndex("msg_direction")));
        setMsgId(cursor.getLong(cursor.getColumnIndex("msgId")));
        setMsgBody(cursor.getString(cursor.getColumnIndex("msg_body")));
        setCreatedOn(cursor.getLong(cursor.getColumnIndex("created_on")));
        setSenderDisplayName(cursor.getString(cursor.getColumnIndex("msg_sender_display_name")));
        setSenderPhoneNumber(cursor.getString(cursor.getColumnIndex("msg_sender_e164_phone_number")));
        setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        setE164PhoneNumber(cursor.getString(cursor.getColumnIndex("e164_phone_number")));
        setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
        setProfilePic(cursor.getString(cursor.getColumnIndex("profile_pic")));
        setRcCount(cursor.getInt(cursor.getColumnIndex("rc_count")));
        setType(cursor.getInt(cursor.getColumnIndex("type")));
        return true;
    }

    @Override
    public int compareTo(@NonNull NotificationData item) {
        // res starts at -1 and changes only for equal times (0) or a later time (1), which gives
        // oldest-first order: createdOn 100 against 200 gives -1, and 200 against 100 gives 1. If
        // item is null, reading item.createdOn throws, the catch logs it, and -1 is returned.
        int res = -1;
        try {
            if (this.createdOn == item.createdOn)
                res =  0;
        else if (this.createdOn > item.createdOn)
                res =  1;
        }   catch (Exception e){
            SecureLog.error(TAG,"Object of model is giving"+e.getMessage());
        }
        return res;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    public long getIdentityId() {
        return identityId;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public int getMsgDirection() {
        return msgDirection;
    }

    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    public String getSenderPhoneNumber() {
        return senderPhoneNumber;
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

    public long getThreadId() {
        return threadId;
    }

    public int getThreadType() {
        return threadType;
    }

    public int getType() {
        return type;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setE164PhoneNumber(String e164PhoneNumber) {
        this.e164PhoneNumber = e164PhoneNumber;
    }

    public void setIdentityId(long identityId) {
        this.identityId = identityId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public void setMsgDirection(int msgDirection) {
        this.msgDirection = msgDirection;
    }

    public void setSenderDisplayName(String senderDisplayName) {
        this.senderDisplayName = senderDisplayName;
    }

    public void setSenderPhoneNumber(String senderPhoneNumber) {
        this.senderPhoneNumber = senderPhoneNumber;
    }
}
