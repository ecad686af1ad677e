/*
 * Maps one message row between the MMLMessages table and Java fields, and builds the SQL text used
 * to find messages and mark them read. bindCurrent copies every column of the cursor's current row
 * through the setters. canUpdate then builds a partial ContentValues from the columns marked in
 * validColumns, while canDelete builds a full set with created_on and updated_on stamped. The
 * helper methods return selection fragments or whole statements with ids spliced in as text, and
 * only the two string-keyed where builders escape quotes.
 */
package com.sydera.myids.messaging.model;

import android.content.ContentValues;
import android.net.Uri;

import com.sydera.myids.messaging.sync.SyncRecord;
import com.sydera.myids.messaging.provider.MessagesContentProvider;

/**
 * A row of the MMLMessages table, loaded from and saved through SyncRecord. Setters that add their
 * column to validColumns mark it changed. Setters that don't (body, direction, recipient,
 * transport, identifier, parent id) change values that only an insert writes.
 */
public class MessageRecord extends SyncRecord {
    /**
     * Each field mirrors one MMLMessages column named in bindCurrent; for example, read holds
     * is_read and purgePeriod holds is_in_purge_period.
     */
    private long recipientId;
    private String body;
    private int direction;
    private int systemTypeValue;
    private String serverId;
    private String seq, seqA, seqB, serverReadSeq, localExtras, serverExtras, errorCode;
    private int transport, dataType, deliveryStatus;
    private int status;
    private String thumbnail;
    private int read;
    private String identifier;
    private String parentMsgId;
    private int autoDownload;
    private long readStamp;
    private int purgePeriod;
    private int active;
    private final String typeName = "Message";

    /**
     * Uses the provider's messages URI and sets tableName to MMLMessages, while the Uri
     * constructor below leaves tableName as SyncRecord set it.
     */
    public MessageRecord() {
        super(MessagesContentProvider.MessageUris.messagesUri);
        tableName = "MMLMessages";
    }

    public MessageRecord(Uri uri) {
        super(uri);
    }

    public int getActive() {
        return active;
    }

    /**
     * Binds the cursor's current row. Every column read here must exist in the projection, because
     * getColumnIndex gives -1 for a missing name. Most setters called here also add their column
     * to validColumns.
     */
    @Override
    protected boolean bindCurrent() {
        setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        // canDelete writes the thread id back into thread_id.
        setThreadId(cursor.getLong(cursor.getColumnIndex("thread_id")));
        // Because most setters below add their column to validColumns, binding a row marks those
        // columns as changed, and this class never clears the set itself.
        setRecipientId(cursor.getLong(cursor.getColumnIndex("recipient_id")));
        setBody(cursor.getString(cursor.getColumnIndex("msg_body")));
        setDirection(cursor.getInt(cursor.getColumnIndex("msg_direction")));
        setDataType(cursor.getInt(cursor.getColumnIndex("msg_data_type")));
        setSystemTypeValue(cursor.getInt(cursor.getColumnIndex("msg_system_type_value")));
        setServerId(cursor.getString(cursor.getColumnIndex("msg_server_id")));
        setSeq(cursor.getString(cursor.getColumnIndex("seq")));
        setSeqA(cursor.getString(cursor.getColumnIndex("seq_a")));
        setSeqB(cursor.getString(cursor.getColumnIndex("seq_b")));
        setServerReadSeq(cursor.getString(cursor.getColumnIndex("server_read_seq")));
        setLocalExtras(cursor.getString(cursor.getColumnIndex("msg_local_extras")));
        setServerExtras(cursor.getString(cursor.getColumnIndex("msg_server_extras")));
        setErrorCode(cursor.getString(cursor.getColumnIndex("error_code")));
        setTransport(cursor.getInt(cursor.getColumnIndex("msg_transport")));
        setThumbnail(cursor.getString(cursor.getColumnIndex("msg_thumbnail")));
        setRead(cursor.getInt(cursor.getColumnIndex("is_read")));
        setDeliveryStatus(cursor.getInt(cursor.getColumnIndex("msg_delivery_status")));
        setIdentifier(cursor.getString(cursor.getColumnIndex("message_identifier")));
        setStatus(cursor.getInt(cursor.getColumnIndex("msg_status")));
        setParentMsgId(cursor.getString(cursor.getColumnIndex("parent_msgid")));
        setReadStamp(cursor.getLong(cursor.getColumnIndex("msg_read_stamp")));
        // created_on is read back so that canDelete keeps this positive value instead of stamping
        // now().
        setCreatedOn(cursor.getLong(cursor.getColumnIndex("created_on")));
        setUpdatedOn(cursor.getLong(cursor.getColumnIndex("updated_on")));
        setAutoDownload(cursor.getInt(cursor.getColumnIndex("auto_download")));
        setPurgePeriod(cursor.getInt(cursor.getColumnIndex("is_in_purge_period")));
        setActive(cursor.getInt(cursor.getColumnIndex("is_active")));
        return true;
    }

