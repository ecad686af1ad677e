/*
 * Copies each thread and its messages from the old Threads and SMS tables into the new message
 * store through MessageHelper, deleting each old row once it has been copied. The constructor
 * starts the background task only for an old database version from 1 to 62 whose dump flag is not
 * yet set. The task counts the thread rows it moved in a shared Progress object. When that count
 * equals the number of old thread rows, onPostExecute drops the old tables and views and sets the
 * flag, so later launches skip the dump.
 */
package com.sydera.myids.messaging.proclet;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.MessageQueryRow;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.model.ThreadRecord;
import com.sydera.myids.messaging.provider.MessagesDataBaseHelper;

import app.contacts.events.EventPoster;
import app.log.SecureLog;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Moves messages from the old message tables into the new message store
 * and drops the old tables and views once every thread has been moved.
 */
public class OldMessageDumper {
    private final static String LOG_TAG = "DumpOldMessages";
    // the dump only runs for old message databases below this version
    private final int maxVersion = 63;
    /**
     * This preference is written only after the old tables and views are dropped; while it is
     * false, each construction with a qualifying version starts the dump again.
     */
    private final String dumpOverKey = "isDumpOver";
    private Context context;
    private MessagesDataBaseHelper provider;

    public OldMessageDumper(Context context) {
        this.context = context;
        int oldMessageVersion = MyIDsApplication.getMainConfig().getSettings().getOldDbVer();
        boolean isDumpOver = MyIDsApplication.getMainConfig().getSettings().getPrefStore()
                .getBoolean(dumpOverKey);

        // For example, version 62 with the flag unset starts the dump, while version 63, version 0
        // or a set flag does nothing.
        if (oldMessageVersion > 0 && oldMessageVersion < maxVersion
                && !isDumpOver) {
            new DumpTask().execute();
        }
    }


    /**
     * Lazily caches the helper, taken from the application context rather than the context passed
     * to the constructor.
     */
    private MessagesDataBaseHelper getProvider() {
        if (provider == null) {
            provider = MessagesDataBaseHelper.getInstance(MyIDsApplication.getContext());
        }
        return provider;
    }

    protected SQLiteDatabase getDatabase(boolean writable) {
        return getProvider().getDatabase(writable);
    }

    /**
     * One instance is published on every update, so the UI-thread callback sees its fields as they
     * are when it runs, not a snapshot.
     */
    private class Progress {
        public int total;
        public int done;
    }

