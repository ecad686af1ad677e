package com.sydera.branding.provider;

import android.content.ContentValues;
import android.database.Cursor;

import app.branding.AppConfig;

/**
 * Row model for one voicemail message. Setters record their column in changedColumns so that
 * fillChangedValues can build a partial update. The contact-side fields (contact id, label, alias,
 * note) come from the joined contacts table and are never written back by this class.
 */
public class MessageRecord extends ProviderRecord {

    /**
     * Built once, when the class is initialised, so AppConfig.getSession() must already be ready
     * by then. The session-provided column names are then fixed for the rest of the process. Only
     * _id is qualified with the table name, so no other listed name may also exist in the joined
     * contacts table, or SQLite reports an ambiguous column.
     */
    static final String[] MESSAGE_PROJECTION = new String[]

            {VvmDatabaseHelper.TableNames.MESSAGE_TABLE + "." + VvmDatabaseHelper.MessageColumns.ID, VvmDatabaseHelper.MessageColumns.UID, VvmDatabaseHelper.MessageColumns.IDENTITY,
                    VvmDatabaseHelper.MessageColumns.MESSAGE_ID, VvmDatabaseHelper.MessageColumns.TYPE, VvmDatabaseHelper.MessageColumns.CREATE_TIME,
                    VvmDatabaseHelper.MessageColumns.MODIFIED_TIME, VvmDatabaseHelper.MessageColumns.DURATION, VvmDatabaseHelper.MessageColumns.DELETED,
                    VvmDatabaseHelper.MessageColumns.READ, VvmDatabaseHelper.MessageColumns.LOCALLY_DELETED,
                    VvmDatabaseHelper.MessageColumns.CALLBACK_NUMBER, VvmDatabaseHelper.MessageColumns.ATTACHMENT,
                    VvmDatabaseHelper.MessageColumns.VM_TO_TEXT, VvmDatabaseHelper.MessageColumns.REPLIED,
                    VvmDatabaseHelper.MessageColumns.URGENT, VvmDatabaseHelper.MessageColumns.SENSITIVE,
                    VvmDatabaseHelper.MessageColumns.RECIPIENT_CONTACT_ID,
                    AppConfig.getSession().getDeviceToken(),
                    AppConfig.getSession().getSessionId(),
                    AppConfig.getSession().getBaseUrl(),
                    AppConfig.getSession().getEncryptionKey()

            };


    private int uid;
    private long identity;
    private String messageId;
    private int type;
    private long createTime;
    private long modifiedTime;
    private long duration;
    private boolean deleted;
    private boolean read;
    private boolean locallyDeleted;
    private String callbackNumber;
    private String attachment;
    private String vmToText;
    private boolean replied;
    private boolean urgent;
    private boolean sensitive;
    private long recipientContactId;
    private String alias;
    private String label;

    private long contactId;
    private String note;
    private long rowId;

    public MessageRecord() {
        super(VVMContentProvider.UriContract.MESSAGE_URI);
    }

    /**
     * Parameter order ends with alias, contactId, label, note, which differs from both the field
     * order and the projection order. Callers pass these positionally, so check the order when
     * adding or moving a parameter.
     */
    public MessageRecord(long rowId, int uid, long identity, String messageId, int type, long createTime,
                         long modifiedTime, long duration, boolean deleted, boolean read, boolean locallyDeleted,
                         String callbackNumber, String attachment, String vmToText, boolean replied, boolean urgent,
                         boolean sensitive, long recipientContactId, String alias, long contactId, String label, String note) {

        // Unlike the setters, this constructor marks no column as changed, so fillChangedValues
        // returns false until a setter is called.
        super(VVMContentProvider.UriContract.MESSAGE_URI);


        this.rowId = rowId;
        this.uid = uid;
        this.identity = identity;
        this.messageId = messageId;
        this.type = type;
        this.createTime = createTime;
        this.modifiedTime = modifiedTime;
        this.duration = duration;
        this.deleted = deleted;
        this.read = read;
        this.locallyDeleted = locallyDeleted;
        this.callbackNumber = callbackNumber;
        this.attachment = attachment;
        this.vmToText = vmToText;
        this.replied = replied;
        this.urgent = urgent;
        this.sensitive = sensitive;
        this.recipientContactId = recipientContactId;
        this.alias = alias;
        this.contactId = contactId;
        this.label = label;
        this.note = note;
    }

