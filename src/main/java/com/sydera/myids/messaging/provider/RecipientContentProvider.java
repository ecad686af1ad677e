/*
 * Exposes the recipient contacts table through a content provider with a collection path and a
 * numeric item path under the Recipient authority. Each entry point matches the URI, calls the
 * superclass hook and then uses a lazily fetched RecipientDatabaseHelper singleton. Inserts write
 * without notifying observers, updates notify the request URI when rows change, and deletes change
 * nothing. Queries register their cursor on the table URI so the cursor hears those update
 * notifications.
 */
package com.sydera.myids.messaging.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.SecureLog;

import com.sydera.myids.provider.CustomContentProvider;
import com.sydera.myids.util.LikeEscaper;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * A custom ContentProvider for interacting with the recipient contacts table
 */
public class RecipientContentProvider extends CustomContentProvider {

    // debugging
    private static final String logTag = RecipientContentProvider.class.getSimpleName();

    // authorities
    private static final String authority = "com.sydera.multilineforintune.Recipient";

    // code matching
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The "/#" path matches only a numeric last segment, such as MMLRecipientContacts/9. Any
        // other suffix falls through to NO_MATCH.
        uriMatcher.addURI(authority, RecipientUris.recipientContactsTable, RecipientMatchCodes.recipientContactsCode);
        uriMatcher.addURI(authority, RecipientUris.recipientContactsTable + "/#", RecipientMatchCodes.recipientContactItemCode);
    }

    // uri tokens

    /**
     * Class containing UriMatchCodes for recipients
     */
    public interface RecipientMatchCodes {
        int recipientContactsCode = 2111;
        int recipientContactItemCode = 2112;
    }

    /**
     * Class containing the table name and uris for use in recipients
     */
    public interface RecipientUris {
        // tables
        String recipientContactsTable = "MMLRecipientContacts";

        // uris
        Uri recipientContactsUri= Uri.parse("content://" + authority + "/" + recipientContactsTable);
        /**
         * Like the collection URI, this URI carries no id, so cursors for single rows are
         * registered on the table URI.
         */
        Uri recipientContactsItemUri= Uri.parse("content://" + authority + "/" + recipientContactsTable);

    }

    // members
    private RecipientDatabaseHelper dbHelper;

    /**
     * The helper is fetched on first use, so the field is set even if onCreate has not run.
     */
    private RecipientDatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = RecipientDatabaseHelper.getInstance(getContext());
        }
        return dbHelper;
    }

    private SQLiteDatabase getDatabase(boolean write) {
        return getDbHelper().getDatabase(write);
    }


    /**
     * Inserts the values into the tableName without notifying observers.
     *
     * @param uri the uri representing the rows to insert
     * @param tableName the table to insert the values
     * @param values the contentValues to insert
     *
     * @return the row id returned by the insert
     */
    private long insertRecord(final Uri uri,
                                 final String tableName,
                                 final ContentValues values) {
        getDatabase(true);
        return getDatabase(true).insert(tableName, null, values);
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
    private int updateRecords(final Uri uri,
                                final String tableName,
                                final ContentValues values,
                                final String where,
                                final String[] selectorArgs) {
        int count= 0;
        // A null uri returns 0 without opening the database.
        if (uri!= null) {
            SecureLog.infoStrict(logTag, "update( "+ uri.toString()+ " where "+ where);
            SQLiteDatabase db= getDbHelper().getDatabase(true);
            count = db.update(tableName, values, where, selectorArgs);
            if (count> 0) {
                notifyChange(uri);
            }
        }
        return count;
    }

    /**
     * Calls {@link ContentResolver#notifyChange(Uri, android.database.ContentObserver)} for the uri
     * @param uri the uri of the content that changed
     */
    public void notifyChange(Uri uri) {
        // Unlike notifyMessagesChange, this ignores MessagesContentProvider.notificationsEnabled
        // and always sends the notification when a context and a resolver exist.
        if (uri != null) {

            SecureLog.infoStrict(logTag, "notifyMessagesChange("+ uri.toString()+ ")");
                Context cntxt = getContext();
                if (cntxt!= null) {
                    ContentResolver resolver = cntxt.getContentResolver();
                    if (resolver != null) {
                        resolver.notifyChange(uri, null);
                    }
            }
        }
    }


    @Override
    public int deleteMAM(@NonNull Uri uri,@Nullable String selection,@Nullable String[] args) {
        // Every URI reports 0 here: no row is removed and the superclass hook is not called.
        return 0;
    }

    @Override
    public @Nullable String getType(@NonNull Uri uri) {
        super.getType(uri);
        // Any code other than the two recipient codes falls out of the switch and returns the
        // empty string.
        int uriId= uriMatcher.match(uri);
        switch (uriId) {
            case RecipientMatchCodes.recipientContactsCode:
                return "vnd.android.cursor.dir";
            case RecipientMatchCodes.recipientContactItemCode:
                return "vnd.android.cursor.item";
        }
        return "";
    }

    @Override
    public @Nullable Uri insertMAM(@NonNull Uri uri,@Nullable ContentValues values) {
        int uriId = uriMatcher.match(uri);
        super.insertMAM(uri, values);

        switch (uriId) {
            case RecipientMatchCodes.recipientContactsCode:
                 // Returns the code, a slash and the new row id, for example "2111/4". No change
                 // notification is sent, so open cursors are not told about the new row.
                 return Uri.parse(RecipientMatchCodes.recipientContactsCode +
                                             "/" +
                                             insertRecord(uri,
                                                          RecipientUris.recipientContactsTable,
                                                          values));
            default:
                throw new IllegalArgumentException("Invalid Uri " + uri.toString()
                                                           + " passed to insert()");
        }
    }

    @Override
    public boolean onCreate() {

        // The helper is created eagerly here, and the boolean result does not depend on whether
        // that succeeded.
        getDbHelper();
        return false;
    }

    @Override
    public @Nullable Cursor queryMAM(@NonNull Uri uri,@Nullable String[] projection,@Nullable String selection,@Nullable String[] args,@Nullable String sortOrder) {
        int uriId= uriMatcher.match(uri);
        super.queryMAM(uri, projection, selection, args, sortOrder);
        Cursor cursor= null;
        // The table name stays empty only on the default branch, which returns before any query
        // runs.
        String tableName= "";

        Uri notificationUri = null;

        switch (uriId) {

            case RecipientMatchCodes.recipientContactsCode:
                notificationUri= RecipientUris.recipientContactsUri;
                tableName= RecipientUris.recipientContactsTable;
                break;
            case RecipientMatchCodes.recipientContactItemCode:
                tableName= RecipientUris.recipientContactsTable;
                notificationUri = RecipientUris.recipientContactsItemUri;
                // The item id replaces any caller selection and args.
                args= new String[]{LikeEscaper.stringify(uri.getLastPathSegment())};
                selection = "_id=?";
                break;

            default:
                SecureLog.error(logTag, "Invalid Uri "
                        + uri.toString()
                        + " passed to query()");
                return null;
        }

        try {
            // The caller's sortOrder is not passed to the query, so rows come back in SQLite's
            // unspecified order, and the log always prints null for the sort.
            SecureLog.infoStrict(logTag, "Query: "+ selection+ " SORT: "+ null);
            cursor= getDatabase(false).query(
                    tableName, projection, selection,
                    args, null, null, null, null);

        } catch (SQLiteException sqlex) {
            // Every caught failure is logged except DatabaseObjectNotClosedException, and each one
            // leaves the cursor null.
            SecureLog.error(logTag, "SQLite threw SQLiteException on query", sqlex);
        } catch (IllegalArgumentException iae) {
            SecureLog.error(logTag, "SQLite IllegalArgumentException threw on query "+ tableName+ " "+ selection, iae);
        } catch (DatabaseObjectNotClosedException doe) {
            // DO NOTHING
        } catch (Exception exception) {
            SecureLog.error(logTag, "SQLite threw other exception on query", exception);
        }

        // notify listeners of changes for the uri
        Context cntxt = getContext();
        if (cntxt != null && cursor != null) {
            ContentResolver resolver = cntxt.getContentResolver();
            if (resolver != null) {
                cursor.setNotificationUri(resolver, notificationUri);
            }
        }

        return cursor;
    }

    @Override
    public int updateMAM(@NonNull Uri uri,@Nullable ContentValues values,@Nullable String selection,@Nullable String[] args) {
        int uriId = uriMatcher.match(uri);
        super.updateMAM(uri, values, selection, args);
        int updates= 0;

        // Unmatched URIs fall through the switch and report 0 updates instead of throwing.
        switch (uriId) {
            case RecipientMatchCodes.recipientContactsCode:
                updates = updateRecords(uri, RecipientUris.recipientContactsTable, values, selection, args);
                break;
            case RecipientMatchCodes.recipientContactItemCode:
                updates = updateRecords(uri, RecipientUris.recipientContactsTable, values, "_id=?", new String[]{LikeEscaper.stringify(uri.getLastPathSegment())});
                break;
        }

        return updates;
    }
}
