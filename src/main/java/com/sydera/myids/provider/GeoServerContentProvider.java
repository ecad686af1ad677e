/*
 * Serves one geoserver table of a SQLCipher database under its own authority, matching URIs for
 * the whole table, a numeric row id, a name lookup and a name search. Each MAM entry point calls
 * its superclass, then switches on the match code to choose a selection, with the id, lookup and
 * search paths replacing what the caller passed. Writes go through helpers that open a write
 * handle, run the operation and notify. Queries open a read handle and return a cursor watching
 * GEOSERVER_URI, or null on an unknown URI or a caught error.
 */
package com.sydera.myids.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.log.SecureLog;

import com.sydera.myids.util.LikeEscaper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Serves the single geoserver table. Inserts, updates and deletes send a change notice on the
 * base URI.
 */
public class GeoServerContentProvider extends CustomContentProvider {
    private final static String TAG = "GeoServerProvider";
    private final static String AUTHORITY = "com.sydera.multilineforintune.GeoServer.providers";

    /**
     * Ids must be numeric to match /#, and lookup and search take one more segment of any text;
     * anything else gives NO_MATCH.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, GeoServerUris.GEOSERVER_PATH, GeoServerUriCodes.GEOSERVER);
        URI_MATCHER.addURI(AUTHORITY, GeoServerUris.GEOSERVER_PATH + "/#", GeoServerUriCodes.GEOSERVER_ID);
        URI_MATCHER.addURI(AUTHORITY, GeoServerUris.GEOSERVER_PATH + "/lookup/*", GeoServerUriCodes.GEOSERVER_LOOKUP);
        URI_MATCHER.addURI(AUTHORITY, GeoServerUris.GEOSERVER_PATH + "/search/*", GeoServerUriCodes.GEOSERVER_SEARCH);
    }

    /**
     * Set by openDatabase before each operation, so it holds the last handle fetched.
     */
    private SQLiteDatabase database;
    private GeoServerDBHelper dbHelper;

    public interface GeoServerUriCodes {
        int GEOSERVER = 10;
        int GEOSERVER_ID = 20;
        int GEOSERVER_LOOKUP = 30;
        int GEOSERVER_SEARCH = 40;
    }