    private class DumpTask extends AsyncTask<Void, Progress, Void> {
        Progress progress = new Progress();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If no database is returned, the task does nothing and both counters stay at 0.
            SQLiteDatabase db = getDatabase(true);
            MessageHelper messageHelper = MessageHelper.getInstance();
            Cursor cursor = null;
            if (db != null) {
                try {

                    cursor = db.query(true, TableNames.threads, null, null, null, null,null, null, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        // total is the number of old thread rows. done goes up once for every row
                        // visited, except rows whose new thread or message copy failed.
                        progress.total = cursor.getCount();
                        progress.done = 0;
                        this.publishProgress(progress);

                    } else {
                        // An empty Threads table returns here with total and done both at 0, so
                        // onPostExecute treats the dump as complete and drops the old tables.
                        return null;
                    }

                    if (cursor.moveToFirst()) {
                        do {
                            ArrayList<RecipientContact> participants = new ArrayList<>();
                            // isThreadsMove controls whether this thread counts toward done;
                            // isMessageDeleted controls only whether the old thread row is
                            // deleted.
                            boolean isThreadsMove = true;
                            boolean isMessageDeleted = true;
                            ThreadRecord threadData = new ThreadRecord();
                            threadData.loadFromCursor(cursor);

                            // A thread row with an id of 0 or below, a thread with no SMS rows, or
                            // a first message row with an id of 0 or below keeps isThreadsMove
                            // true, so it still counts as done.
                            if (threadData.getId() > 0) {
                                String[] selectionArgs = new String[]{String.valueOf(threadData.getId())};
                                Cursor messageCursor = db.query(TableNames.sms, null, "thread_id = ?", selectionArgs, null, null, null);

                                // The first message row supplies the single participant used to
                                // create the new thread.
                                if (messageCursor != null && messageCursor.getCount() > 0 && messageCursor.moveToFirst()) {
                                    MessageQueryRow m_row = new MessageQueryRow();
                                    m_row.loadFromCursor(messageCursor);
                                    if (m_row.getId() > 0) {

                                        RecipientContact recipientContact = new RecipientContact(m_row.getName(), m_row.getIdentityId());
                                        participants.add(recipientContact);

                                        long newThreadId = messageHelper.linkThreadRecipients(0, threadData.getIdentityId(), participants, null, 0L, 0L, false);

                                        if (newThreadId > 0) {
                                            // The cursor is still on the first row, so that row is
                                            // imported along with the others.
                                            do {

                                                MessageQueryRow messageQueryRow = new MessageQueryRow();
                                                messageQueryRow.loadFromCursor(messageCursor);

                                                if (messageQueryRow.getId() > 0) {
                                                    long parentID;
                                                    try {
                                                        // A failed import marks the thread as not moved, so
                                                        // done stays below total and the old tables are kept
                                                        // for a later run.
                                                        parentID = messageHelper.importQueryRow(messageQueryRow, newThreadId);
                                                    } catch (Exception e) {
                                                        SecureLog.info(LOG_TAG, "insertOldMessageToNewMessageTable : " + e.getMessage());
                                                        isThreadsMove = false;
                                                        parentID = 0L;
                                                    }

                                                    if (parentID > 0) {
                                                        String[] messageArgs = new String[]{String.valueOf(messageQueryRow.getId())};
                                                        try {
                                                            // Each old message is deleted right after it is
                                                            // copied, so a later run only sees the messages that
                                                            // were not copied.
                                                            db.delete(TableNames.sms, "_id=?", messageArgs);
                                                        } catch (Exception e) {
                                                            SecureLog.info(LOG_TAG, "message delete had some problem : " + e.getMessage());
                                                            // A failed delete keeps the old thread row but still
                                                            // lets the thread count as done.
                                                            isMessageDeleted = false;
                                                        }

                                                    }
                                                }

                                            } while (messageCursor.moveToNext());

                                            if (isThreadsMove && isMessageDeleted) {
                                                try {
                                                    // The thread row is removed only when every message
                                                    // import and delete in it succeeded.
                                                    db.delete(TableNames.threads, "_id=?", selectionArgs);
                                                } catch (Exception e) {
                                                    SecureLog.info(LOG_TAG, "thread delete had some problem : " + e.getMessage());
                                                }

                                            }
                                        } else {
                                            // If no new thread can be created, none of its
                                            // messages are copied and the thread is not counted.
                                            isThreadsMove = false;
                                        }
                                    }
                                }
                                if (messageCursor != null) {
                                    messageCursor.close();
                                }
                            }
                            // For example, with 5 thread rows where one import fails, done ends at
                            // 4, so the tables are not dropped.
                            if (isThreadsMove) {
                                progress.done++;
                            }
                            this.publishProgress(progress);

                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    // An exception stops the loop, so the remaining rows are never counted and
                    // done stays below total, except when it happens before total is set.
                    SecureLog.error(LOG_TAG, "" + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            super.onProgressUpdate(values);
            // Posts a mute-change event once for every publishProgress call, that is, once at the
            // start and once for each thread row.
            if (values[0] != null) {
                EventPoster.postMuteChange();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // One more event is posted at the end, even when the dump did not finish.
            EventPoster.postMuteChange();
            SecureLog.infoStrict(LOG_TAG, " onPostExecute totalProgressCount : " + progress.total + ".... progressCount : " + progress.done);
            // Example: 5 thread rows all counted as done gives 5 == 5, and the old tables and views
            // are dropped.
            if (progress.total == progress.done) {
                SecureLog.info(LOG_TAG, "totalProgressCount delete is success : ");
                // If no database is returned here, the flag stays unset and the dump runs again on
                // the next qualifying construction.
                SQLiteDatabase db = getProvider().getDatabase(true);
                if (db != null) {
                    // The five old tables are dropped first, then the five views, and "if exists"
                    // lets a repeated drop pass.
                    db.execSQL("drop table if exists "+TableNames.threads);
                    db.execSQL("drop table if exists "+TableNames.sms);
                    db.execSQL("drop table if exists "+TableNames.parts);
                    db.execSQL("drop table if exists "+TableNames.attachments);
                    db.execSQL("drop table if exists "+TableNames.threadContact);
                    db.execSQL("drop view if exists "+VvmTableNames.smsContact);
                    db.execSQL("drop view if exists "+VvmTableNames.threadsContact);
                    db.execSQL("drop view if exists "+VvmTableNames.vvmMessage);
                    db.execSQL("drop view if exists "+VvmTableNames.vvmSms);
                    db.execSQL("drop view if exists "+VvmTableNames.vvmThreads);
                    // The flag is set only after every drop has run; an exception in any drop
                    // leaves it unset.
                    MyIDsApplication.getMainConfig().getSettings().getPrefStore()
                            .putBoolean(dumpOverKey, true);
                }
            }
        }


    }

    /**
     * Names of the old tables that are read, deleted from and finally dropped.
     */
    public interface TableNames {
        public static final String threads = "Threads";
        public static final String sms = "SMS";
        public static final String parts = "Parts";
        public static final String attachments = "Attachments";
        public static final String threadContact = "Thread_Contact";
    }

    /**
     * Names of the old views; they are only dropped, never read here.
     */
    public interface VvmTableNames {
        public static final String vvmMessage = "VVM_Message";
        public static final String threadsContact = "Threads_Contact";
        public static final String smsContact = "SMS_Contact";
        public static final String vvmSms = "VVM_SMS";
        public static final String vvmThreads = "VVM_Threads";
    }
}
