/*
 * Exposes the SQLCipher-backed Relationships table through content URIs under its own authority. A
 * static UriMatcher turns each request URI into a RelationshipsMatchCodes value, and the
 * insertMAM, queryMAM, updateMAM and deleteMAM overrides switch on it to pick the selection and
 * its arguments. Before an insert, normalizePhoneNumbers rewrites the number columns in the
 * caller's ContentValues so stored numbers share one format; updates store values as given.
 * ensureDatabase fills the shared dbHelper and database fields on demand before rows are read or
 * written, and query cursors are registered for change notification on the request URI.
 */
package com.sydera.myids.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.LikeEscaper;

import app.contact.RelationshipRecord;

import app.log.SecureLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

// Content provider for the Relationships table
public class RelationshipsContentProvider extends CustomContentProvider
{
    private static final String authority = "com.sydera.multilineforintune.Relationships.providers";

    private static final String logTag = "RelsContentProvider";

    /**
     * Built with -1 as the no-match code, so an unknown URI reaches the default branch of each
     * switch. The numbers passed to addURI must match the RelationshipsMatchCodes constants.
     */
    private static final UriMatcher uriMatcher;

    private RelationshipsDBHelper dbHelper;

    /**
     * Shared by all methods and reassigned by each ensureDatabase call to a readable or writable
     * database.
     */
    private SQLiteDatabase database;

    static {
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI(authority, "Relationships", 10);
        uriMatcher.addURI(authority, "Relationships/#", 20);
        uriMatcher.addURI(authority, "Relationships/lookup/*", 30);
        uriMatcher.addURI(authority, "Relationships/search/*", 40);
    }

    /**
     * A null array yields a one-element array; otherwise a new array is built, so {"a"} with "b"
     * gives {"a", "b"} and the input array is left as it was.
     */
    private String[] appendArgument(String[] args, String arg) {
        String[] mergedArgs;
        if (args == null) {
            mergedArgs = new String[] {arg};
        }
        else {
            ArrayList<String> stringsList = new ArrayList<String>();
            stringsList.addAll(Arrays.asList(args));
            stringsList.add(arg);
            mergedArgs = stringsList.toArray(new String[stringsList.size()]);
        }
        return mergedArgs;
    }

    /**
     * Only null counts as no selection: null with "x=?" gives "x=?", while "y=?" with "x=?" gives
     * "y=? and x=?".
     */
    private String appendSelection(String selection, String condition) {
        // Recompose selection clause with an additional condition (AND)

        StringBuilder selectionBuilder = new StringBuilder();

        if (selection == null) {
            selectionBuilder.append("");
        }
        else {
            selectionBuilder.append(selection + " and ");
        }
        selectionBuilder.append(condition);
        return selectionBuilder.toString();
    }

    /**
     * Every element is followed by a separator, so {"a", "b"} gives "a, b, " with a trailing comma
     * and space.
     */
    private String joinStrings(String[] stringsArray) {
        // Join a String array into a comma separated String
        StringBuilder builderObj = new StringBuilder();
        for (String string : stringsArray) {
            builderObj.append(string);
            builderObj.append(", ");
        }
        return builderObj.toString();
    }

    /**
     * Opens a writable database and returns the count from delete; exceptions are not caught and
     * reach the caller.
     */
    private int deleteRows(String tableName, String whereClause, String[] args) {
        int rowsDeleted;
        ensureDatabase(true);
        rowsDeleted = database.delete(tableName, whereClause, args);
        return rowsDeleted;
    }

    /**
     * Opens a writable database and returns the row ID from insert, which insertMAM appends to the
     * returned URI.
     */
    private long insertRow(String tableName, ContentValues values) {
        long rowId;
        ensureDatabase(true);
        rowId = database.insert(tableName, null, values);
        return rowId;
    }

    /**
     * When getInstance still yields null, the database field keeps whatever value it held before.
     */
    private void ensureDatabase(boolean writable) {
        if (dbHelper == null) {
            // Obtain the helper lazily if it is still missing
            dbHelper = RelationshipsDBHelper.getInstance(getContext());
        }
        if (dbHelper != null) {
            database = dbHelper.openDatabase(writable);
        }
    }

    private String[] passProjection(String[] projection) {
        // The projection is passed through unchanged
        return projection;
    }

