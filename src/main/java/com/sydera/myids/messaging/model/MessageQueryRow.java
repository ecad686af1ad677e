/*
 * Holds one row of a listing query that combines message, thread and contact columns, read by
 * position rather than by column name. loadFromCursor copies positions 0 through 21 of the
 * cursor's current row into the fields, and the getters return them unchanged. There are no
 * setters, so a row's values change only by loading again.
 */
package com.sydera.myids.messaging.model;

import android.database.Cursor;

public class MessageQueryRow {

    /**
     * Each field takes exactly one cursor position in loadFromCursor; times and ids are read as
     * long, and flags and counts as int.
     */
    private long id, identityId, threadId, lastMessageTime, createdOn, timestamp, lastSeenTime;
    private int direction, subtype, threadType, messageType, mute, unreadCount, priority, deliveryStatus;
    private String name, summary, phoneNumber, e164PhoneNumber, profilePic, extras, identityLabel;

    /**
     * Columns are read by fixed index, so the query's projection must list them in exactly this
     * order: for example, index 3 must be the name and index 21 the identity label. A reordered
     * projection silently shifts values into the wrong fields. It always returns true.
     */
    public boolean loadFromCursor(Cursor cursor) {
        id = cursor.getLong(0);
        identityId = cursor.getLong(1);
        threadId = cursor.getLong(2);
        name = cursor.getString(3);
        summary = cursor.getString(4);
        createdOn = cursor.getLong(5);
        lastMessageTime = cursor.getLong(6);
        lastSeenTime = cursor.getLong(7);
        messageType = cursor.getInt(8);
        direction = cursor.getInt(9);
        deliveryStatus = cursor.getInt(10);
        priority = cursor.getInt(11);
        unreadCount = cursor.getInt(12);
        phoneNumber = cursor.getString(13);
        profilePic = cursor.getString(14);
        extras = cursor.getString(15);
        subtype = cursor.getInt(16);
        mute = cursor.getInt(17);
        threadType = cursor.getInt(18);
        e164PhoneNumber = cursor.getString(19);
        timestamp = cursor.getLong(20);
        identityLabel = cursor.getString(21);
        return true;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public int getThreadType() {
        return threadType;
    }

    public long getIdentityId() {
        return identityId;
    }

    public int getSubtype() {
        return subtype;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getDirection() {
        return direction;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getExtras() {
        return extras;
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    public int getMute() {
        return mute;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getThreadId() {
        return threadId;
    }

    public int getPriority() {
        return priority;
    }

    public long getId() {
        return id;
    }

    public String getIdentityLabel() {
        return identityLabel;
    }

    /**
     * Only the thread_id column name is given here; the other columns are known only by their
     * positions in loadFromCursor.
     */
    public interface Columns {
        String THREAD_ID = "thread_id";
    }
}
