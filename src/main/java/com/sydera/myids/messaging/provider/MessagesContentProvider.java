/*
 * Serves the messaging tables and views through a content provider. A static UriMatcher maps each
 * path under the Messages authority to a code, and the query, insert, update and delete entry
 * points switch on that code to choose a table and, for item paths, build a selection from the
 * trailing id. Database handles come from a MessagesDataBaseHelper singleton that is fetched
 * lazily. Each write helper notifies observers of the request URI only when a row changed, and
 * each query registers its cursor on a fixed URI for the matched path so the cursor hears those
 * notifications. The static notificationsEnabled flag is shared by every instance and silences all
 * change notifications while it is false.
 */
package com.sydera.myids.messaging.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.log.SecureLog;

import com.sydera.myids.provider.ContentProviderUtil;
import com.sydera.myids.provider.CustomContentProvider;
import com.sydera.myids.util.LikeEscaper;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Paths not registered in the static block match UriMatcher.NO_MATCH. For those paths, queryMAM
 * logs and returns null, while insertMAM, updateMAM and deleteMAM throw IllegalArgumentException.
 */
public class MessagesContentProvider extends CustomContentProvider {

    // debugging
    private static final String logTag = MessagesContentProvider.class.getSimpleName();

    // authorities
    private static final String authority = "com.sydera.multilineforintune.Messages";

