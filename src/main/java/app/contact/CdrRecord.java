/*
 * Maps one row of the call CDR table, reached through CallsContentProvider, to a record holding
 * the identity id, session id, report text, delivery flag and creation time. bindCursor stores a
 * cursor and copies its current row into the fields through bindCurrent. canDelete packs the
 * fields back into ContentValues for the base container. The two where-builders produce a filter
 * that matches one identity and one session.
 */
package app.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.sydera.myids.provider.CallsContentProvider;
import com.sydera.myids.util.ContentContainer;

public class CdrRecord extends ContentContainer {
    private long rowId;
    private long identityId;
    private String sessionId;
    private String cdrReport;
    private boolean delivered;
    private long createdOn;

    /**
     * The default constructor targets the CDR URI and stamps the creation time with now(); the Uri
     * constructor leaves createdOn at 0.
     */
    public CdrRecord() {
        super(CallsContentProvider.CallsUris.CALL_CDR_URI);
        setCreatedOn(now());
    }

    public CdrRecord(Uri contentUri) {
        super(contentUri);
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    /**
     * The cursor must already sit on a row; this reads that row and always returns true.
     */
    public boolean bindCursor(Cursor cursor) {
        this.cursor = cursor;
        return bindCurrent();
    }

    public void setIdentityId(long identityId) {
        this.identityId = identityId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    protected boolean bindCurrent() {
        setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        setIdentityId(cursor.getLong(cursor.getColumnIndex("identity_id")));
        setSessionId(cursor.getString(cursor.getColumnIndex("xcafe_session_id")));
        setCdrReport(cursor.getString(cursor.getColumnIndex("cdr_report")));
        // Delivery status is stored as an integer, and only 1 counts as delivered.
        setDelivered(cursor.getInt(cursor.getColumnIndex("delivery_status")) == 1);
        setCreatedOn(cursor.getLong(cursor.getColumnIndex("created_on")));
        return true;
    }

    /**
     * Returns null for a null or empty session id, which means no filter. Otherwise the session id
     * is trimmed and quoted with sqlEscapeString, and the numeric identity id is appended as is.
     * For example, identity 7 with " ab " gives identity_id=7 AND xcafe_session_id='ab'.
     */
    public String buildSessionWhere(long identityId, String sessionId) {
        String where = null;
        if (!TextUtils.isEmpty(sessionId)) {
            where = "identity_id=" + identityId
                + " AND xcafe_session_id=" + DatabaseUtils.sqlEscapeString(sessionId.trim());
        }
        return where;
    }

    /**
     * Builds the same string as buildSessionWhere for the same arguments.
     */
    public String buildSessionSelection(long identityId, String sessionId) {
        String selection = null;
        if (!TextUtils.isEmpty(sessionId)) {
            selection = "identity_id=" + identityId
                + " AND xcafe_session_id=" + DatabaseUtils.sqlEscapeString(sessionId.trim());
        }
        return selection;
    }

    /**
     * Puts every column except _id into a fresh ContentValues, writes the delivery flag back as 1
     * or 0, and always returns true.
     */
    @Override
    protected boolean canDelete() {
        values = new ContentValues();
        values.put("identity_id", getIdentityId());
        values.put("xcafe_session_id", getSessionId());
        values.put("cdr_report", getCdrReport());
        values.put("delivery_status", isDelivered() ? 1 : 0);
        values.put("created_on", getCreatedOn());
        return true;
    }

    public void setCdrReport(String cdrReport) {
        this.cdrReport = cdrReport;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public long getRowId() {
        return rowId;
    }

    public long getIdentityId() {
        return identityId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public String getCdrReport() {
        return cdrReport;
    }
}
