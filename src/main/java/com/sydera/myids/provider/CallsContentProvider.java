/*
 * Routes content URIs for call records to three tables of a SQLCipher database: calls, call_groups
 * and call_cdr. Each MAM entry point first calls its superclass, then maps the URI to a code with
 * URI_MATCHER. It then reads or writes through the shared database field, which openDatabase
 * refreshes from the helper before each use. Row-level reads join calls to call_groups and
 * MMLRecipientContacts, so columns from all three can be selected. Changes are announced only on
 * CALLS_URI, the URI query cursors watch, and are gated by the static notifyEnabled flag.
 * deleteOldLoggedCalls and getCallLogCount use the content resolver with CALL_GROUPS_URI to trim
 * the active identity's call groups.
 */
package com.sydera.myids.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.Uri;

import app.log.SecureLog;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.LikeEscaper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class CallsContentProvider extends CustomContentProvider {
    private final static String TAG = "CallsContentProvider";
    private final static String AUTHORITY = "com.sydera.multilineforintune.Calls.providers";

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, CallsUris.CALLS_PATH, CallsUriCodes.CALLS);
        URI_MATCHER.addURI(AUTHORITY, CallsUris.CALLS_PATH + "/#", CallsUriCodes.CALL_ID);
        URI_MATCHER.addURI(AUTHORITY, CallsUris.CALLS_PATH + "/lookup/*", CallsUriCodes.CALLS_LOOKUP);
        URI_MATCHER.addURI(AUTHORITY, CallsUris.CALLS_PATH + "/search/*", CallsUriCodes.CALLS_SEARCH);
        URI_MATCHER.addURI(AUTHORITY, CallsUris.CALL_GROUPS_PATH, CallsUriCodes.CALL_GROUPS);
        URI_MATCHER.addURI(AUTHORITY, CallsUris.CALL_GROUPS_PATH + "/#", CallsUriCodes.CALL_GROUP_ID);
        URI_MATCHER.addURI(AUTHORITY, CallsUris.CALL_GROUPS_PATH + "/lookup/*", CallsUriCodes.CALL_GROUPS_LOOKUP);
        URI_MATCHER.addURI(AUTHORITY, CallsUris.CALL_GROUPS_PATH + "/search/*", CallsUriCodes.CALL_GROUPS_SEARCH);
        URI_MATCHER.addURI(AUTHORITY, CallsUris.CALL_CDR_PATH, CallsUriCodes.CALL_CDR);
    }

    /**
     * Replaced by openDatabase on each operation, so it holds whichever read or write handle was
     * fetched last.
     */
    private SQLiteDatabase database;
    /**
     * Set once in onCreate from CallsDBHelper.getInstance; openDatabase uses it without a null
     * check, so onCreate must have run first.
     */
    private CallsDBHelper dbHelper;

    /**
     * Static, so it is shared by every instance. While false, notifyCallsChange sends nothing,
     * and open cursors are not refreshed until a later change is notified.
     */
    public static boolean notifyEnabled = true;

    /**
     * Codes returned by URI_MATCHER; each switch in this class picks its table and selection from
     * them.
     */
    public interface CallsUriCodes {
        int CALLS = 10;
        int CALL_ID = 20;
        int CALLS_LOOKUP = 30;
        int CALLS_SEARCH = 40;
        int CALL_GROUPS = 50;
        int CALL_GROUP_ID = 60;
        int CALL_GROUPS_LOOKUP = 70;
        int CALL_GROUPS_SEARCH = 80;
        int CALL_CDR = 90;
    }

    /**
     * Public URIs for callers; CALLS_URI is also the only URI on which notifyCallsChange sends a
     * notice.
     */
    public interface CallsUris {
        String CALLS_PATH = "Calls";
        String CALL_GROUPS_PATH = "Call_Groups";
        String CALL_CDR_PATH = "call_cdr";

        Uri CALLS_URI = Uri.parse("content://" + AUTHORITY + "/" + CALLS_PATH);
        Uri CALLS_LOOKUP_URI = Uri.parse("content://" + AUTHORITY + "/" + CALLS_PATH + "/lookup");
        Uri CALLS_SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/" + CALLS_PATH + "/search");

        Uri CALL_GROUPS_URI = Uri.parse("content://" + AUTHORITY + "/" + CALL_GROUPS_PATH);
        Uri CALL_GROUPS_LOOKUP_URI = Uri.parse("content://" + AUTHORITY + "/" + CALL_GROUPS_PATH + "/lookup");
        Uri CALL_GROUPS_SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/" + CALL_GROUPS_PATH + "/search");

        Uri CALL_CDR_URI = Uri.parse("content://" + AUTHORITY + "/" + CALL_CDR_PATH);
    }

    /**
     * Returns a new array with arg appended, e.g. {"1"} plus "2" gives {"1", "2"}; a null selArgs
     * gives a one-element array holding arg.
     */
    private String[] appendSelectionArg(String[] selArgs, String arg) {
        String[] newSelArgs;
        if (selArgs == null) {
            newSelArgs = new String[1];
            newSelArgs[0] = arg;
        } else {
            ArrayList<String> argList = new ArrayList<String>();
            argList.addAll(Arrays.asList(selArgs));
            argList.add(arg);
            newSelArgs = argList.toArray(new String[argList.size()]);
        }
        return newSelArgs;
    }

    /**
     * Joins two WHERE fragments with and, e.g. ("a=?", "b=?") gives "a=? and b=?"; a null sel
     * yields toAppend alone.
     */
    private String andSelection(String sel, String toAppend) {
        if (sel == null) {
            sel = "";
        } else {
            sel += " and ";
        }
        return sel + toAppend;
    }

    /**
     * Each column is followed by a comma and a space, so {"a", "b"} gives "a, b, " with the
     * separator after the last column too.
     */
    private String joinColumns(String[] columns) {
        StringBuilder strColumns = new StringBuilder();
        for (String column : columns) {
            strColumns.append(column);
            strColumns.append(", ");
        }
        return strColumns.toString();
    }

    /**
     * Returns the number of deleted rows and sends no notice itself; deleteMAM decides whether one
     * follows.
     */
    private int deleteRows(String table, String selection, String[] selectionArgs) {
        // Open up database for writing, and do the delete
        openDatabase(true);
        return  database.delete(table, selection, selectionArgs);
    }

    /**
     * Only a positive row id counts as success and notifies. A failed insert returns -1, and
     * insertMAM then returns null.
     */
    private long insertRow(Uri insertUri, String table, ContentValues cv) {
        // Open up database for writing, and do the insert
        openDatabase(true);
        long id = database.insert(table, null, cv);
        if (id > 0) {
            notifyCallsChange(insertUri);
        }
        return id;
    }

    /**
     * The uri argument only gates the call and is logged; the notice itself always goes to
     * CALLS_URI, whatever table changed, which matches the URI set on query cursors.
     */
    private void notifyCallsChange(Uri uri) {
        if (uri != null) {

            SecureLog.infoStrict(TAG, "notifyCallsChange(" + uri.toString() + ")");

            Context context = getContext();
            if (context != null) {
                if (notifyEnabled) {
                    ContentResolver contentResolver = context.getContentResolver();
                    if (contentResolver != null) {
                        Uri notifyUri = CallsUris.CALLS_URI;
                        SecureLog.info(TAG, "notifyCallsChange(" + notifyUri.toString() + ")");
                        contentResolver.notifyChange(notifyUri, null);
                    }
                }
            }
        }
    }

    /**
     * Fetches a handle from the helper each time; reads pass false and writes pass true.
     */
    private void openDatabase(boolean forWritting) {
        database = dbHelper.getDatabase(forWritting);
    }

    /**
     * Leaves cv as it is, so call group inserts store the caller's values unchanged.
     */
    private void prepareCallGroupValues(ContentValues cv) {
    }

    /**
     * Returns the projection it is given, so the search and lookup cases keep the caller's
     * columns.
     */
    private String[] identityProjection(String[] projection) {
        return projection;
    }

    /**
     * A locked database is caught and printed, leaving count at 0, so the caller gets 0 and no
     * notice is sent; a notice goes out only when at least one row changed.
     */
    private int updateRows(Uri uri, String table, ContentValues cv, String where, String[] whereArgs) {
        // Open up database for writing, and do the update
        int count = 0;
        openDatabase(true);
        try {
            count = database.update(table, cv, where, whereArgs);
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        }
        if (count >= 1) {
            notifyCallsChange(uri);
        }
        return count;
    }

    // Here we handle the various queries for the provider

    @Override
    public int deleteMAM(Uri uri, String selection, String[] selectionArgs) {
        // The superclass is called first and its result is ignored; the delete itself is done
        // here.
        super.deleteMAM(uri, selection, selectionArgs);

        int rows = 0;
        openDatabase(true);
        // The id cases replace any caller selection with the last path segment. The call_groups
        // cases return at once and skip the notice below, while calls and call_cdr deletes reach
        // it even when no row was deleted.
        switch (URI_MATCHER.match(uri)) {
            case CallsUriCodes.CALLS:
                rows = deleteRows("calls", selection, selectionArgs);
                break;

            case CallsUriCodes.CALL_ID:
                rows = deleteRows("calls",
                        "calls._id=?", new String[] {uri.getLastPathSegment()});
                break;

            case CallsUriCodes.CALL_GROUP_ID:
                return deleteRows("call_groups",
                        "_id=?", new String[] {uri.getLastPathSegment()});

            case CallsUriCodes.CALL_GROUPS:
                return deleteRows("call_groups", selection, selectionArgs);

            case CallsUriCodes.CALL_CDR:
                rows = deleteRows("call_cdr", selection, selectionArgs);
                break;

            // Lookup and search URIs match codes with no case here, so deleting through them
            // throws as well.
            default:
                // Should never happen...
                throw new IllegalArgumentException("Invalid Uri "+uri.toString()+" passed to delete()");
        }
        notifyCallsChange(uri);
        return rows;
    }

    /**
     * Once the active identity has 150 or more call_groups rows, deletes enough of the lowest-_id
     * rows to leave 140; with 155 rows, 15 are deleted. Both the count and the delete go through
     * the content resolver, not the database field.
     */
    public void deleteOldLoggedCalls(Context context) {
        int totalOldCallLogedCount = getCallLogCount(context);
        SecureLog.info(TAG, "deleteOldLoggedCallsFromList() - totalOldCallLogedCount: " + totalOldCallLogedCount);
        if (totalOldCallLogedCount > 149) {
            int extraCallLogedToDelete = totalOldCallLogedCount - 140;
            // The LIMIT value is bound as the second argument, and ORDER BY _id picks the rows
            // with the smallest ids.
            String where = "_id IN (SELECT _id FROM call_groups WHERE identity =? ORDER BY _id LIMIT ?)";
            SecureLog.infoStrict(TAG, "deleteOldLoggedCallsFromList() - Where condition is: " + where);
            long activeIdentityId = MyIDsApplication.getActiveIdentityId();
            ContentResolver contentResolver = context.getContentResolver();
            int deleteCount = com.microsoft.intune.mam.client.content.MAMContentResolverManagement.delete(contentResolver, CallsUris.CALL_GROUPS_URI,
                    where, new String[]{String.valueOf(activeIdentityId),
                            String.valueOf(extraCallLogedToDelete)});
            if (deleteCount > 0) {
                SecureLog.info(TAG, "deleteOldLoggedCallsFromList() - Record is deleted successfully");
            }
        }
    }

    /**
     * Counts the active identity's call_groups rows as the size of a one-column query cursor; a
     * null cursor or any exception gives 0, and the cursor is closed on every path.
     */
    public int getCallLogCount(Context context) {
        Cursor cursor = null;
        int callLogCount = 0;
        String identityId = Long.toString(MyIDsApplication.getActiveIdentityId());
        String where = "identity=?";
        String[] projection = { "call_groups._id" };
        String[] selectionArgs = new String[1];
        selectionArgs[0] = identityId;
        try {
            cursor = com.microsoft.intune.mam.client.content.MAMContentResolverManagement.query(context.getContentResolver(),
                    CallsUris.CALL_GROUPS_URI, projection, where, selectionArgs, null);
            if (cursor != null) {
                callLogCount = cursor.getCount();
            }
            return callLogCount;
        } catch (Exception e) {
            SecureLog.infoRedacted(TAG, "getCallLogCount() - Exception: " + e.getMessage());
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the generic dir or item cursor type rather than a per-table type; lookup, search and
     * unknown URIs give an empty string, not null.
     */
    @Override
    public String getType(Uri uri) {
        super.getType(uri);
        switch (URI_MATCHER.match(uri)) {
            case CallsUriCodes.CALLS:
            case CallsUriCodes.CALL_GROUPS:
                return ContentResolver.CURSOR_DIR_BASE_TYPE;

            case CallsUriCodes.CALL_ID:
            case CallsUriCodes.CALL_GROUP_ID:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE;

            case CallsUriCodes.CALL_CDR:
                return ContentResolver.CURSOR_DIR_BASE_TYPE;

            default:
                return "";
        }
    }

    @Override
    public Uri insertMAM(Uri uri, ContentValues cv) {
        long id;
        int match = URI_MATCHER.match(uri);

        super.insertMAM(uri, cv);

        // Only the three table URIs insert, and id, lookup and search paths throw. The result is
        // the table URI plus the new id, e.g. row 42 of calls gives .../Calls/42.
        switch (match) {
            case CallsUriCodes.CALLS:
                id = insertRow(uri, "calls", cv);
                // id is -1 after a failed insert, and null is returned then.
                return id < 0 ? null : Uri.parse(CallsUris.CALLS_URI + "/" + id);

            case CallsUriCodes.CALL_GROUPS:
                prepareCallGroupValues(cv);
                id = insertRow(uri, "call_groups", cv);
                return id < 0 ? null : Uri.parse(CallsUris.CALL_GROUPS_URI + "/" + id);

            case CallsUriCodes.CALL_CDR:
                id = insertRow(uri, "call_cdr", cv);
                return id < 0 ? null : Uri.parse(CallsUris.CALL_CDR_URI + "/" + id);

            default:
                // We should never get here
                throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to insert()");
        }
    }

    @Override
    public boolean onCreate() {
        // Only the helper is obtained here; the database handle is fetched later by openDatabase
        // on each call.
        dbHelper = CallsDBHelper.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor queryMAM(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
        super.queryMAM(uri, projection, selection, selectionArgs, sortOrder);
        // The caller's sort order is replaced by what ContentProviderUtil.checkOrderByWhiteList
        // returns before it reaches the query.
        sortOrder = ContentProviderUtil.checkOrderByWhiteList(sortOrder);
        // Default source, used as is for CALL_GROUPS; each group row carries its recipient
        // contact's columns, or nulls where the left join finds no contact.
        String table = "call_groups left join MMLRecipientContacts on call_groups.recipient_contact_id = MMLRecipientContacts._id";
        List<String> pathElements;
        int match = URI_MATCHER.match(uri);
        switch (match) {
            case CallsUriCodes.CALL_GROUPS:
                break;

            case CallsUriCodes.CALL_GROUP_ID:
                // Any caller selection and arguments are discarded in favour of the id from the
                // path.
                selectionArgs = new String[] {uri.getLastPathSegment()};
                selection = "call_groups._id=?";
                break;

            case CallsUriCodes.CALL_CDR:
                table = "call_cdr";
                break;

            case CallsUriCodes.CALL_ID:
                // A single call joined to its group and that group's contact; the id passes
                // through LikeEscaper.stringify before it is bound.
                table = "calls left join call_groups on calls.call_group = call_groups._id left join MMLRecipientContacts on call_groups.recipient_contact_id = MMLRecipientContacts._id";
                selection = "calls._id=?";
                selectionArgs = new String[] {LikeEscaper.stringify(uri.getLastPathSegment())};
                break;

            // Here we're called through the search URI by number (not necessarily a complete
            // number), and so we make sure a "contains" search is done for the caller's number
            case CallsUriCodes.CALLS_SEARCH:
                table = "calls left join call_groups on calls.call_group = call_groups._id left join MMLRecipientContacts on call_groups.recipient_contact_id = MMLRecipientContacts._id";
                projection = identityProjection(projection);
                selection = "e164_phone_number like ?";
                // If stripSeparators returns 555, the argument becomes %555%, which matches any
                // number containing it.
                selectionArgs = new String[] {
                        "%" + LikeEscaper.stripSeparators(uri.getLastPathSegment()) + "%"};
                break;

            // Here we're called through the lookup URI, and an exact match is done on the e164
            // number taken from the path
            case CallsUriCodes.CALLS_LOOKUP:
                pathElements = uri.getPathSegments();
                // A matched lookup URI has three segments, Calls, lookup and the number, so two or
                // fewer means no number, and null is returned rather than an exception.
                if (pathElements.size() <= 2) {
                    SecureLog.error(TAG, "Invalid Uri " + uri.toString() + " passed to query()");
                    return null;
                }
                selectionArgs = new String[] {pathElements.get(pathElements.size() - 1)};
                table = "calls left join call_groups on calls.call_group = call_groups._id left join MMLRecipientContacts on call_groups.recipient_contact_id = MMLRecipientContacts._id";
                projection = identityProjection(projection);
                selection = "e164_phone_number=?";
                break;

            // All calls with their groups and contacts, filtered only by the caller's selection.
            case CallsUriCodes.CALLS:
                table = "calls left join call_groups on calls.call_group = call_groups._id left join MMLRecipientContacts on call_groups.recipient_contact_id = MMLRecipientContacts._id";
                break;

            default:
                // We should never get here
                SecureLog.error(TAG, "query() - Invalid Uri "+uri.toString());
                return null;
        }

        openDatabase(false);
        Cursor cursor = null;
        // Every exception is logged and swallowed, so a failed query returns null instead of
        // throwing.
        try {
            cursor = database.query(table, projection, selection, selectionArgs, null, null, sortOrder, null);
        } catch (SQLiteException exception) {
            SecureLog.error(TAG, "query() - SQLite threw on query", exception);
        } catch (IllegalArgumentException e) {
            SecureLog.error(TAG, "query() - Exception: " + table + " " + selection, e);
        } catch (DatabaseObjectNotClosedException e) {
            SecureLog.error(TAG, "query() - Exception: " + table + " " + selection, e);
        } catch (Exception e) {
            SecureLog.error(TAG, "query() - Exception: " + table + " " + selection, e);
        }

        // Do this to set the URI so that we can watch for notifications on it
        Context context = getContext();
        // Cursors watch CALLS_URI, the URI on which changes are announced.
        if (context != null && cursor != null) {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver != null) {
                cursor.setNotificationUri(contentResolver, CallsUris.CALLS_URI);
            }
        }
        return cursor;
    }

    @Override
    public int updateMAM(Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        int count;
        int match = URI_MATCHER.match(uri);

        super.updateMAM(uri, cv, selection, selectionArgs);

        // Id URIs replace the caller's selection with the path id. The CALLS and CALL_CDR cases go
        // on to the notice below, sent even when count is 0, after any notice from updateRows; the
        // other cases return with only the notice updateRows sends.
        switch (match) {
            case CallsUriCodes.CALLS:
                count = updateRows(uri, "calls", cv, selection, selectionArgs);
                break;

            case CallsUriCodes.CALL_ID:
                return updateRows(uri, "calls", cv,
                        "calls._id=?",
                        new String[] {uri.getLastPathSegment()});

            case CallsUriCodes.CALL_GROUPS:
                return updateRows(uri, "call_groups", cv, selection, selectionArgs);

            case CallsUriCodes.CALL_GROUP_ID:
                return updateRows(uri, "call_groups", cv,
                        "_id=?", new String[] {uri.getLastPathSegment()});

            case CallsUriCodes.CALL_CDR:
                count = updateRows(uri, "call_cdr", cv, selection, selectionArgs);
                break;

            default:
                // We should never get here
                throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to update()");
        }
        notifyCallsChange(uri);
        return count;
    }

}
