/*
 * Exposes two SQLCipher-backed tables, Identities and Identity_Config, through content URIs under
 * one authority. A static UriMatcher turns each request URI into an IdentitiesMatchCodes value,
 * and the insertMAM, queryMAM, updateMAM and deleteMAM overrides switch on that value to choose
 * the table, the selection and its arguments. Each override calls its super method before reading
 * or writing rows, and gets the database through ensureDatabase, which fills the shared dbHelper
 * and database fields on demand. Inserts into Identities are refused when the phone number already
 * exists, and query cursors are registered for change notification on the request URI.
 */
package com.sydera.myids.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sydera.myids.util.LikeEscaper;

import app.contact.Identity;

import app.log.SecureLog;

import java.util.List;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

// Content provider for the Identities and Identity_Config tables
public class IdentitiesContentProvider extends CustomContentProvider
{
    private static final String authority = "com.sydera.multilineforintune.Identities.providers";

    private static final String logTag = "IdsContentProvider";

    /**
     * Built with -1 as the no-match code, so an unknown URI falls to the default branch of each
     * switch. The numbers passed to addURI must stay equal to the IdentitiesMatchCodes constants
     * that the switches compare against.
     */
    private static final UriMatcher uriMatcher;

    /**
     * Set in onCreate, or fetched again lazily by ensureDatabase if it is still null.
     */
    private IdentitiesDbHelper dbHelper;

    /**
     * Shared by all methods and reassigned on every ensureDatabase call, so it holds whichever
     * mode, readable or writable, was asked for last.
     */
    private SQLiteDatabase database;

    static {
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI(authority, "Identities", 10);
        uriMatcher.addURI(authority, "Identities/#", 20);
        uriMatcher.addURI(authority, "Identities/lookup/*", 30);
        uriMatcher.addURI(authority, "Identities/search/*", 40);
        uriMatcher.addURI(authority, "Identity_Config", 50);
        uriMatcher.addURI(authority, "Identity_Config/#", 60);
    }

    /**
     * Opens a writable database and returns the count reported by delete. Unlike updateRows,
     * exceptions are not caught here and reach the caller of deleteMAM.
     */
    private int deleteRows(String tableName, String whereClause, String[] args) {
        int rowsDeleted;
        ensureDatabase(true);
        rowsDeleted = database.delete(tableName, whereClause, args);
        return rowsDeleted;
    }

    /**
     * Opens a writable database and returns the row ID reported by insert, which insertMAM appends
     * to the returned URI.
     */
    private long insertRow(String tableName, ContentValues values) {
        long rowId;
        ensureDatabase(true);
        rowId = database.insert(tableName, null, values);
        return rowId;
    }

    /**
     * When getInstance still yields null, the database field is left with whatever value it held
     * before.
     */
    private void ensureDatabase(boolean writable) {
        if (dbHelper == null) {
            // Obtain the helper lazily if it is still missing
            dbHelper = IdentitiesDbHelper.getInstance(getContext());
        }
        if (dbHelper != null) {
            database = dbHelper.getDatabase(writable);
        }
    }

    private String[] passProjection(String[] projection) {
        // The projection is passed through unchanged
        return projection;
    }