    /**
     * Two records are equal when they are the same class and getId() matches; all other fields are
     * ignored, so an old and a fresh copy of one row compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        return (getId() == ((MessageRecord) obj).getId());
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does, so equal ids give equal
        // hashes; for example, id 0x100000002 gives 0x100000002 ^ 0x1 = 0x100000003, which is cast
        // to int 3.
        return (int) (getId() ^ (getId() >>> 32));
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    @Override
    protected boolean canUpdate() {
        // With no column marked, false is returned before updated_on is stamped, so a record with
        // no changes keeps its old updated_on.
        if (validColumns.size() == 0)
            return false;

        // updated_on is stamped before values are built, so the putLong for updated_on below
        // carries the new time.
        setUpdatedOn(now());
        // put* keeps only the changed columns of this set (validColumns). Thread,
        // recipient, body, direction, transport, identifier, parent id, error_code and created_on
        // are written only on insert.
        values = new ContentValues();
        putInteger("msg_status", getStatus());
        putInteger("is_read", getRead());
        putInteger("msg_delivery_status", getDeliveryStatus());
        putString("msg_server_id", getServerId());
        putLong("updated_on", getUpdatedOn());
        putString("server_read_seq", getServerReadSeq());
        putString("msg_thumbnail", getThumbnail());
        putString("seq", getSeq());
        putString("seq_a", getSeqA());
        putString("seq_b", getSeqB());
        putString("msg_server_extras", getServerExtras());
        putString("msg_local_extras", getLocalExtras());
        putLong("msg_read_stamp", getReadStamp());
        putInteger("auto_download", getAutoDownload());
        putInteger("is_in_purge_period", getPurgePeriod());
        putInteger("msg_data_type", getDataType());
        putInteger("msg_system_type_value", getSystemTypeValue());
        putInteger("is_active", getActive());
        return true;
    }

    @Override
    protected boolean canDelete() {
        // Stamps updated_on on every call, and stamps created_on only when it is 0 or negative, so
        // a record loaded by bindCurrent keeps its original creation time.
        setUpdatedOn(now());
        if (getCreatedOn() <= 0) {
            setCreatedOn(now());
        }
        // Unlike canUpdate, every column is put regardless of validColumns, including those whose
        // setters never mark them; null strings are stored as null values.
        values = new ContentValues();
        values.put("thread_id", getThreadId());
        values.put("recipient_id", getRecipientId());
        values.put("msg_body", getBody());
        values.put("msg_direction", getDirection());
        values.put("msg_data_type", getDataType());
        values.put("msg_system_type_value", getSystemTypeValue());
        values.put("msg_server_id", getServerId());
        values.put("seq", getSeq());
        values.put("seq_a", getSeqA());
        values.put("seq_b", getSeqB());
        values.put("server_read_seq", getServerReadSeq());
        values.put("msg_local_extras", getLocalExtras());
        values.put("msg_server_extras", getServerExtras());
        values.put("error_code", getErrorCode());
        values.put("msg_transport", getTransport());
        values.put("msg_thumbnail", getThumbnail());
        values.put("is_read", getRead());
        values.put("msg_delivery_status", getDeliveryStatus());
        values.put("message_identifier", getIdentifier());
        values.put("msg_status", getStatus());
        values.put("parent_msgid", getParentMsgId());
        values.put("msg_read_stamp", getReadStamp());
        values.put("created_on", getCreatedOn());
        values.put("updated_on", getUpdatedOn());
        values.put("auto_download", getAutoDownload());
        values.put("is_in_purge_period", getPurgePeriod());
        values.put("is_active", getActive());
        return true;
    }

    // Single quotes are doubled so the value stays inside the SQL string literal.
    public String messageIdentifierWhere(String identifier) {
        // String.valueOf turns a null identifier into the text null, giving message_identifier=
        // 'null' rather than an IS NULL test; the value it's becomes 'it''s'.
        return "message_identifier= '" + String.valueOf(identifier).replace("'", "''") + "'";
    }

    public String serverIdWhere(String id) {
        // Uses the same quote doubling as messageIdentifierWhere, for msg_server_id; a null id
        // likewise matches the literal text null.
        return "msg_server_id= '" + String.valueOf(id).replace("'", "''") + "'";
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getSeqA() {
        return seqA;
    }

    // Unread incoming/system messages of the identity's threads plus unread entries of the message table.
    public String unreadCountQuery(long identityId) {
        // identityId is a long spliced in as a number, so it needs no quoting. The two counts are
        // added inside one select and returned in a single column named count; for example, 3
        // unread thread messages and 2 unread entries give 5.
        return "select  \n"
                + "(select count(*) from MMLThreads thread\n" +
                " inner join MMLMessages messages  on messages.thread_id  = thread._id \n" +
                " where thread.identity_id = " + identityId + " and messages.is_read = 0 and msg_direction in ('1','3')) +" +
                " \n" + "(select count(*) from message where read = 0 and identity = " + identityId + " and type = 0 ) " +
                "as \"count\"";
    }

    public String latestUnreadQuery(long threadId) {
        // Selection text with order by created_on desc limit 1 appended, which picks the single
        // newest unread message in the thread whose msg_direction isn't 2.
        return "thread_id='" + threadId + "' and msg_direction not in (2) and is_read = 0 order by created_on desc limit 1";
    }


    public String lastOutgoingSql(long threadId) {
        // Same as latestUnreadQuery without the is_read test, so it picks the newest message in
        // the thread whose direction isn't 2, read or not.
        return "thread_id='" + threadId + "' and msg_direction not in (2) order by created_on desc limit 1";
    }

    public void setActive(int active) {
        // Marking is_active makes canUpdate write the new value.
        this.validColumns.add("is_active");
        this.active = active;
    }

    public String oldestInThreadQuery(long threadId) {
        // Ascending order with limit 1 picks the row with the earliest created_on in the thread;
        // an empty thread yields no row.
        return "thread_id= '" + threadId + "' order by created_on asc limit 1";
    }

    public String failedMessagesQuery() {
        // The left join keeps messages whose thread row is missing, with threadId and identity_id
        // then null. Only rows with msg_status 2 are returned, as the columns threadId,
        // identity_id and msgId.
        return "select thread._id as " +
                "threadId,thread.identity_id,messages._id as "
                + "msgId" +
                " from MMLMessages messages " +
                "left join MMLThreads thread on thread._id = " +
                "messages.thread_id where messages."
                + "msg_status = '2'";
    }

    public String markReadBeforeSql(long threadId, long createdOn) {
        // The <= test is inclusive: with createdOn 1000, unread messages at 1000 and earlier are
        // marked read, while one at 1001 stays unread. Rows already read are excluded, so they
        // aren't rewritten.
        return "UPDATE " +
                "MMLMessages SET " +
                "is_read = 1" +
                " WHERE thread_id= '" + threadId + "' and "
                + "is_read = 0" +
                " and  created_on<=" + createdOn;
    }

    /**
     * Marks every unread message in the thread as read, with no time limit; unlike
     * markReadBeforeSql, the thread id here isn't quoted.
     */
    public String markThreadReadSql(long threadId) {
        return "UPDATE " +
                "MMLMessages SET " +
                "is_read = 1" +
                " WHERE thread_id = " + threadId + " and "
                + "is_read = 0";
    }

