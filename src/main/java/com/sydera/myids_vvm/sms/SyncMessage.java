/*
 * Read-only view of a parsed sync SMS: a trigger event plus message id, length, content type,
 * sender, new-message count and time, each of these six paired with a has check.
 */
package com.sydera.myids_vvm.sms;

public interface SyncMessage extends SmsParserListener {
    int getMessageLength();

    boolean hasSender();

    int getNewMessageCount();

    VvmEnums.ContentType getContentType();

    String getSender();

    VvmEnums.SyncTriggerEvent getSyncTriggerEvent();

    String getId();

    boolean hasContentType();

    boolean hasNewMessageCount();

    boolean hasMessageId();

    boolean hasMessageLength();

    boolean hasTime();

    long getTimeMillis();
}