    // code matching
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each table gets a bare path for the whole table and, where listed, a "/#" path that
        // matches only a numeric last segment. For example, MMLMessages/42 gives messageItemCode,
        // while MMLMessages/abc matches nothing.
        uriMatcher.addURI(authority, MessageUris.messagesTable, MatchCodes.messagesCode);
        uriMatcher.addURI(authority, MessageUris.messagesTable + "/#", MatchCodes.messageItemCode);
        uriMatcher.addURI(authority, MessageUris.threadsTable, MatchCodes.threadsCode);
        uriMatcher.addURI(authority, MessageUris.threadsTable + "/#", MatchCodes.threadItemCode);
        uriMatcher.addURI(authority, MessageUris.recipientsTable, MatchCodes.recipientsCode);
        uriMatcher.addURI(authority, MessageUris.recipientsTable + "/#", MatchCodes.recipientItemCode);
        uriMatcher.addURI(authority, MessageUris.findGroupTable, MatchCodes.findGroupCode);
        uriMatcher.addURI(authority, MessageUris.threadChatTable, MatchCodes.threadChatCode);
        uriMatcher.addURI(authority, MessageUris.vvmThreadsTable, MatchCodes.vvmThreadsCode);
        uriMatcher.addURI(authority, MessageUris.searchMessagesTable, MatchCodes.searchCode);
        uriMatcher.addURI(authority, MessageUris.notificationViewTable, MatchCodes.notificationCode);
        // threadChatAltTable holds the same string as threadChatTable, so this registers
        // MMLThreadChat/#. A numeric segment after MMLThreadChat therefore yields
        // threadChatItemCode, while the bare path yields threadChatCode.
        uriMatcher.addURI(authority, MessageUris.threadChatAltTable + "/#", MatchCodes.threadChatItemCode);
    }

    // uri tokens
    public interface MessageUris {
        // tables
        String findGroupTable = "FindGroup";
        /**
         * These strings serve as both the URI path segments and the table or view names passed to
         * SQLite, so changing one changes both the URI and the queried table.
         */
        String messagesTable = "MMLMessages";
        String threadsTable = "MMLThreads";
        String recipientsTable = "MMLRecipients";
        String threadChatTable = "MMLThreadChat";
        String threadChatAltTable = "MMLThreadChat";
        String vvmThreadsTable = "ThreadsWithVVM";
        String searchMessagesTable = "SearchMessages";
        String notificationViewTable = "NotificationView";

        // uris
        Uri findGroupUri= Uri.parse("content://" + authority + "/" + findGroupTable);
        Uri messagesUri= Uri.parse("content://" + authority + "/" + messagesTable);
        /**
         * The item URIs carry no id and equal their collection URIs. A cursor for a single row is
         * therefore registered on the whole table's URI and is told of any change posted there.
         */
        Uri messagesItemUri= Uri.parse("content://" + authority + "/" + messagesTable);
        Uri threadsUri= Uri.parse("content://" + authority + "/" + threadsTable);
        Uri threadsItemUri= Uri.parse("content://" + authority + "/" + threadsTable);
        Uri recipientsUri= Uri.parse("content://" + authority + "/" + recipientsTable);
        Uri recipientsItemUri= Uri.parse("content://" + authority + "/" + recipientsTable);
        Uri threadChatUri= Uri.parse("content://" + authority + "/" + threadChatTable);
        Uri threadChatItemUri= Uri.parse("content://" + authority + "/" + threadChatTable);
        Uri vvmThreadsUri= Uri.parse("content://" + authority + "/" + vvmThreadsTable);
        Uri searchMessagesUri= Uri.parse("content://" + authority + "/" + searchMessagesTable);
        Uri notificationViewUri= Uri.parse("content://" + authority + "/" + notificationViewTable);
    }

    /**
     * Each code selects exactly one branch in the switch statements below, so the values must stay
     * distinct from one another.
     */
    public interface MatchCodes {
        int findGroupCode = 1111;
        int messagesCode = 1112;
        int threadsCode = 1113;
        int recipientsCode = 1114;

        int threadItemCode = 1115;
        int messageItemCode = 1116;
        int recipientItemCode = 1117;

        int reservedCode = 1118;

        // threadChat table
        int threadChatCode = 1119;
        int  threadChatItemCode = 1120;

        int vvmThreadsCode = 1121;
        int searchCode = 1122;
        int notificationCode = 1123;

    }

    // Static variable
    public static boolean notificationsEnabled = true;

    // members
    private MessagesDataBaseHelper dbHelper;

    /**
     * The helper is fetched on first use. Writes and queries therefore still find a helper if they
     * run before onCreate has assigned the field.
     */
    private MessagesDataBaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = MessagesDataBaseHelper.getInstance(getContext());
        }
        return dbHelper;
    }

    /**
     * queryMAM calls this with false to get a readable handle, and insertAndNotify calls it with
     * true to get a writable one.
     */
    protected SQLiteDatabase getDatabase(boolean write) {
        return getDbHelper().getDatabase(write);
    }


    private String[] normalizeProjection(final String[] projection) {
        return projection;
    }

    /**
     * Deletes the uri target and if rows are deleted notifies observers of the change.
     *
     * @param uri the uri representing the rows to delete
     * @param tableName the table to delete from
     * @param where the where clause
     * @param selectorArgs the string args that fill in the where clause ?s
     *
     * @return the count of rows deleted
     */
    private int deleteAndNotify(final Uri uri,
                                final String tableName,
                                final String where,
                                final String[] selectorArgs) {
        // The write handle comes straight from the helper here rather than through getDatabase.
        SQLiteDatabase db = getDbHelper().getDatabase(true);
        int count = db.delete(tableName, where, selectorArgs);
        // A count of zero, for example when the id matches no row, sends no notification, so
        // observers are not woken for deletes that changed nothing.
        if (count > 0) {
            notifyMessagesChange(uri);
        }
        return count;
    }

    /**
     * Inserts the values into the tableName and if a row was inserted notifies observers of the
     * change.
     *
     * @param uri the uri to notify
     * @param tableName the table to insert the values
     * @param values the contentValues to insert
     *
     * @return the row id returned by the insert
     */
    private long insertAndNotify(final Uri uri,
                                 final String tableName,
                                 final ContentValues values) {
        // SQLite returns -1 when an insert fails, and rowids start at 1. The id > 0 check
        // therefore notifies only after a row was actually written, but the raw id, including -1,
        // is still returned to the caller.
        long id = getDatabase(true).insert(tableName, null, values);
        if (id > 0) {
            notifyMessagesChange(uri);
        }
        return id;
    }

    /**
     * Updates the uri target and if rows are updated notifies observers of the change.
     *
     * @param uri the uri representing the rows to update
     * @param tableName the table to update
     * @param values the contentValues to update
     * @param where the where clause
     * @param selectorArgs the string args that fill in the where clause ?s
     *
     * @return the count of rows updated if 0 no updates occurred
     */
    private int updateAndNotify(final Uri uri,
                                final String tableName,
                                final ContentValues values,
                                final String where,
                                final String[] selectorArgs) {
        int count = 0;
        // A null uri skips the update entirely and reports 0 rows, even when values and where are
        // supplied.
        if (uri != null) {
            SecureLog.infoStrict(logTag, "update( " + uri.toString() + " where " + where);
            SQLiteDatabase db = getDbHelper().getDatabase(true);
            count = db.update(tableName, values, where, selectorArgs);
            if (count > 0) {
                notifyMessagesChange(uri);
            }
        }
        return count;
    }

    /**
     * Does nothing when the uri or the context is null, or while notificationsEnabled is false. It
     * passes a null observer, so no registered observer is excluded from the notification.
     */
    public void notifyMessagesChange(Uri uri) {
        if (uri != null) {
            SecureLog.infoStrict(logTag, "notifyMessagesChange(" + uri.toString() + ")");
            Context cntxt = getContext();
            if (cntxt != null) {
                // don't notify if disabled
                if (!notificationsEnabled) {
                    return;
                }
                ContentResolver resolver = cntxt.getContentResolver();
                if (resolver != null) {
                    resolver.notifyChange(uri, null);
                }
            }
        }
    }

    /**
     * Shortens the text at word boundaries to about 35 characters and marks the cut with " ...".
     *
     * @param snippet the text to shorten
     *
     * @return the shortened text, or the input if it is empty
     */
    private String truncateSnippet(String snippet) {
        if (!TextUtils.isEmpty(snippet)) {
            StringBuilder builder = new StringBuilder();
            // Splitting on single spaces turns a run of spaces into empty words, and each empty
            // word still adds a separating space to the result.
            String[] words = snippet.split(" ");
            int index;
            // The 35-character limit is checked before each word is added, so the last word can
            // run past it. With 30 characters already built, a 10-character word brings the length
            // to 40, adds no trailing space and ends the loop.
            for (index = 0; index < words.length && builder.length() < 35; index++) {
                builder.append(words[index]);
                if (builder.length() < 35) {
                    builder.append(" ");
                }
            }
            // The ellipsis is added only when at least one word was left out. For "one two", the
            // loop ends with index 2, and "one two " is returned with a trailing space and no
            // ellipsis.
            if (index < words.length) {
                builder.append(" ...");
            }
            snippet = builder.toString();
        }

        return snippet;
    }

    @Override
    public int deleteMAM(Uri uri, String selection, String[] args) {
        // The match code is taken before the superclass hook runs. Only three paths can delete: a
        // single message, the thread table with the caller's selection, or a single thread. Every
        // other code throws.
        int uriId = uriMatcher.match(uri);
        super.deleteMAM(uri, selection, args);
        int deletes = 0;

        switch (uriId) {
            case MatchCodes.messageItemCode:
                // Item deletes ignore the caller's selection and args and use the last path
                // segment as the _id.
                deletes = deleteAndNotify(uri,
                        MessageUris.messagesTable,
                        "_id=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            // The caller's selection passes through unchanged, so a null selection deletes every
            // row in MMLThreads.
            case MatchCodes.threadsCode:
                deletes =
                        deleteAndNotify(uri, MessageUris.threadsTable, selection, args);
                break;
            case MatchCodes.threadItemCode:
                deletes = deleteAndNotify(uri,
                                          MessageUris.threadsTable,
                                          "_id=?",
                                          new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri " + uri.toString()
                        + " passed to delete()");
        }

        return deletes;
    }

    @Override
    public String getType(Uri uri) {
        // Only the seven codes listed below get a type. The thread chat, vvm, search and
        // notification paths, and unmatched paths, return the empty string rather than null.
        super.getType(uri);
        String uriType = "";
        switch (uriMatcher.match(uri)) {
            case MatchCodes.recipientsCode:
            case MatchCodes.threadsCode:
            case MatchCodes.messagesCode:
            case MatchCodes.findGroupCode:
                uriType = "vnd.android.cursor.dir";
                break;
            case MatchCodes.recipientItemCode:
            case MatchCodes.threadItemCode:
            case MatchCodes.messageItemCode:
                uriType = "vnd.android.cursor.item";
                break;
            default:
                break;
        }
        return uriType;
    }

    @Override
    public Uri insertMAM(Uri uri, ContentValues values) {
        // Only the three table paths accept inserts. The result is built from the match code, a
        // slash and the row id. For example, a message stored as row 7 returns "1112/7", and a
        // failed insert returns "1112/-1" because the id is not checked before being used.
        int uriId = uriMatcher.match(uri);
        super.insertMAM(uri, values);

        switch (uriId) {
            case MatchCodes.messagesCode:
                return Uri.parse(MatchCodes.messagesCode +
                                         "/" +
                                         insertAndNotify(uri,
                                                         MessageUris.messagesTable,
                                                         values));
            case MatchCodes.threadsCode:
                return Uri.parse(MatchCodes.threadsCode +
                                         "/" +
                                         insertAndNotify(uri,
                                                         MessageUris.threadsTable,
                                                         values));
            case MatchCodes.recipientsCode:
                return Uri.parse(MatchCodes.recipientsCode +
                                         "/" +
                                         insertAndNotify(uri,
                                                         MessageUris.recipientsTable,
                                                         values));
            default:
                throw new IllegalArgumentException("Invalid Uri " + uri.toString()
                        + " passed to insert()");
        }
    }

    @Override
    public boolean onCreate() {
        // The helper is fetched eagerly here, and getDbHelper still guards against a null field.
        dbHelper = MessagesDataBaseHelper.getInstance(getContext());

        return false;
    }

    @Override
    public Cursor queryMAM(Uri uri,
                           String[] projection,
                           String selection,
                           String[] args,
                           String sortOrder) {
        super.queryMAM(uri, projection, selection, args, sortOrder);
        Cursor cursor = null;
        // Every matched case below overwrites this default, and unmatched URIs return before it is
        // used.
        String tableName = MessageUris.threadChatTable;
        // The caller's sort order is replaced by whatever
        // ContentProviderUtil.checkOrderByWhiteList returns, and only that value reaches SQLite.
        sortOrder = ContentProviderUtil.checkOrderByWhiteList(sortOrder);

        Uri notificationUri = null;

        switch (uriMatcher.match(uri)) {
            case MatchCodes.threadsCode:
                tableName = MessageUris.threadsTable;
                notificationUri = MessageUris.threadsUri;
                break;
            case MatchCodes.messagesCode:
                tableName = MessageUris.messagesTable;
                notificationUri = MessageUris.messagesUri;
                break;
            case MatchCodes.recipientsCode:
                tableName = MessageUris.recipientsTable;
                notificationUri = MessageUris.recipientsUri;
                break;
            case MatchCodes.recipientItemCode:
                tableName = MessageUris.recipientsTable;
                notificationUri = MessageUris.recipientsItemUri;
                // Item paths discard the caller's selection and args and select the row whose _id
                // equals the last path segment after LikeEscaper.stringify. For example,
                // MMLRecipients/12 runs with _id=? and the stringified "12".
                args = new String[]{LikeEscaper.stringify(uri.getLastPathSegment())};
                selection = "_id=?";
                break;
            case MatchCodes.threadItemCode:
                tableName = MessageUris.threadsTable;
                notificationUri = MessageUris.threadsItemUri;
                args = new String[]{LikeEscaper.stringify(uri.getLastPathSegment())};
                selection = "_id=?";
                break;
            case MatchCodes.messageItemCode:
                tableName = MessageUris.messagesTable;
                notificationUri = MessageUris.messagesItemUri;
                args = new String[]{LikeEscaper.stringify(uri.getLastPathSegment())};
                selection = "_id=?";
                break;
            case MatchCodes.findGroupCode:
                tableName = MessageUris.findGroupTable;
                notificationUri = MessageUris.findGroupUri;
                break;

            case MatchCodes.threadChatCode:
                notificationUri = MessageUris.threadChatUri;
                tableName = MessageUris.threadChatTable;
                break;

            // Thread chat items are keyed on the msgId column rather than _id, so MMLThreadChat/55
            // selects rows whose msgId equals the stringified 55.
            case MatchCodes.threadChatItemCode:
                notificationUri = MessageUris.threadChatItemUri;
                tableName = MessageUris.threadChatAltTable;
                args = new String[]{LikeEscaper.stringify(uri.getLastPathSegment())};
                selection = "msgId=?";
              break;
            case MatchCodes.vvmThreadsCode:
                notificationUri = MessageUris.vvmThreadsUri;
                tableName = MessageUris.vvmThreadsTable;
                break;

            case MatchCodes.searchCode:
                notificationUri = MessageUris.searchMessagesUri;
                tableName = MessageUris.searchMessagesTable;
                break;

            case MatchCodes.notificationCode:
                notificationUri = MessageUris.notificationViewUri;
                tableName = MessageUris.notificationViewTable;
                break;

            default:
                // Unknown paths are logged and answered with null instead of an exception, unlike
                // insert, update and delete.
                SecureLog.error(logTag, "Invalid Uri " + uri.toString()
                        + " passed to query()");
                return null;
        }

        try {
            SecureLog.infoStrict(logTag, "Query: " + selection + " SORT: " + sortOrder);
                // No grouping, having clause or limit is applied, and the projection is passed
                // through as given.
                cursor = getDatabase(false).query(tableName,
                        projection,
                        selection,
                        args,
                        null,
                        null,
                        sortOrder,
                        null);
        } catch (SQLiteException sqlex) {
            // Every caught failure is logged, apart from DatabaseObjectNotClosedException, which
            // is swallowed silently. In each case the cursor stays null, so a null result can mean
            // either an unknown path or a failed query.
            SecureLog.error(logTag, "SQLite threw SQLiteException on query", sqlex);
        } catch (IllegalArgumentException iae) {
            SecureLog.error(logTag, "SQLite IllegalArgumentException threw on query "
                    + tableName
                    + " "
                    + selection, iae);
        } catch (DatabaseObjectNotClosedException doe) {
            // ignored
        } catch (Exception exception) {
            SecureLog.error(logTag, "SQLite threw other exception on query", exception);
        }

        Context cntxt = getContext();
        // The cursor watches the fixed notificationUri of the matched path. A notifyMessagesChange
        // call for that URI makes the cursor report a change.
        if (cntxt != null && cursor != null) {
            ContentResolver resolver = cntxt.getContentResolver();
            if (resolver != null) {
                cursor.setNotificationUri(resolver, notificationUri);
            }
        }

        return cursor;
    }

    @Override
    public int updateMAM(Uri uri, ContentValues values, String selection, String[] args) {
        // The threads, messages and recipients tables each accept a collection update, which uses
        // the caller's selection, and an item update keyed by _id. The findGroup, thread chat,
        // vvm, search and notification paths throw.
        int uriId = uriMatcher.match(uri);
        super.updateMAM(uri, values, selection, args);

        switch (uriId) {
            case MatchCodes.threadsCode:
                return updateAndNotify(uri,
                                       MessageUris.threadsTable,
                                       values,
                                       selection,
                                       args);
            // The id from the path replaces any caller selection, so MMLThreads/3 updates only
            // rows whose _id matches the stringified "3".
            case MatchCodes.threadItemCode:
                return updateAndNotify(uri,
                                       MessageUris.threadsTable,
                                       values,
                                       "_id=?",
                                       new String[]{LikeEscaper.stringify(uri.getLastPathSegment())});
            case MatchCodes.messagesCode:
                return updateAndNotify(uri,
                                       MessageUris.messagesTable,
                                       values,
                                       selection,
                                       args);
            case MatchCodes.messageItemCode:
                return updateAndNotify(uri,
                                       MessageUris.messagesTable,
                                       values,
                                       "_id=?",
                                       new String[]{LikeEscaper.stringify(uri.getLastPathSegment())});
            case MatchCodes.recipientsCode:
                return updateAndNotify(uri,
                                       MessageUris.recipientsTable,
                                       values,
                                       selection,
                                       args);
            case MatchCodes.recipientItemCode:
                return updateAndNotify(uri,
                                       MessageUris.recipientsTable,
                                       values,
                                       "_id=?",
                                       new String[]{LikeEscaper.stringify(uri.getLastPathSegment())});
            default:
                throw new IllegalArgumentException("Invalid Uri " + uri.toString()
                        + " passed to update()");
        }
    }
}