    public int getAutoDownload() {
        return autoDownload;
    }

    public int getPurgePeriod() {
        return purgePeriod;
    }

    public int getRead() {
        return read;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getBody() {
        return body;
    }

    public int getDataType() {
        return dataType;
    }
    public long getRecipientId() {
        return recipientId;
    }
    public int getDirection() {
        return direction;
    }

    public long getReadStamp() {
        return readStamp;
    }

    public String getLocalExtras() {
        return localExtras;
    }

    public String getServerExtras() {
        return serverExtras;
    }

    public String getServerId() {
        return serverId;
    }

    public int getStatus() {
        return status;
    }

    public int getSystemTypeValue() {
        return systemTypeValue;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getTransport() {
        return transport;
    }

    public String getParentMsgId() {
        return parentMsgId;
    }
    public String getSeq() {
        return seq;
    }

    public String getSeqB() {
        return seqB;
    }

    public String getServerReadSeq() {
        return serverReadSeq;
    }

    public void setTransport(int transport) {
        this.transport = transport;
    }

    public void setParentMsgId(String parentMsgId) {
        this.parentMsgId = parentMsgId;
    }

    public void setRecipientId(long recipientId) {
        this.recipientId = recipientId;
    }

    public void setSeq(String seq) {
        validColumns.add("seq");
        this.seq = seq;
    }

    public void setAutoDownload(int autoDownload) {
        validColumns.add("auto_download");
        this.autoDownload = autoDownload;
    }

    public void setErrorCode(String errorCode) {
        validColumns.add("error_code");
        this.errorCode = errorCode;
    }

    public void setSeqA(String seqA) {
        validColumns.add("seq_a");
        this.seqA = seqA;
    }

    public void setSeqB(String seqB) {
        validColumns.add("seq_b");
        this.seqB = seqB;
    }

    public void setServerReadSeq(String serverReadSeq) {
        validColumns.add("server_read_seq");
        this.serverReadSeq = serverReadSeq;
    }

    public void setPurgePeriod(int purgePeriod) {
        validColumns.add("is_in_purge_period");
        this.purgePeriod = purgePeriod;
    }

    /**
     * Marking is_read lets a later canUpdate write the new read state along with every other
     * marked column.
     */
    public void setRead(int read) {
        validColumns.add("is_read");
        this.read = read;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDataType(int dataType) {
        validColumns.add("msg_data_type");
        this.dataType = dataType;
    }

    public void setDeliveryStatus(int deliveryStatus) {
        validColumns.add("msg_delivery_status");
        this.deliveryStatus = deliveryStatus;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setLocalExtras(String localExtras) {
        validColumns.add("msg_local_extras");
        this.localExtras = localExtras;
    }

    public void setReadStamp(long readStamp) {
        validColumns.add("msg_read_stamp");
        this.readStamp = readStamp;
    }

    public void setServerExtras(String serverExtras) {
        validColumns.add("msg_server_extras");
        this.serverExtras = serverExtras;
    }

    public void setServerId(String serverId) {
        validColumns.add("msg_server_id");
        this.serverId = serverId;
    }

    public void setStatus(int status) {
        // msg_status 2 is the value failedMessagesQuery selects, so a saved status of 2 puts the
        // message in that query's result.
        validColumns.add("msg_status");
        this.status = status;
    }

    public void setSystemTypeValue(int systemTypeValue) {
        validColumns.add("msg_system_type_value");
        this.systemTypeValue = systemTypeValue;
    }

    public void setThumbnail(String thumbnail) {
        validColumns.add("msg_thumbnail");
        this.thumbnail = thumbnail;
    }
}