    public void setSensitive(boolean sensitive) {
        this.changedColumns.add(VvmDatabaseHelper.MessageColumns.SENSITIVE);
        this.sensitive = sensitive;
    }

    public void setType(int type) {
        this.changedColumns.add(VvmDatabaseHelper.MessageColumns.TYPE);
        this.type = type;
    }

    public void setUid(int uid) {
        this.changedColumns.add(VvmDatabaseHelper.MessageColumns.UID);
        this.uid = uid;
    }

    public void setUrgent(boolean urgent) {
        this.changedColumns.add(VvmDatabaseHelper.MessageColumns.URGENT);
        this.urgent = urgent;
    }

    public void setVmToText(String text) {
        this.changedColumns.add(VvmDatabaseHelper.MessageColumns.VM_TO_TEXT);
        this.vmToText = text;
    }

    /**
     * _id is marked as changed here, but fillChangedValues never writes it.
     */
    public void setRowId(long id) {
        this.changedColumns.add(VvmDatabaseHelper.MessageColumns.ID);
        this.rowId = id;

    }

    /**
     * Keeps the cursor and copies the current row into the fields straight away. The cursor must
     * already be positioned on a row.
     */
    public boolean bindCursor(Cursor cursor) {
        this.cursor = cursor;
        return readFromCursor();

    }

    public String getAttachment() {
        return attachment;
    }