    public interface GeoServerUris {
        String GEOSERVER_PATH = "GeoServer";
        Uri GEOSERVER_URI = Uri.parse("content://" + AUTHORITY + "/" + GEOSERVER_PATH);
        Uri GEOSERVER_LOOKUP_URI = Uri.parse("content://" + AUTHORITY + "/" + GEOSERVER_PATH
                + "/lookup");
        Uri GEOSERVER_SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/" + GEOSERVER_PATH
                + "/search");
    }

    /**
     * Copies selArgs into a new array one longer, with arg last; a null selArgs gives {arg}.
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
     * Joins two WHERE fragments with " and "; a null sel returns toAppend alone.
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
     * Appends ", " after every column, the last included, so {"a"} gives "a, ".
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
     * The notice is sent whatever the count, including 0.
     */
    private int deleteRows(String table, String selection, String[] selectionArgs) {
        // Open up database for writing, and do the delete
        openDatabase(true);
        int count = database.delete(table, selection, selectionArgs);
        notifyGeoServerChange();
        return count;
    }

    private void notifyGeoServerChange() {
        Context context = getContext();
        if (context != null && context.getContentResolver() != null) {
            context.getContentResolver().notifyChange(GeoServerUris.GEOSERVER_URI, null);
        }
    }

    /**
     * Returns the insert's row id, which is -1 on failure, and notifies in either case.
     */
    private long insertRow(String table, ContentValues cv) {
        // Open up database for writing, and do the insert
        openDatabase(true);
        long rowId = database.insert(table, null, cv);
        notifyGeoServerChange();
        return rowId;
    }

    /**
     * Gets the helper itself if onCreate did not set it; if the helper is still null, database
     * keeps its earlier value.
     */
    private void openDatabase(boolean forWritting) {
        if (dbHelper == null){
            dbHelper = GeoServerDBHelper.getInstance(getContext());
        }
        if(dbHelper != null){
            database = dbHelper.getDatabase(forWritting);
        }
    }

    /**
     * Returns the projection unchanged, so lookup and search keep the caller's columns.
     */
    private String[] identityProjection(String[] projection) {
        return projection;
    }

    /**
     * Exceptions from update are not caught and reach the caller; the notice follows any completed
     * update, even of 0 rows.
     */
    private int updateRows(String table, ContentValues cv, String where, String[] whereArgs) {
        openDatabase(true);
        int count = database.update(table, cv, where, whereArgs);
        notifyGeoServerChange();
        return count;
    }

    // Here we handle the various queries for the provider

    @Override
    public int deleteMAM(Uri uri, String selection, String[] selectionArgs) {
        super.deleteMAM(uri, selection, selectionArgs);
        openDatabase(true);
        // Lookup and search URIs match but have no case here, so they throw like unknown ones.
        switch (URI_MATCHER.match(uri)) {
            case GeoServerUriCodes.GEOSERVER:
                return deleteRows("geoserver", selection, selectionArgs);

            case GeoServerUriCodes.GEOSERVER_ID:
                return deleteRows("geoserver", "_id=?",
                        new String[]{uri.getLastPathSegment()});

        default:
            // Should never happen...
            throw new IllegalArgumentException("Invalid Uri "+uri.toString()+" passed to delete()");
        }
    }

    @Override
    public String getType(Uri uri) {
        super.getType(uri);
        // Lookup and search URIs fall to the default case and give an empty string, not null.
        switch (URI_MATCHER.match(uri)) {
            case GeoServerUriCodes.GEOSERVER:
                return ContentResolver.CURSOR_DIR_BASE_TYPE;

            case GeoServerUriCodes.GEOSERVER_ID:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE;

            default:
                return "";
        }
    }

    @Override
    public Uri insertMAM(Uri uri, ContentValues cv) {
        int match = URI_MATCHER.match(uri);

        super.insertMAM(uri, cv);

        // The row id is appended as returned, so a failed insert, where the id is -1, yields
        // .../GeoServer/-1.
        switch (match) {
            case GeoServerUriCodes.GEOSERVER:
                long rowId = insertRow("geoserver", cv);
                return Uri.parse(GeoServerUris.GEOSERVER_URI + "/" + rowId);

            default:
                // We should never get here
                throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to insert()");
        }
    }

    @Override
    public boolean onCreate() {
        // Gets the helper only; openDatabase fetches the handle per call and tries the helper
        // again if this left it null.
        dbHelper = GeoServerDBHelper.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor queryMAM(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
        // The filtered order is used for the query, while the superclass still gets the caller's
        // raw sortOrder.
        String orderBy = ContentProviderUtil.checkOrderByWhiteList(sortOrder);
        super.queryMAM(uri, projection, selection, selectionArgs, sortOrder);
        String table = "geoserver";
        int match = URI_MATCHER.match(uri);

        switch (match) {
            case GeoServerUriCodes.GEOSERVER:
                break;

            case GeoServerUriCodes.GEOSERVER_ID:
                // The caller's selection is replaced by the path id, passed through
                // LikeEscaper.stringify.
                selectionArgs = new String[] {LikeEscaper.stringify(uri.getLastPathSegment())};
                selection = "_id=?";
                break;

            case GeoServerUriCodes.GEOSERVER_LOOKUP:
                List<String> pathElements = uri.getPathSegments();
                // A matched lookup URI has three segments, GeoServer, lookup and the name, so two
                // or fewer returns null.
                if (pathElements.size() <= 2) {
                    SecureLog.error(TAG, "query() - Invalid Uri: "+uri.toString() +" passed to query()");
                    return null;
                }
                selectionArgs = new String[] {pathElements.get(pathElements.size() - 1)};
                projection = identityProjection(projection);
                selection = "name=?";
                break;

            case GeoServerUriCodes.GEOSERVER_SEARCH:
                // The segment goes through stripSeparators and is wrapped in %, so any name
                // containing it matches.
                selectionArgs = new String[]{
                        "%" + LikeEscaper.stripSeparators(uri.getLastPathSegment()) + "%"};
                projection = identityProjection(projection);
                selection = "name like ?";
                break;

            default:
                // We should never get here
                SecureLog.error(TAG, "query() - Invalid Uri: "+uri.toString());
                return null;
        }

        openDatabase(false);
        Cursor cursor = null;
        // Only SQLiteException and IllegalArgumentException are caught, leaving the cursor null;
        // other exceptions reach the caller.
        try {
            cursor = database.query(table, projection, selection, selectionArgs, null, null, orderBy, null);
        } catch (SQLiteException exception) {
            Log.e(TAG, "query() - Exception: ", exception);
        } catch (IllegalArgumentException e) {
            SecureLog.error(TAG, "query() - Exception: geoserver " + selection, e);
        }

        // Do this to set the URI so that we can watch for notifications on it
        Context context = getContext();
        if (context != null && cursor != null) {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver != null) {
                cursor.setNotificationUri(contentResolver, GeoServerUris.GEOSERVER_URI);
            }
        }
        return cursor;
    }

    @Override
    public int updateMAM(Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);

        super.updateMAM(uri, cv, selection, selectionArgs);

        // Id URIs use the path id in place of the caller's selection, and lookup and search URIs
        // throw.
        switch (match) {
            case GeoServerUriCodes.GEOSERVER:
                return updateRows("geoserver", cv, selection, selectionArgs);

            case GeoServerUriCodes.GEOSERVER_ID:
                return updateRows("geoserver", cv,
                        "_id=?", new String[] {uri.getLastPathSegment()});

            default:
                // We should never get here
                throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to update()");
        }
    }
}
