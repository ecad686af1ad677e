/*
 * Exposes the schedules table through content URIs, routing each insert, query, update and delete
 * by its UriMatcher code to SQLCipher calls on a handle that ensureDatabase reopens before every
 * access. Collection URIs pass the caller's selection through. Id, lookup and search URIs replace
 * the selection with a fixed WHERE clause built from the last path segment. Each write notifies
 * observers of CONTENT_URI, and each query cursor is registered on the URI it was asked for.
 */
package com.sydera.myids.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import app.log.SecureLog;

import com.sydera.myids.util.LikeEscaper;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class SchedulesContentProvider extends CustomContentProvider {
    private static final String TAG = "SchedulerContentProv";

    /**
     * Codes returned by URI_MATCHER. A new URI shape needs both a code here and an addURI line in
     * the static block, or every switch below rejects it.
     */
    public interface SchedulesMatchCodes {
        int MATCH_SCHEDULES = 10;
        int MATCH_SCHEDULE_ID = 20;
        int MATCH_LOOKUP = 30;
        int MATCH_SEARCH = 40;
    }

    public interface SchedulesContract {
        String	TABLE_NAME	= "schedules";
        /**
         * LOOKUP_URI and SEARCH_URI match their patterns only after one more segment is appended,
         * for example SEARCH_URI plus "/bob".
         */
        Uri	CONTENT_URI	= Uri.parse( "content://" + SchedulesContentProvider.AUTHORITY + "/" + SchedulesContract.TABLE_NAME);
        Uri	LOOKUP_URI	= Uri.parse(SchedulesContract.CONTENT_URI + "/lookup");
        Uri	SEARCH_URI	= Uri.parse(SchedulesContract.CONTENT_URI + "/search");
    }

    private static final String AUTHORITY	= "com.sydera.multilineforintune.schedules.providers";
    private static final	UriMatcher	URI_MATCHER;

    private	SchedulesDBHelper dbHelper;
    /**
     * Replaced by each ensureDatabase call, so every method calls ensureDatabase before using it;
     * it is shared by all operations on this instance.
     */
    private	SQLiteDatabase database;

    static {

        // A # segment matches only digits and * matches any one segment, so schedules/42 gives
        // MATCH_SCHEDULE_ID, schedules/lookup/abc gives MATCH_LOOKUP, and schedules/lookup alone
        // gives NO_MATCH.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URI_MATCHER.addURI(AUTHORITY, SchedulesContract.TABLE_NAME,           SchedulesMatchCodes.MATCH_SCHEDULES);
        URI_MATCHER.addURI(AUTHORITY, SchedulesContract.TABLE_NAME+"/#",      SchedulesMatchCodes.MATCH_SCHEDULE_ID);
        URI_MATCHER.addURI(AUTHORITY, SchedulesContract.TABLE_NAME+"/lookup/*", SchedulesMatchCodes.MATCH_LOOKUP);
        URI_MATCHER.addURI(AUTHORITY, SchedulesContract.TABLE_NAME+"/search/*", SchedulesMatchCodes.MATCH_SEARCH);
    }

    private	int	deleteRows( String table, String selection, String[] selectionArgs ) {
        ensureDatabase( true );
        return ( database.delete( table, selection, selectionArgs ) );
    }

    @Override
    public	int	deleteMAM( Uri uri, String selection, String[] selectionArgs ) {
        int		rowCount;

        ensureDatabase( true );

        // The superclass hook runs first, but its count is overwritten by the local delete in both
        // accepted cases.
        rowCount = super.deleteMAM( uri, selection, selectionArgs );

        switch ( URI_MATCHER.match( uri ) ) {

            case SchedulesMatchCodes.MATCH_SCHEDULES :
                // The caller's selection is applied as given, so a null selection deletes every
                // row.
                rowCount = deleteRows( SchedulesContract.TABLE_NAME, selection, selectionArgs );
                notifyChanges();
                break;

            case SchedulesMatchCodes.MATCH_SCHEDULE_ID:
                // The caller's selection is ignored and the id is bound as a parameter, so
                // schedules/42 deletes only the row whose _id is 42.
                rowCount = deleteRows( SchedulesContract.TABLE_NAME, "_id=?", new String [ ] {uri.getLastPathSegment( ) } );
                notifyChanges();
                break;

            default :
                throw	new IllegalArgumentException( "Invalid Uri " + uri.toString() + " passed to delete()" );
        }

        return( rowCount );
    }

    @Override
    public	String	getType( Uri uri ) {

        super.getType( uri );

        switch ( URI_MATCHER.match( uri ) ) {

            case SchedulesMatchCodes.MATCH_SCHEDULES :
                return	"vnd.android.cursor.dir";

            case SchedulesMatchCodes.MATCH_SCHEDULE_ID:
                return	"vnd.android.cursor.item";

            default :
                // Lookup, search and unmatched URIs all report an empty string rather than null.
                return	"";
        }
    }

    private	long insertRow( String table, ContentValues cv ) {
        ensureDatabase( true );
        return ( database.insert( table, null, cv ) );
    }

    @Override
    public	Uri	insertMAM(Uri uri, ContentValues cv ) {
        long	rowID;
        Uri		rowUri;

        int		match;

        match = URI_MATCHER.match( uri );

        super.insertMAM( uri, cv );

        switch ( match ) {
            // Only the bare collection URI accepts inserts; posting to schedules/42 throws.
            case SchedulesMatchCodes.MATCH_SCHEDULES :
                prepareValues( cv );
                rowID = insertRow( SchedulesContract.TABLE_NAME, cv );
                // For row id 7 this gives CONTENT_URI plus "/7". If the insert fails,
                // database.insert returns -1 and the URI ends in "/-1".
                rowUri = ContentUris.withAppendedId( SchedulesContract.CONTENT_URI, rowID );
                notifyChanges();
                break;
            default :
                throw	new IllegalArgumentException( "Invalid Uri " + uri.toString() + " passed to insert()" );
        }

        return( rowUri );
    }

    @Override
    public	boolean	onCreate() {
        // Only the helper is fetched here; ensureDatabase opens the database lazily on first use.
        dbHelper = SchedulesDBHelper.getInstance(getContext());
        return( false );
    }

    @Override
    public Cursor queryMAM(final Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {

        int				match;
        Cursor			cursor;
        List <String>	paths;

        cursor = null;

        // A null projection becomes the full column list before the superclass hook runs, so the
        // hook and the query both get explicit columns.
        if ( projection == null )
            projection = SchedulesDBHelper.SchedulesProjection.COLUMNS;
        super.queryMAM( uri, projection, selection, selectionArgs, sortOrder );

        sortOrder = ContentProviderUtil.checkOrderByWhiteList( sortOrder );

        match = URI_MATCHER.match( uri );

        switch ( match ) {

            case SchedulesMatchCodes.MATCH_SCHEDULES :
                break;

            case SchedulesMatchCodes.MATCH_SCHEDULE_ID:
                selection = "_id=?";
                selectionArgs = new String[]{ LikeEscaper.stringify( uri.getLastPathSegment( ) ) };
                break;

            case SchedulesMatchCodes.MATCH_LOOKUP:
                paths = uri.getPathSegments();
                // For schedules/lookup/abc the segments are [schedules, lookup, abc], so a valid
                // lookup has at least three. Fewer segments log and return null instead of
                // throwing.
                if ( paths.size() <= 2 ) {
                    SecureLog.infoStrict( TAG, "query() - Invalid Uri " + uri.toString() + " passed to query()" );
                    return( null );
                }
                selection = "identity=?";
                selectionArgs = new String[]{LikeEscaper.stripSeparators(paths.get(paths.size() - 1))};
                projection = filterProjection( projection );
                break;

            case SchedulesMatchCodes.MATCH_SEARCH:
                selection = "name like ? ";
                // The cleaned segment is wrapped in %, so name may contain it anywhere; search/bob
                // becomes %bob%.
                selectionArgs = new String[] { "%"+LikeEscaper.stripSeparators( uri.getLastPathSegment() ) + "%" };
                projection = filterProjection( projection );
                break;

            default :
                SecureLog.infoStrict( TAG, "query() - Invalid Uri " + uri.toString() + " passed to query()" );
                return( null );
        }

        ensureDatabase( false );
        try {
            // If either exception is caught, it is logged and cursor stays null, so the caller
            // gets null rather than an exception.
            cursor = database.query( SchedulesContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder, null );
        } catch ( SQLiteException e ) {
            SecureLog.error( TAG, "query() - Exception: ", e );
        } catch ( IllegalArgumentException e ) {
            SecureLog.error( TAG, "query() - Exception: " + SchedulesContract.TABLE_NAME + " " + selection ,
                    e );
        }

        if ( ( getContext() != null ) && ( cursor != null ) ) {
            ContentResolver r = getContext().getContentResolver();

            if ( r != null ) {
                cursor.setNotificationUri( r, uri );
            }
        }

        return( cursor );
    }

    private	String[]	filterProjection( String[] projection ) {
         return projection;
    }

    private void prepareValues( ContentValues cv) {

   }

    private	int	updateRows( String table, ContentValues cv, String selection, String[] selectionArgs ) {
        ensureDatabase( true );
        return ( database.update( table, cv, selection, selectionArgs ) );
    }

    @Override
    public	int	updateMAM( Uri uri, ContentValues cv, String selection, String[] selectionArgs ) {
        int		rowCount;
        int		match;

        match = URI_MATCHER.match( uri );
        super.updateMAM( uri, cv, selection, selectionArgs );

        switch ( match ) {
            case SchedulesMatchCodes.MATCH_SCHEDULES :
                rowCount = updateRows(SchedulesContract.TABLE_NAME, cv, selection, selectionArgs );
                notifyChanges();
                break;

            case SchedulesMatchCodes.MATCH_SCHEDULE_ID:
                // Unlike the query path, the id segment is bound without LikeEscaper.stringify.
                rowCount = updateRows(SchedulesContract.TABLE_NAME, cv, "_id=?", new String[]{ uri.getLastPathSegment() } );
                notifyChanges();
                break;

            default :
                throw	new IllegalArgumentException( "Invalid Uri " + uri.toString() + " passed to update()" );
        }

        return( rowCount );
    }

    /**
     * The handle is reopened in the requested mode on every call; if the helper is still null,
     * database keeps its previous value.
     */
    private	void	ensureDatabase( boolean write ) {
        if ( dbHelper == null )
            dbHelper = SchedulesDBHelper.getInstance(getContext());
        if ( dbHelper != null )
            database = dbHelper.openDatabase( write );
    }

    private	void notifyChanges() {
        Context context;
        ContentResolver resolver;

        context = getContext();
        resolver = context.getContentResolver();
        resolver.notifyChange(SchedulesContract.CONTENT_URI, null );
    }
}
