/*
 * Immutable holder for a sync SMS, filled once from a WrappedMessageData in its constructor. The
 * sync trigger event is mandatory and its absence aborts construction; every other field may be
 * null and is guarded by a has method. Numeric and time fields are converted on the way in, so
 * malformed values make construction fail instead of a later getter.
 */
package com.sydera.myids_vvm.sms;

class SyncMessageImpl implements SyncMessage {
    private final VvmEnums.SyncTriggerEvent mSyncTriggerEvent;
    private final String mMessageId;
    private final Integer mMessageLength;
    private final VvmEnums.ContentType mContentType;
    private final String mSender;
    private final Integer mNewMessageCount;
    private final Long mMsgTimeMillis;

    public SyncMessageImpl(WrappedMessageData fields) throws VvmParseException {
        this.mSyncTriggerEvent = fields.getEnumValue(VvmEnums.SyncField.SYNC_TRIGGER_EVENT, VvmEnums.SyncTriggerEvent.class);
        // Null here means the key was absent, so a sync message without a trigger event is
        // rejected and getSyncTriggerEvent never returns null.
        if (this.mSyncTriggerEvent == null) {
            throw new VvmParseException(VvmEnums.SyncField.SYNC_TRIGGER_EVENT);
        }
        this.mMessageId = fields.getRawValue(VvmEnums.SyncField.MESSAGE_UID);
        // Parsed with Integer.decode, so "0x10" yields 16; non-numeric text throws
        // VvmParseException.
        this.mMessageLength = fields.getInteger(VvmEnums.SyncField.MESSAGE_LENGTH);
        this.mContentType = fields.getEnumValue(VvmEnums.SyncField.CONTENT_TYPE, VvmEnums.ContentType.class);
        this.mSender = fields.getRawValue(VvmEnums.SyncField.SENDER);
        this.mNewMessageCount = fields.getInteger(VvmEnums.SyncField.NUM_MESSAGE_COUNT);
        // Parsed with the DateFormat given to WrappedMessageData, as milliseconds since the epoch.
        this.mMsgTimeMillis = fields.getDateMillis(VvmEnums.SyncField.TIME);
    }

    @Override
    public void onSmsParsed(SmsParserListener.ResultHandler handler) {
        handler.onPartReceived(this);
    }

    @Override
    public VvmEnums.SyncTriggerEvent getSyncTriggerEvent() {
        return this.mSyncTriggerEvent;
    }

    @Override
    public String getId() {
        return this.mMessageId;
    }

    @Override
    public int getMessageLength() {
        // Unboxing a null field throws NullPointerException, so call hasMessageLength first;
        // getNewMessageCount and getTimeMillis follow the same rule.
        return this.mMessageLength;
    }

    @Override
    public VvmEnums.ContentType getContentType() {
        return this.mContentType;
    }

    @Override
    public String getSender() {
        return this.mSender;
    }

    @Override
    public boolean hasContentType() {
        return this.mContentType != null;
    }

    @Override
    public boolean hasMessageId() {
        return this.mMessageId != null;
    }

    @Override
    public boolean hasMessageLength() {
        return this.mMessageLength != null;
    }

    @Override
    public boolean hasSender() {
        return this.mSender != null;
    }

    @Override
    public int getNewMessageCount() {
        return this.mNewMessageCount;
    }

    @Override
    public boolean hasNewMessageCount() {
        return this.mNewMessageCount != null;
    }

    @Override
    public boolean hasTime() {
        return this.mMsgTimeMillis != null;
    }

    @Override
    public long getTimeMillis() {
        return this.mMsgTimeMillis;
    }

    @Override
    public String toString() {
        return "SyncMessageImpl [mSyncTriggerEvent=" + this.mSyncTriggerEvent + ", mNewMessageCount=" + this.mNewMessageCount + ", mMessageId=" + this.mMessageId + ", mMessageLength=" + this.mMessageLength + ", mContentType=" + this.mContentType + ", mSender=" + this.mSender + ", mMsgTimeMillis=" + this.mMsgTimeMillis + "]";
    }
}
