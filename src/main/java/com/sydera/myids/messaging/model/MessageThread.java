/*
 * Maps one row of the threads table to fields and back, using the cursor, row id, timestamps,
 * value helpers and search and delete calls it inherits. Reading a row goes through bindCurrent,
 * which calls the setters. Writing goes through canUpdate or canDelete, and each of them builds a
 * fresh ContentValues from the current fields. Most setters record their column in validColumns;
 * setIdentityId, setLastReadOn, setRcCount and setThreadOwner do not. deleteById opens a separate
 * MessageThread to read the owner, so the fields bound on the calling instance are not
 * overwritten.
 */
package com.sydera.myids.messaging.model;

import android.content.ContentValues;
import android.net.Uri;

import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.sync.TimestampStore;
import com.sydera.myids.messaging.provider.MessagesContentProvider;
import com.sydera.myids.service.receivers.MessageCountMonitor;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.util.NotificationHelper;

/**
 * One row of MMLThreads. The inherited row id holds the row _id, as set in bindCurrent. Tracked
 * setters add their column to validColumns, and canUpdate refuses to build values while that set
 * is empty.
 */
public class MessageThread extends TimestampStore {
    /**
     * Log tag for instance methods; the static clearMissedThreads passes the same text as a
     * literal because it has no instance.
     */
    private final String tag = "MMLThread";
    private long   identityId;
    private int    active;
    private int    rcCount;
    private String threadOwner;
    private int threadType;
    private String serverThreadId;
    private String seq;
    private String seqA;
    private String seqB;
    private long   lastReadOn;
    private long   readStatusUpdated;
    /**
     * Written to is_sync_needed; getSyncNeededClause selects the rows where it is 1.
     */
    private int    syncNeeded;

    private String groupIcon;
    private String groupName;


    public MessageThread() {
        super(MessagesContentProvider.MessageUris.threadsUri );
        tableName = "MMLThreads";
    }

    /**
     * Unlike the no-argument constructor, leaves tableName as the superclass sets it.
     */
    public MessageThread(Uri overrideUri ) {
        super( overrideUri );
    }


    public long getIdentityId() {
        return this.identityId;
    }

    public int getActive() {
        return this.active;
    }

    public int  getSyncNeeded() {
        return this.syncNeeded;
    }

    public long getLastReadOn() {
        return this.lastReadOn;
    }

    public int getRcCount() {
        return this.rcCount;
    }

    public long getReadStatusUpdated() {
        return this.readStatusUpdated;
    }

    public String getSyncNeededClause() {
        return "is_sync_needed= '1'";
    }

    public String buildServerThreadClause(String threadId ) {
        // Quotes are doubled so the id cannot end the SQL string literal
        String escaped = threadId == null ? null : threadId.replace("'", "''");
        // For example, threadId a'b gives server_thread_id= 'a''b'. A null threadId is
        // concatenated as the text null, giving server_thread_id= 'null'.
        return "server_thread_id= '" + escaped + "'";
    }

    /**
     * @return the seq
     */
    public String getSeq() {
        return this.seq;
    }

    /**
     * @return the seqA
     */
    public String getSeqA() {
        return this.seqA;
    }

    /**
     * @return the seqB
     */
    public String getSeqB() {
        return this.seqB;
    }

    /**
     * @return the serverThreadId
     */
    public String getServerThreadId() {
        return this.serverThreadId;
    }

    /**
     *
     * @return threadOwner the owner of the current thread
     */
    public String getThreadOwner() {
        return this.threadOwner;
    }



    /**
     * @return the threadType
     */
    public int getThreadType() {
        return this.threadType;
    }

    /**
     * Tracked, so setting only the group icon or name is enough for canUpdate to build values.
     */
    public void setGroupIcon(String groupIcon) {
        validColumns.add( "group_icon" );
        this.groupIcon = groupIcon;
    }

    public void setGroupName(String name) {
        validColumns.add( "group_name" );
        this.groupName = name;
    }