    /**
     * Returns true when the values have no "number" key or an empty number, so such rows are
     * always inserted. Otherwise it asks Identity for the count of rows with that number; for
     * example, a count of 1 for "5551234" returns false and blocks the insert.
     */
    private boolean isNumberUnique(ContentValues values)
    {
        if (values.containsKey("number"))
        {
            String number = values.getAsString("number");
            if (!TextUtils.isEmpty(number)) {
                values.put("number", number);
                int count = new Identity().countWithPhoneNumber(number);
                if (count > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Any exception is printed and swallowed, and a null database is skipped, so failures show up
     * to callers only as 0 rows updated.
     */
    private int updateRows(String tableName, ContentValues values, String whereClause, String[] args) {
        int rowsUpdated;
        ensureDatabase(true);
        rowsUpdated = 0;
        try {
            if (database != null) {
                rowsUpdated = database.update(tableName, values, whereClause, args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

    /**
     * Single-row URIs build "_id=?" from the last path segment and ignore the caller's selection,
     * so .../Identities/7 deletes only the row with _id 7. Collection URIs pass the caller's
     * selection through. Lookup and search URIs are rejected with IllegalArgumentException.
     */
    @Override
    public int deleteMAM(Uri uri, String whereStr, String[] selectionArgs) {
        String valueStr;
        int rowsDeleted;
        ensureDatabase(true);
        super.deleteMAM(uri, whereStr, selectionArgs);
        valueStr = "_id=?";
        switch (uriMatcher.match(uri)) {
            case IdentitiesMatchCodes.identityCode:
                rowsDeleted = deleteRows(IdentitiesContract.tableName, valueStr, new String[] {uri.getLastPathSegment()});
                break;
            case IdentitiesMatchCodes.configCode:
                rowsDeleted = deleteRows(IdentitiesContract.configTableName, whereStr, selectionArgs);
                break;
            case IdentitiesMatchCodes.configItemCode:
                rowsDeleted = deleteRows(IdentitiesContract.configTableName, valueStr, new String[] {uri.getLastPathSegment()});
                break;
            case IdentitiesMatchCodes.identitiesCode:
                rowsDeleted = deleteRows(IdentitiesContract.tableName, whereStr, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to delete()");
        }

        return rowsDeleted;
    }

    /**
     * Returns the generic dir type for collection URIs and item type for single-row URIs; lookup,
     * search and unknown URIs get an empty string.
     */
    @Override
    public String getType(Uri uri) {
        super.getType(uri);
        switch (uriMatcher.match(uri)) {
            case IdentitiesMatchCodes.identityCode:
                return "vnd.android.cursor.item";
            case IdentitiesMatchCodes.identitiesCode:
                return "vnd.android.cursor.dir";
            case IdentitiesMatchCodes.configCode:
                return "vnd.android.cursor.dir";
            case IdentitiesMatchCodes.configItemCode:
                return "vnd.android.cursor.item";
            default:
                return "";
        }
    }

    /**
     * Only the two collection URIs accept inserts; single-row, lookup and search URIs throw
     * IllegalArgumentException.
     */
    @Override
    public Uri insertMAM(Uri uri, ContentValues values) {
        long newRowId;
        String newRowKey;
        int matchCode = uriMatcher.match(uri);
        super.insertMAM(uri, values);

        switch (matchCode) {
            case IdentitiesMatchCodes.configCode:
                newRowId = insertRow(IdentitiesContract.configTableName, values);
                newRowKey = IdentitiesContract.identityConfigUri + "/" + newRowId;
                break;
            case IdentitiesMatchCodes.identitiesCode:
                // A duplicate number writes nothing and returns .../Identities/0, so callers must
                // treat row 0 as a refused insert.
                if (isNumberUnique(values) == false) {
                    newRowKey = IdentitiesContract.identitiesUri.toString() + "/0";
                    break;
                }
                newRowId = insertRow(IdentitiesContract.tableName, values);
                newRowKey = IdentitiesContract.identitiesUri.toString() + "/" + newRowId;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to insert()");
        }

        return Uri.parse(newRowKey);
    }

    /**
     * Only the helper is fetched here; the database itself is opened per call in ensureDatabase.
     */
    @Override
    public boolean onCreate() {
        // Enable sqlcipher database access through a helper class
        dbHelper = IdentitiesDbHelper.getInstance(getContext());

        return false;
    }

    /**
     * Each switch branch sets the table, the selection (forTable) and its arguments, and one query
     * at the end runs them. The sort order used is the result of the whitelist check, not the raw
     * orderBy.
     */
    @Override
    public Cursor queryMAM(Uri uri, String[] projection, String whereStr, String[] selectionArgs,
                        String orderBy)
    {
        String[] whereArgs;
        String tableName;
        String forTable;
        Cursor cursor;
        String checkedOrderBy = ContentProviderUtil.checkOrderByWhiteList(orderBy);
        super.queryMAM(uri, projection, whereStr, selectionArgs, orderBy);
        switch (uriMatcher.match(uri))
        {
            case IdentitiesMatchCodes.configCode:
                tableName = IdentitiesContract.configTableName;
                whereArgs = selectionArgs;
                forTable = whereStr;
                break;
            case IdentitiesMatchCodes.configItemCode:
                // The row ID from the last segment is passed through LikeEscaper.stringify before
                // being bound to "_id=?".
                whereArgs = new String[] {LikeEscaper.stringify(uri.getLastPathSegment())};
                tableName = IdentitiesContract.configTableName;
                forTable = "_id=?";
                break;
            case IdentitiesMatchCodes.identitiesCode:
                whereArgs = selectionArgs;
                tableName = IdentitiesContract.tableName;
                forTable = whereStr;
                break;
            case IdentitiesMatchCodes.identityCode:
                whereArgs = new String[] {LikeEscaper.stringify(uri.getLastPathSegment())};
                tableName = IdentitiesContract.tableName;
                forTable = "_id=?";
                break;
            // For .../Identities/lookup/5551234 the segments are Identities, lookup and 5551234,
            // and the last one is matched exactly against the number column.
            case IdentitiesMatchCodes.lookupCode:
                List<String> pathSegments = uri.getPathSegments();
                if (pathSegments.size() > 2)
                {
                    whereArgs = new String[] {pathSegments.get(pathSegments.size() - 1)};
                    projection = passProjection(projection);
                    tableName = IdentitiesContract.tableName;
                    forTable = "number=?";
                }
                else
                {
                    StringBuilder builderObject = new StringBuilder();
                    builderObject.append("query() - Invalid Uri ");
                    builderObject.append(uri.toString());
                    SecureLog.error(logTag, builderObject.toString());
                    return null;
                }
                break;
            case IdentitiesMatchCodes.searchCode:
                // A segment of abc becomes two "%abc%" arguments, matching rows whose name or
                // number contains the text.
                String argStr = LikeEscaper.stripSeparators(uri.getLastPathSegment());
                whereArgs = new String[] {"%" + argStr + "%", "%" + argStr + "%"};
                projection = passProjection(projection);
                tableName = IdentitiesContract.tableName;
                forTable = "name like ? or number like ?";
                break;
            default:
                StringBuilder builderObject = new StringBuilder();
                builderObject.append("query() - Invalid Uri ");
                builderObject.append(uri.toString());
                SecureLog.error(logTag, builderObject.toString());
                return null;
        }
        // Every caught exception leaves the cursor null, so callers get null both for failed
        // queries and for invalid URIs.
        cursor = null;
        ensureDatabase(false);
        try {
            cursor = database.query(tableName, projection, forTable, whereArgs, null, null, checkedOrderBy, null);
        } catch (SQLiteException e) {
            SecureLog.error(logTag, "query() - Exception: ", e);
        } catch (DatabaseObjectNotClosedException e) {
            // Not logged; the cursor stays null
        } catch (Exception e) {
            SecureLog.error(logTag, "query() - Exception: " + tableName + " " + forTable, e);
        }
        // Registering the request URI lets observers of it be told when the data behind the cursor
        // changes.
        Context context = getContext();
        if (context != null && cursor != null) {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                cursor.setNotificationUri(resolver, uri);
            }
        }

        return cursor;
    }

    /**
     * No uniqueness check runs on updates, so an update can give a row a number already used by
     * another row. Single-row URIs bind the last path segment to "_id=?" as in deleteMAM.
     */
    @Override
    public int updateMAM(Uri uri, ContentValues values, String whereStr, String[] selectionArgs) {
        int rowsUpdated;
        int matchCode2 = uriMatcher.match(uri);
        super.updateMAM(uri, values, whereStr, selectionArgs);
        switch (matchCode2) {
            case IdentitiesMatchCodes.configCode:
                rowsUpdated = updateRows(IdentitiesContract.configTableName, values, whereStr, selectionArgs);
                break;
            case IdentitiesMatchCodes.configItemCode:
                rowsUpdated = updateRows(IdentitiesContract.configTableName, values, "_id=?", new String[] {LikeEscaper.stringify(uri.getLastPathSegment())});
                break;
            case IdentitiesMatchCodes.identitiesCode:
                rowsUpdated = updateRows(IdentitiesContract.tableName, values, whereStr, selectionArgs);
                break;
            case IdentitiesMatchCodes.identityCode:
                rowsUpdated = updateRows(IdentitiesContract.tableName, values, "_id=?", new String[] {uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to update()");
        }

        return rowsUpdated;
    }

    /**
     * Table names and base URIs for building requests; insertMAM appends new row IDs to
     * identitiesUri and identityConfigUri.
     */
    public interface IdentitiesContract
    {
        String tableName = "Identities";

        String configTableName = "Identity_Config";

        Uri identitiesUri = Uri.parse("content://" + authority + "/Identities");

        Uri lookupUri = Uri.parse("content://" + authority + "/Identities/lookup");

        Uri searchUri = Uri.parse("content://" + authority + "/Identities/search");

        Uri identityConfigUri = Uri.parse("content://" + authority + "/Identity_Config");

        Uri identityConfigAltUri = Uri.parse("content://" + authority + "/Identity_Config");
    }

    /**
     * Values returned by uriMatcher for each URI pattern registered in the static block.
     */
    public interface IdentitiesMatchCodes
    {
        int identitiesCode = 10;

        int identityCode = 20;

        int lookupCode = 30;

        int searchCode = 40;

        int configCode = 50;

        int configItemCode = 60;
    }
}
