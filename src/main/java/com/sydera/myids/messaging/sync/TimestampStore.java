/*
 * Base for database-backed records that keep a row id and created and updated times on top of
 * ContentContainer. The MessagesDataBaseHelper singleton is fetched on first use and cached in
 * each instance; subclasses set tableName so queryLatestId can find their highest _ID.
 */
package com.sydera.myids.messaging.sync;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.provider.MessagesDataBaseHelper;
import com.sydera.myids.util.ContentContainer;

import net.sqlcipher.database.SQLiteDatabase;

import app.log.SecureLog;

public abstract class TimestampStore extends ContentContainer {

    private final String timestampTable = "TimeStamps";

    public String tableName = null;
    private long rowId;
    private long createdOn;
    private long updatedOn;
    private MessagesDataBaseHelper database;

    public TimestampStore(Uri baseUri) {
        super(baseUri);
    }

    private MessagesDataBaseHelper getDatabaseHelper() {
        if (database == null) {
            database = MessagesDataBaseHelper.getInstance(MyIDsApplication.getContext());
        }
        return database;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    /**
     * Returns 0 when tableName is unset, the table is empty or the query throws, so callers cannot
     * tell a failure from an empty table. Sorting _ID in descending order with a limit of 1 gives
     * the largest id.
     */
    protected long queryLatestId() {
        if (tableName == null) {
            return 0;
        }
        long lastId = 0;
        Cursor dateCursor = null;
        try {
            dateCursor = getDatabase(false).query(tableName, new String[]{
                            BaseColumns._ID}, null, null, null, null,
                    BaseColumns._ID + " DESC", "1");
            if (dateCursor != null && dateCursor.moveToFirst())
                lastId = dateCursor.getLong(dateCursor.getColumnIndex(BaseColumns._ID));
        } catch (Exception ex) {
            SecureLog.infoRedacted(timestampTable, "" + ex.getMessage());
        } finally {
            if (dateCursor != null) {
                dateCursor.close();
            }
        }
        return lastId;
    }

    public long getRowId() {
        return rowId;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public SQLiteDatabase getDatabase(boolean defaultStorage) {
        return getDatabaseHelper().getDatabase(defaultStorage);
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setUpdatedOn(long updatedOn) {
        // Adds "updated_on" to the inherited validColumns, which no other setter here does for its
        // own column.
        validColumns.add("updated_on");
        this.updatedOn = updatedOn;
    }
}