    /**
     * Every number column is rewritten only when the values contain a device_num key; without it,
     * guest_num, identity_number and relation_num are stored as given. The caller's ContentValues
     * object is changed in place.
     */
    private void normalizePhoneNumbers(ContentValues values)
    {
        String number;
        String kNumber = "device_num";
        if (values.containsKey(kNumber)) {
            number = values.getAsString(kNumber);
            if (!TextUtils.isEmpty(number)) {
                // Remove all non-numerical characters in the number and replace by normalized version
                String numberformat = E164NumberUtils.normalizeNumber(number);
                // Whatever normalizeNumber returns is reduced to digits, so a result of
                // "+15551234567" is stored as "15551234567".
                numberformat = numberformat.replaceAll("[^0-9]", "");
                values.put(kNumber, numberformat);
            }
            kNumber = "guest_num";
            number = values.getAsString(kNumber);
            if (!TextUtils.isEmpty(number)) {
                // Values recognised by RelationshipRecord.isKnownType are kept verbatim; other
                // numbers are normalized but, unlike device_num, not reduced to digits.
                if (!RelationshipRecord.isKnownType(number))
                {
                    // Normalize the number unless it's a known type
                    String numberformat = E164NumberUtils.normalizeNumber(number);
                    values.put(kNumber, numberformat);
                }
                else
                {
                    values.put(kNumber, number);
                }
            }
            kNumber = "identity_number";
            number = values.getAsString(kNumber);
            if (!TextUtils.isEmpty(number)) {
                // Remove all non-numerical characters in the number and replace by normalized version
                String numberformat = E164NumberUtils.normalizeNumber(number);
                numberformat = numberformat.replaceAll("[^0-9]", "");
                values.put(kNumber, numberformat);
            }
            kNumber = "relation_num";
            number = values.getAsString(kNumber);
            if (!TextUtils.isEmpty(number)) {
                // Prefix the number with + if it has none
                if (!number.contains("+")) {
                    number = "+" + number;
                }
                values.put(kNumber, number);
            }
        }
    }

    /**
     * Opens a writable database and returns the count from update. No number normalization is
     * applied here, and exceptions reach the caller.
     */
    private int updateRows(String tableName, ContentValues values, String whereClause, String[] args) {
        int rowsUpdated;
        ensureDatabase(true);
        rowsUpdated = database.update(tableName, values, whereClause, args);
        return rowsUpdated;
    }