    /**
     * Resets the message status of every thread of the given identity and refreshes the notification.
     * @return always 0
     */
    public static int clearMissedThreads( long identityId) {
        MessageThread missed;
        missed = new MessageThread();

        try {
            // The identity id is bound to the ? argument rather than concatenated into the
            // selection.
            boolean found = missed.searchSorted( "identity_id" + "=?",
                    new String[]{"" + identityId}, null);

            // Visits every thread row of the identity. getRowId() here is that row's _id, bound
            // in bindCurrent.
            while (found) {
                // Each row is marked read and its message status reset to 0 for this identity; the
                // id passed is the thread row's own id.
                MessageUtils.setSmsReadStatus("clearMissedThreads",missed.getRowId());
                MessageHelper.getInstance().updateMessageStatus(missed.getRowId(), identityId, 0L);
                found = missed.next();
            }

        } catch (Exception e) {
            SecureLog.error("MMLThread", "exception : " + e.getMessage());
        } finally {
            missed.close();
        }

        // Runs after close, whether or not the walk finished.
        MyIDsApplication.showNotification();
        return 0;
    }
    
    @Override
    protected boolean bindCurrent() {
        // The tracked setters called here, such as setServerThreadId, add their columns to
        // validColumns, so reading a row also marks those columns.
        setRowId  ( cursor.getLong  (cursor.getColumnIndex("_id")          ));
        setIdentityId( cursor.getLong  (cursor.getColumnIndex("identity_id")));
        setServerThreadId(cursor.getString(cursor.getColumnIndex("server_thread_id")));
        setThreadOwner( cursor.getString(cursor.getColumnIndex("thread_owner")   ));
        setGroupName ( cursor.getString(cursor.getColumnIndex("group_name")));
        setGroupIcon ( cursor.getString(cursor.getColumnIndex("group_icon")));
        setSeq       ( cursor.getString(cursor.getColumnIndex("seq")       ));
        setSeqA      ( cursor.getString(cursor.getColumnIndex("seq_a")       ));
        setSeqB      ( cursor.getString(cursor.getColumnIndex("seq_b")       ));
        setRcCount   ( cursor.getInt   (cursor.getColumnIndex("rc_count")        ));
        setSyncNeeded( cursor.getInt   (cursor.getColumnIndex("is_sync_needed" )));
        setLastReadOn( cursor.getLong  (cursor.getColumnIndex("last_read_on"     )));
        setReadStatusUpdated(cursor.getInt(cursor.getColumnIndex("read_status_updated")));
        setActive    ( cursor.getInt   (cursor.getColumnIndex("is_active"   )));
        setThreadType( cursor.getInt(cursor.getColumnIndex("thread_type")));
        setCreatedOn  ( cursor.getLong  (cursor.getColumnIndex("created_on"  )));
        setUpdatedOn ( cursor.getLong  (cursor.getColumnIndex("updated_on"  )));
        return true;
    }

    @Override
    protected boolean canUpdate() {
        // An empty validColumns means no tracked setter ran, so nothing is written. Untracked
        // fields such as lastReadOn cannot trigger an update on their own.
        if (validColumns.size() == 0) {
            return false;
        }
        // A stored updated_on is kept as is; only a value of 0 or less is replaced by now(). For
        // example, a new object with updatedOn 0 gets the current time.
        if (getUpdatedOn() <= 0) {
            setUpdatedOn(now());
        }
        // Every listed column is put, whichever setters ran; identity_id, thread_owner, rc_count
        // and created_on are never part of an update.
        values = new ContentValues();
        putString( "server_thread_id", getServerThreadId() );
        putString( "group_name" , getGroupName()     );
        putString( "group_icon", getGroupIcon()     );
        putString( "seq"                 , getSeq()            );
        putString( "seq_a"               , getSeqA()           );
        putString( "seq_b"               , getSeqB()           );
        putLong  ( "last_read_on"        , getLastReadOn()     );
        putInteger( "is_sync_needed", getSyncNeeded() );
        putLong  ( "read_status_updated", getReadStatusUpdated());
        putInteger("is_active"           , getActive()         );
        putInteger("thread_type"         , getThreadType()     );
        putLong  ( "updated_on"          , getUpdatedOn()      );
        return true;
    }

