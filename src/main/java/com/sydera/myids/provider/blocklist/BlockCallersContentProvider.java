/*
 * Exposes the block_callers table of the encrypted SQLCipher database as a content provider,
 * routing each URI through a static UriMatcher to either the whole table or one row by _id. Each
 * operation matches the URI, calls the superclass variant, then builds a selection and hands it to
 * a private helper that opens the database through the shared BlockCallersDbHelper singleton.
 * Writes that change at least one row notify observers of CONTENT_URI unless the static
 * notifyOnChange flag is false. Lookup and search URIs are registered, but no operation handles
 * them: delete, insert, query and update throw, and getType returns an empty string.
 */
package com.sydera.myids.provider.blocklist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.Uri;

import com.sydera.myids.provider.CustomContentProvider;
import app.log.SecureLog;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class BlockCallersContentProvider extends CustomContentProvider {

    private static final String TAG = "BlockCallersContentProvider";
    /**
     * Static switch read by notifyChange on each write; when false, inserts, updates and deletes
     * still run but no observer is notified.
     */
    public static boolean notifyOnChange = true;
    private static final String AUTHORITY = "com.sydera.multilineforintune.BlockCallers.providers";

    /**
     * Shared by all instances and filled once in the static block; an unmatched URI yields
     * NO_MATCH, which no case handles.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY,BlockCallersContract.PATH, BlockCallersUriCodes.CODE_BLOCK_CALLERS);
        // The '#' wildcard matches only numeric segments, so BlockCallers/5 maps to
        // CODE_BLOCK_CALLER_ID while BlockCallers/abc matches nothing.
        uriMatcher.addURI(AUTHORITY,BlockCallersContract.PATH + "/#", BlockCallersUriCodes.CODE_BLOCK_CALLER_ID);
        uriMatcher.addURI(AUTHORITY,BlockCallersContract.PATH +"/lookup/*", BlockCallersUriCodes.CODE_LOOKUP);
        uriMatcher.addURI(AUTHORITY,BlockCallersContract.PATH + "/search/*", BlockCallersUriCodes.CODE_SEARCH);
    }

    private BlockCallersDbHelper dbHelper;
    /**
     * Replaced on every openDatabase call; each write helper reopens it as writable before use.
     */
    private SQLiteDatabase database;

    @Override
    public int deleteMAM(Uri uri, String selection, String[] selectionArgs) {
        // Opens read-only, but deleteRows calls openDatabase(false) again before deleting,
        // replacing this handle.
        openDatabase(true);

        String where;
        String[] wildcards;
        int mimetype = uriMatcher.match(uri);

        // The superclass call runs before the switch, so it also runs for URIs that then throw.
        super.deleteMAM(uri, selection, selectionArgs);
        switch (mimetype) {
            case BlockCallersUriCodes.CODE_BLOCK_CALLERS:
                return deleteRows(BlockCallersDbHelper.BlockCallersTable.TABLE_NAME, selection, selectionArgs);

            case BlockCallersUriCodes.CODE_BLOCK_CALLER_ID:
                where = BlockCallersDbHelper.BlockCallersColumns.ID +"=?";
                // The id is the last path segment, e.g. BlockCallers/12 deletes with _id=? and
                // {"12"}; any selection from the caller is ignored.
                wildcards = new String[] { uri.getLastPathSegment() };
                return deleteRows( BlockCallersDbHelper.BlockCallersTable.TABLE_NAME, where, wildcards);

            default:
                throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to delete()");
        }

    }

    @Override
    public String getType(Uri uri) {
        super.getType(uri);
        // Only the collection and single-row codes get a MIME type; every other match falls
        // through to the empty string below.
        switch(uriMatcher.match(uri)){
            case BlockCallersContentProvider.BlockCallersUriCodes.CODE_BLOCK_CALLERS:
                return "vnd.android.cursor.dir";
            case BlockCallersContentProvider.BlockCallersUriCodes.CODE_BLOCK_CALLER_ID:

                return "vnd.android.cursor.item";


        }
        return "";
    }

    @Override
    public Uri insertMAM(Uri uri, ContentValues values) {
        int mimetype = uriMatcher.match(uri);

        super.insertMAM(uri, values);
        switch (mimetype) {
            case BlockCallersUriCodes.CODE_BLOCK_CALLERS:
                long id = insertRow(uri, BlockCallersDbHelper.BlockCallersTable.TABLE_NAME, values);
                // Only a positive row id builds a result, e.g. id 7 gives CONTENT_URI/7; a failed
                // insert returns null.
                return id > 0 ? Uri.parse(BlockCallersContract.CONTENT_URI + "/" + id) : null;

            default:
                throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to insert()");
        }
    }

    @Override
    public boolean onCreate() {
        // Only fetches the helper; the database is opened, with the SQLCipher key, on the first
        // query or write.
        dbHelper = BlockCallersDbHelper.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor queryMAM(Uri uri, String[] projection,
                         String selection, String[] selectionArgs,
                         String sortOrder) {

        // Goes to the helper directly instead of openDatabase, so the cached database field is
        // left untouched.
        SQLiteDatabase db = dbHelper.getDatabase(true);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(BlockCallersDbHelper.BlockCallersTable.TABLE_NAME);

        int queryType = uriMatcher.match(uri);
        super.queryMAM(uri, projection, selection, selectionArgs, sortOrder);
        // If an ID was specified in the URI, assume the caller wants just one row.
        switch (queryType) {

            case BlockCallersUriCodes.CODE_BLOCK_CALLERS:
                break;

            case BlockCallersUriCodes.CODE_BLOCK_CALLER_ID:

                // Replaces any selection and arguments from the caller with _id=?, so extra
                // filters on a single-row URI are dropped.
                selectionArgs =  new String[]{ uri.getLastPathSegment() } ;
                selection = BlockCallersDbHelper.BlockCallersColumns.ID + "=?";
                break;

            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Unsupported URI: " + uri);

        }

        // Projection and sort order pass through unchanged; a null projection returns every
        // column.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        return cursor;
    }

    @Override
    public int updateMAM(final Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int mimetype = uriMatcher.match(uri);

        super.updateMAM(uri, values, selection, selectionArgs);
        switch (mimetype) {
            case BlockCallersUriCodes.CODE_BLOCK_CALLERS:
                return updateRows(uri, BlockCallersDbHelper.BlockCallersTable.TABLE_NAME, values, selection, selectionArgs);

            case BlockCallersUriCodes.CODE_BLOCK_CALLER_ID:
                // Same single-row rule as delete: the caller's selection is discarded in favour of
                // _id matching the last path segment.
                return updateRows(uri, BlockCallersDbHelper.BlockCallersTable.TABLE_NAME, values , BlockCallersDbHelper.BlockCallersColumns.ID + "=?", new String[] {  uri.getLastPathSegment() } );

            default:
                throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to update()");
        }
    }

    private String[] normalizeProjection(String[] projection) {
        return projection;
    }

    public interface BlockCallersUriCodes {
        int CODE_BLOCK_CALLERS = 10;
        int CODE_BLOCK_CALLER_ID = 20;
        int CODE_LOOKUP = 30;
        int CODE_SEARCH = 40;
    }

    public interface BlockCallersContract {
        String PATH = "BlockCallers";

        Uri CONTENT_URI =  Uri.parse("content://" + AUTHORITY + "/" +  PATH);
    }

    /**
     * Logs the passed uri, but the notification always targets the collection CONTENT_URI; a null
     * uri, context or resolver sends nothing.
     */
    private void notifyChange(final Uri uri) {
        if (uri != null) {
            SecureLog.info(TAG, "notifyBlockCallersChange(" + uri.toString() + ")");
            Context context = getContext();
            if (context != null) {
                if (notifyOnChange) {
                    ContentResolver resolver = context.getContentResolver();
                    if (resolver != null) {
                        resolver.notifyChange(BlockCallersContract.CONTENT_URI, null);
                    }
                }
            }
        }
    }

    /**
     * Fetches the helper again if it is still null, then opens a readable or writable handle with
     * the key.
     */
    private void openDatabase(boolean readOnly) {
        if (dbHelper == null) {
            dbHelper = BlockCallersDbHelper.getInstance(getContext());
        }

        if (dbHelper != null) {
            database = dbHelper.getDatabase(readOnly);
        }
    }
    private int updateRows(final Uri uri, final String table, final ContentValues values, final String selection, final String[] selectionArgs) {
        openDatabase(false);
        int result = 0;
        try {
            // A locked-database exception is printed and swallowed, leaving result at 0, so the
            // caller sees no rows updated and no notification goes out.
            result =  database.update(table, values, selection, selectionArgs);
        } catch (SQLiteDatabaseLockedException ex) {
            ex.printStackTrace();
        }
        if (result >= 1) {
            notifyChange(uri);
        }
        return result;
    }

    private long insertRow(final Uri uri, final String table, final ContentValues values) {
        openDatabase(false);
        long result = database.insert(table, null, values);
        // A row id of 0 or -1 sends no notification.
        if (result > 0) {
            notifyChange(uri);
        }
        return result;
    }

    private int deleteRows(final String table, final String selection, final String[] selectionArgs) {
        openDatabase(false);
        // With a null selection every row is deleted and the count returned; no uri is passed in,
        // so CONTENT_URI is notified directly.
        int result = database.delete(table, selection, selectionArgs);
        if (result >= 1) {
            notifyChange(BlockCallersContract.CONTENT_URI);
        }
        return result;
    }


}