    public String getCallbackNumber() {
        return callbackNumber;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public long getDuration() {
        return duration;
    }

    public long getIdentity() {
        return identity;
    }

    public boolean isLocallyDeleted() {
        return locallyDeleted;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public boolean isRead() {
        return read;
    }

    public long getContactId() { return contactId;
    }

    public long getRecipientContactId() {
        return recipientContactId;
    }

    @Override
    protected boolean readFromCursor() {
        // Columns are looked up by name, so the cursor must contain every name in
        // MESSAGE_PROJECTION. Their order does not matter.
        rowId = this.cursor.getLong(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.ID));
        uid = this.cursor.getInt(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.UID));
        identity = this.cursor.getLong(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.IDENTITY));
        messageId = this.cursor.getString(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.MESSAGE_ID));
        type = this.cursor.getInt(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.TYPE));
        createTime = this.cursor.getLong(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.CREATE_TIME));
        modifiedTime = this.cursor.getLong(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.MODIFIED_TIME));
        duration = this.cursor.getLong(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.DURATION));
        // Boolean columns are true only when the stored value is exactly 1. ContentValues stores a
        // Boolean as 1 or 0, so values written by this class read back correctly.
        deleted = this.cursor.getInt(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.DELETED)) == 1;
        read = this.cursor.getInt(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.READ)) == 1;
        locallyDeleted = this.cursor.getInt(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.LOCALLY_DELETED)) == 1;
        callbackNumber = this.cursor.getString(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.CALLBACK_NUMBER));
        attachment = this.cursor.getString(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.ATTACHMENT));
        vmToText = this.cursor.getString(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.VM_TO_TEXT));
        replied = this.cursor.getInt(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.REPLIED)) == 1;
        urgent = this.cursor.getInt(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.URGENT)) == 1;
        sensitive = this.cursor.getInt(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.SENSITIVE)) == 1;
        recipientContactId = this.cursor.getLong(this.cursor.getColumnIndex(VvmDatabaseHelper.MessageColumns.RECIPIENT_CONTACT_ID));
        // With the left join, a message that has no matching contact row gets NULL in these four
        // columns.
        contactId = this.cursor.getLong(this.cursor.getColumnIndex(AppConfig.getSession().getDeviceToken()));
        label = this.cursor.getString(this.cursor.getColumnIndex(AppConfig.getSession().getSessionId()));
        alias = this.cursor.getString(this.cursor.getColumnIndex(AppConfig.getSession().getBaseUrl()));
        note = this.cursor.getString(this.cursor.getColumnIndex(AppConfig.getSession().getEncryptionKey()));
        // Always reports success. A missing column surfaces as a cursor exception, not as false.
        return true;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    protected boolean fillAllValues() {
        // Writes every message-table column except _id, so on insert SQLite assigns the integer
        // primary key. The contact-side fields are left out because they belong to another table.
        values = new ContentValues();
        values.put(VvmDatabaseHelper.MessageColumns.UID, uid);
        values.put(VvmDatabaseHelper.MessageColumns.IDENTITY, identity);
        values.put(VvmDatabaseHelper.MessageColumns.MESSAGE_ID, messageId);
        values.put(VvmDatabaseHelper.MessageColumns.TYPE, type);
        values.put(VvmDatabaseHelper.MessageColumns.CREATE_TIME, createTime);
        values.put(VvmDatabaseHelper.MessageColumns.MODIFIED_TIME, modifiedTime);
        values.put(VvmDatabaseHelper.MessageColumns.DURATION, duration);
        values.put(VvmDatabaseHelper.MessageColumns.DELETED, deleted);
        values.put(VvmDatabaseHelper.MessageColumns.READ, read);
        values.put(VvmDatabaseHelper.MessageColumns.LOCALLY_DELETED, locallyDeleted);
        values.put(VvmDatabaseHelper.MessageColumns.CALLBACK_NUMBER, callbackNumber);
        values.put(VvmDatabaseHelper.MessageColumns.ATTACHMENT, attachment);
        values.put(VvmDatabaseHelper.MessageColumns.VM_TO_TEXT, vmToText);
        values.put(VvmDatabaseHelper.MessageColumns.REPLIED, replied);
        values.put(VvmDatabaseHelper.MessageColumns.URGENT, urgent);
        values.put(VvmDatabaseHelper.MessageColumns.SENSITIVE, sensitive);
        values.put(VvmDatabaseHelper.MessageColumns.RECIPIENT_CONTACT_ID, recipientContactId);

        return true;
    }

    public String getLabel() {
        return label;
    }

    @Override
    protected boolean fillChangedValues() {
        // Returns false, and leaves values untouched, when no setter has been called since the
        // changes were last cleared.
        if (changedColumns.size() == 0) return false;
        values = new ContentValues();
        // Only message-table columns are offered here. Changes to contact id, alias, label or note
        // are counted by the size check above but are never written.
        putInteger(VvmDatabaseHelper.MessageColumns.UID, uid);
        putLong(VvmDatabaseHelper.MessageColumns.IDENTITY, identity);
        putString(VvmDatabaseHelper.MessageColumns.MESSAGE_ID, messageId);
        putInteger(VvmDatabaseHelper.MessageColumns.TYPE, type);
        putLong(VvmDatabaseHelper.MessageColumns.CREATE_TIME, createTime);
        putLong(VvmDatabaseHelper.MessageColumns.MODIFIED_TIME, modifiedTime);
        putLong(VvmDatabaseHelper.MessageColumns.DURATION, duration);
        putBoolean(VvmDatabaseHelper.MessageColumns.DELETED, deleted);
        putBoolean(VvmDatabaseHelper.MessageColumns.READ, read);
        putBoolean(VvmDatabaseHelper.MessageColumns.LOCALLY_DELETED, locallyDeleted);
        putString(VvmDatabaseHelper.MessageColumns.CALLBACK_NUMBER, callbackNumber);
        putString(VvmDatabaseHelper.MessageColumns.ATTACHMENT, attachment);
        putString(VvmDatabaseHelper.MessageColumns.VM_TO_TEXT, vmToText);
        putBoolean(VvmDatabaseHelper.MessageColumns.REPLIED, replied);
        putBoolean(VvmDatabaseHelper.MessageColumns.URGENT, urgent);
        putBoolean(VvmDatabaseHelper.MessageColumns.SENSITIVE, sensitive);
        putLong(VvmDatabaseHelper.MessageColumns.RECIPIENT_CONTACT_ID, recipientContactId);

        return true;
    }

    public String getNote() {
        return note;
    }

    public boolean isReplied() {
        return replied;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public int getType() {
        return type;
    }

    public int getUid() {
        return uid;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public String getVmToText() {
        return vmToText;
    }


    public long getRowId() {
        return rowId;
    }

    public void setAttachment(String attachment) {
        changedColumns.add(VvmDatabaseHelper.MessageColumns.ATTACHMENT);
        this.attachment = attachment;
    }

    public void setCallbackNumber(String callbackNumber) {
        changedColumns.add(VvmDatabaseHelper.MessageColumns.CALLBACK_NUMBER);
        this.callbackNumber = callbackNumber;
    }

    public void setCreateTime(long createTime) {
        changedColumns.add(VvmDatabaseHelper.MessageColumns.CREATE_TIME);
        this.createTime = createTime;
    }

    public void setDeleted(boolean deleted) {
        changedColumns.add(VvmDatabaseHelper.MessageColumns.DELETED);
        this.deleted = deleted;
    }

    public void setDuration(long duration) {
        changedColumns.add(VvmDatabaseHelper.MessageColumns.DURATION);
        this.duration = duration;
    }

    public void setIdentity(long identity) {
        changedColumns.add(VvmDatabaseHelper.MessageColumns.IDENTITY);
        this.identity = identity;
    }

    public void setLocallyDeleted(boolean locallyDeleted) {
        changedColumns.add(VvmDatabaseHelper.MessageColumns.LOCALLY_DELETED);
        this.locallyDeleted = locallyDeleted;
    }

    public void setMessageId(String messageId) {
        changedColumns.add(VvmDatabaseHelper.MessageColumns.MESSAGE_ID);
        this.messageId = messageId;
    }

    public void setModifiedTime(long modifiedTime) {
        changedColumns.add(VvmDatabaseHelper.MessageColumns.MODIFIED_TIME);
        this.modifiedTime = modifiedTime;
    }

    public void setRead(boolean read) {
        changedColumns.add(VvmDatabaseHelper.MessageColumns.READ);
        this.read = read;
    }

    /**
     * The column name comes from the session. It must be the same name that appears in
     * MESSAGE_PROJECTION, because readFromCursor uses that name to read the value back.
     */
    public void setContactId(long contactId) {
        changedColumns.add(AppConfig.getSession().getDeviceToken());
        this.contactId = contactId;
    }

    public void setRecipientContactId(long recipientContactId) {
        changedColumns.add(VvmDatabaseHelper.MessageColumns.RECIPIENT_CONTACT_ID);
        this.recipientContactId = recipientContactId;
    }

    /**
     * Returns the shared static array, not a copy. A caller that modifies it changes the
     * projection for every record.
     */
    @Override
    public String[] getProjection() {
        return MESSAGE_PROJECTION;
    }

    public void setAlias(String alias) {
        changedColumns.add(AppConfig.getSession().getBaseUrl());
        this.alias = alias;
    }

    public void setLabel(String label) {
        changedColumns.add(AppConfig.getSession().getSessionId());
        this.label = label;
    }

    public void setNote(String note) {
        changedColumns.add(AppConfig.getSession().getEncryptionKey());
        this.note = note;
    }

    public void setReplied(boolean replied) {
        changedColumns.add(VvmDatabaseHelper.MessageColumns.REPLIED);
        this.replied = replied;
    }


}