    /**
     * Fills the values used to insert this thread.
     */
    @Override
    protected boolean canDelete() {
        // Both timestamps fall back to now() only when unset (0 or below), so existing values are
        // kept.
        if (getUpdatedOn() <= 0) {
            setUpdatedOn(now());
        }
        if (getCreatedOn() <= 0) {
            setCreatedOn(now());
        }
        // Unlike canUpdate, puts directly into values, includes identity_id, thread_owner,
        // rc_count and created_on, and does no validColumns check.
        this.values = new ContentValues();
        values.put ("identity_id"  , getIdentityId       ());
        values.put ("server_thread_id", getServerThreadId   ());
        values.put ("thread_owner" , getThreadOwner      ());
        values.put ("group_name" , getGroupName          ());
        values.put ("group_icon", getGroupIcon          ());
        values.put ("seq"          , getSeq              ());
        values.put ("seq_a"        , getSeqA             ());
        values.put ("seq_b"        , getSeqB             ());
        values.put ("rc_count"     , getRcCount          ());
        values.put ("is_sync_needed" , getSyncNeeded       ());
        values.put ("last_read_on" , getLastReadOn       ());
        values.put ("read_status_updated", getReadStatusUpdated());
        values.put ("is_active"     , getActive           ());
        values.put ("thread_type"  , getThreadType       ());
        values.put ("created_on" , getCreatedOn());
        values.put ("updated_on"  , getUpdatedOn());
        return true;
    }

    public void setIdentityId(long identityId) {
        this.identityId = identityId;
    }

    public void setActive(int active) {
        validColumns.add( "is_active" );
        this.active = active;
    }

    public void setSyncNeeded(int synced) {
        validColumns.add( "is_sync_needed" );
        this.syncNeeded = synced;
    }

    /**
     * Set the timestamp locally to the last message read
     * @param localTimestamp
     */
    public void setLastReadOn(long localTimestamp) {
        // Untracked: changing only this field leaves validColumns as it was.
        this.lastReadOn = localTimestamp;
    }

    public void setRcCount(int count  ) {
        this.rcCount = count;
    }

    public void setReadStatusUpdated(long count) {
        validColumns.add( "read_status_updated" );
        this.readStatusUpdated = count;
    }

    /**
     * @param seq the seq to set
     */
    public void setSeq(String seq) {
        validColumns.add( "seq" );
        this.seq = seq;
    }

    /**
     * @param seqA the seqA to set
     */
    public void setSeqA(String seqA) {
        validColumns.add( "seq_a" );
        this.seqA = seqA;
    }

    /**
     * @param seqB the seqB to set
     */
    public void setSeqB(String seqB) {
        validColumns.add( "seq_b" );
        this.seqB = seqB;
    }

    /**
     * @param serverThreadId the serverThreadId to set
     */
    public void setServerThreadId(String serverThreadId) {
        validColumns.add( "server_thread_id" );
        this.serverThreadId = serverThreadId;
    }

    @Override
    public int deleteById(long rowId) {
        int result;
        // Read before the delete from the stored row of rowId, since this object may hold another row.
        long ownerId = 0L;
        MessageThread owner = new MessageThread();
        try {
            // If no row matches or the search fails, ownerId stays 0 and the unread count below is
            // not refreshed.
            if (owner.searchSorted("_id" + "=?", new String[]{"" + rowId}, null)) {
                ownerId = owner.getIdentityId();
            }
        } catch (Exception e) {
            SecureLog.error(tag, "exception : " + e.getMessage());
        } finally {
            owner.close();
        }

        // A positive result counts as success; only then is the notification keyed by the row id
        // cancelled and the owner's unread count recomputed.
        result = super.deleteById(rowId);
        if (result > 0) {
            // The long row id is narrowed to int to serve as the notification id.
            NotificationHelper.cancelNotification((int)rowId);
            if (ownerId > 0) {
                MessageCountMonitor monitor = new MessageCountMonitor();
                monitor.updateUnreadCount(MyIDsApplication.getContext(), ownerId);
            }
        } else {
            SecureLog.info(tag, "delete mml thread failed");
        }

        return result;
    }

    public void setThreadOwner(String threadOwner) {
        // Untracked, and canUpdate never writes thread_owner, so the field reaches the table only
        // through canDelete's values.
        this.threadOwner = threadOwner;

    }

    /**
     * @param threadType the threadType to set
     */
    public void setThreadType(int threadType) {
        validColumns.add( "thread_type" );
        this.threadType = threadType;
    }

    public String getGroupIcon() {
        return this.groupIcon;
    }

    /**
     *
     * @return the group name
     */
    public String getGroupName() {
        return this.groupName;
    }
}