    /**
     * Single-row URIs bind the last path segment to "_id=?" and ignore the caller's selection;
     * collection URIs pass it through. Lookup and search URIs throw IllegalArgumentException.
     */
    @Override
    public int deleteMAM(Uri uri, String whereStr, String[] selectionArgs) {
        super.deleteMAM(uri, whereStr, selectionArgs);
        ensureDatabase(true);
        int rowsDeleted;
        int matchCode = uriMatcher.match(uri);
        switch (matchCode) {
            case RelationshipsMatchCodes.relationshipsCode:
                rowsDeleted = deleteRows(RelationshipsContract.tableName, whereStr, selectionArgs);
                break;
            case RelationshipsMatchCodes.relationshipCode:
                rowsDeleted = deleteRows(RelationshipsContract.tableName,
                        "_id=?", new String[] {uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri " + uri.toString()
                        + " passed to delete()");
        }
        return rowsDeleted;
    }

    /**
     * Returns the generic item type for a single row and dir type for the collection; lookup,
     * search and unknown URIs get an empty string.
     */
    @Override
    public String getType(Uri uri) {
        super.getType(uri);
        String typeStr;
        int matchCode = uriMatcher.match(uri);
        switch (matchCode) {
            case RelationshipsMatchCodes.relationshipCode:
                typeStr = "vnd.android.cursor.item";
                break;
            case RelationshipsMatchCodes.relationshipsCode:
                typeStr = "vnd.android.cursor.dir";
                break;
            default:
                typeStr = "";
        }
        return typeStr;
    }

    /**
     * Only the collection URI accepts inserts. Numbers are normalized before the row is written,
     * and the new row ID is appended to relationshipsUri, giving for example .../Relationships/12.
     */
    @Override
    public Uri insertMAM(Uri uri, ContentValues values) {
        long newRowId;
        String newRowKey;
        int matchCode = uriMatcher.match(uri);
        super.insertMAM(uri, values);

        switch (matchCode) {
            case RelationshipsMatchCodes.relationshipsCode:
                normalizePhoneNumbers(values);
                newRowId = insertRow(RelationshipsContract.tableName, values);
                newRowKey = new StringBuilder().append(RelationshipsContract.relationshipsUri.toString())
                        .append("/")
                        .append(newRowId)
                        .toString();
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to insert()");
        }
        return Uri.parse(newRowKey);
    }

    @Override
    public boolean onCreate() {
        // Enable sqlcipher database access through a helper class
        dbHelper = RelationshipsDBHelper.getInstance(getContext());
        return false;
    }

    /**
     * The sort order used is the whitelist-checked value, not the raw sortOrder. For the
     * collection URI the caller's whereStr is kept, since only the other branches reassign it.
     */
    @Override
    public Cursor queryMAM(Uri uri, String[] projection, String whereStr, String[] selectionArgs,
                        String sortOrder) {
        String[] whereArgs;
        String tableName;
        Cursor cursor;
        String checkedSortOrder = ContentProviderUtil.checkOrderByWhiteList(sortOrder);
        super.queryMAM(uri, projection, whereStr, selectionArgs, sortOrder);
        int matchCode = uriMatcher.match(uri);
        switch (matchCode) {
            case RelationshipsMatchCodes.relationshipsCode:
                tableName = RelationshipsContract.tableName;
                whereArgs = selectionArgs;
                break;
            case RelationshipsMatchCodes.relationshipCode:
                // The row ID from the last segment is passed through LikeEscaper.stringify before
                // being bound to "_id=?".
                whereArgs = new String[] {
                        LikeEscaper.stringify(uri.getLastPathSegment())};
                tableName = RelationshipsContract.tableName;
                whereStr = "_id=?";
                break;
            case RelationshipsMatchCodes.lookupCode:
                List<String> pathSegments = uri.getPathSegments();
                // For .../Relationships/lookup/+15551234567 the last segment is matched exactly
                // against relation_num, so it must match the stored form, which insert gives a +
                // prefix when device_num was also supplied.
                if (pathSegments.size() > 2) {
                    whereArgs = new String[] {pathSegments.get(pathSegments.size() - 1)};
                    projection = passProjection(projection);
                    tableName = RelationshipsContract.tableName;
                    whereStr = "relation_num=?";
                } else {
                    StringBuilder builderObject = new StringBuilder();
                    builderObject.append("query() - Invalid Uri ");
                    builderObject.append(uri.toString());
                    // Invalid URIs are logged at info level and yield a null cursor instead of an
                    // exception.
                    SecureLog.infoStrict(logTag, builderObject.toString());
                    return null;
                }
                break;
            case RelationshipsMatchCodes.searchCode:
                // A segment of 555 becomes three "%555%" arguments, matching rows where any of the
                // three number columns contains the text.
                String argStr = LikeEscaper.stripSeparators(uri.getLastPathSegment());
                whereArgs = new String[] {
                        "%" + argStr + "%",
                        "%" + argStr + "%",
                        "%" + argStr + "%"};
                projection = passProjection(projection);
                tableName = RelationshipsContract.tableName;
                whereStr = "guest_num like ? or relation_num like ? or identity_number like ?";
                break;
            default:
                StringBuilder builderObject = new StringBuilder();
                builderObject.append("query() - Invalid Uri ");
                builderObject.append(uri.toString());
                SecureLog.infoStrict(logTag, builderObject.toString());
                return null;
        }
        // Only SQLiteException and IllegalArgumentException are caught, leaving the cursor null;
        // any other exception propagates to the caller.
        cursor = null;
        ensureDatabase(false);
        try {
            cursor = database.query(tableName, projection, whereStr, whereArgs, null, null, checkedSortOrder, null);
        } catch (SQLiteException e) {
            SecureLog.error(logTag, "query() - Exception: ", e);
        } catch (IllegalArgumentException e) {
            SecureLog.error(logTag, "query() - Exception: " + tableName + " " + whereStr, e);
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
     * Values are written as given, without normalizePhoneNumbers, so updated numbers can differ in
     * format from inserted ones.
     */
    @Override
    public int updateMAM(Uri uri, ContentValues values, String whereStr, String[] selectionArgs) {
        int rowsUpdated;
        super.updateMAM(uri, values, whereStr, selectionArgs);
        int matchCode2 = uriMatcher.match(uri);
        switch (matchCode2) {
            case RelationshipsMatchCodes.relationshipCode:
                rowsUpdated = updateRows(RelationshipsContract.tableName, values, "_id=?",
                        new String[] {uri.getLastPathSegment()});
                break;
            case RelationshipsMatchCodes.relationshipsCode:
                rowsUpdated = updateRows(RelationshipsContract.tableName, values, whereStr, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri " + uri.toString()
                        + " passed to update()");
        }
        return rowsUpdated;
    }

    /**
     * Table name and base URIs for building requests; insertMAM appends new row IDs to
     * relationshipsUri.
     */
    public interface RelationshipsContract
    {
        String tableName = "Relationships";

        Uri relationshipsUri = Uri.parse("content://" + authority
                + "/Relationships");

        Uri lookupUri = Uri.parse("content://" + authority
                + "/Relationships/lookup");

        Uri searchUri = Uri.parse("content://" + authority
                + "/Relationships/search");
    }

    /**
     * Values returned by uriMatcher for each URI pattern registered in the static block.
     */
    public interface RelationshipsMatchCodes
    {
        int relationshipsCode = 10;

        int relationshipCode = 20;

        int lookupCode = 30;

        int searchCode = 40;
    }
}
