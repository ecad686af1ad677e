/*
 * Serves the scratch table through content URIs, matching each request to a code and running the
 * corresponding SQLCipher call on a handle that ensureDatabase refreshes before use. The
 * collection URI uses caller selections. The id, lookup and search forms build their own WHERE
 * clause from the last path segment, and search matches against the type column. Writes notify
 * CONTENT_URI, and queries return a cursor registered on the request URI, or null when the URI or
 * the query fails.
 */
package com.sydera.myids.provider;

import android.content.ContentResolver;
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

public class ScratchContentProvider extends CustomContentProvider {
    private static final String TAG = "ScratchContentProv";

    /**
     * Codes shared by URI_MATCHER and the switches below. They must stay distinct, because the
     * switch labels are compared as plain ints.
     */
    public interface ScratchMatchCodes {
        int MATCH_SCRATCH = 10;
        int MATCH_SCRATCH_ID = 20;
        int MATCH_LOOKUP = 30;
        int MATCH_SEARCH = 40;
    }

    public interface ScratchContract {
        String	TABLE_NAME	= "scratch";
        /**
         * Clients pass CONTENT_URI, CONTENT_URI plus a numeric id, or LOOKUP_URI or SEARCH_URI
         * plus one more segment.
         */
        Uri	CONTENT_URI	= Uri.parse( "content://" + ScratchContentProvider.AUTHORITY + "/" + ScratchContract.TABLE_NAME);
        Uri	LOOKUP_URI	= Uri.parse( ScratchContract.CONTENT_URI + "/lookup");
        Uri	SEARCH_URI	= Uri.parse( ScratchContract.CONTENT_URI + "/search");
    }

    private static final String AUTHORITY	= "com.sydera.multilineforintune.scratch.providers";
    private static final	UriMatcher	URI_MATCHER;

    private	ScratchDBHelper dbHelper;
    /**
     * Holds whatever handle the latest ensureDatabase call opened, readable or writable, for use
     * by the next database call.
     */
    private	SQLiteDatabase database;

    static {

        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URI_MATCHER.addURI(AUTHORITY, ScratchContract.TABLE_NAME,            ScratchMatchCodes.MATCH_SCRATCH);
        // The id pattern accepts only digits, so scratch/abc matches no code and is rejected by
        // every operation.
        URI_MATCHER.addURI(AUTHORITY, ScratchContract.TABLE_NAME+"/#",       ScratchMatchCodes.MATCH_SCRATCH_ID);
        URI_MATCHER.addURI(AUTHORITY, ScratchContract.TABLE_NAME+"/lookup/*", ScratchMatchCodes.MATCH_LOOKUP);
        URI_MATCHER.addURI(AUTHORITY, ScratchContract.TABLE_NAME+"/search/*", ScratchMatchCodes.MATCH_SEARCH);
    }

    private	int	deleteRows( String table, String selection, String[] selectionArgs ) {
        ensureDatabase( true );
        return ( database.delete( table, selection, selectionArgs ) );
    }

    @Override
    public	int	deleteMAM( Uri uri, String selection, String[] selectionArgs ) {
        int		rowCount;

        // Opened in write mode before the URI is checked, so an unmatched URI still opens the
        // handle before the exception is thrown.
        ensureDatabase( true );

        rowCount = super.deleteMAM( uri, selection, selectionArgs );

        switch ( URI_MATCHER.match( uri ) ) {

            case ScratchMatchCodes.MATCH_SCRATCH :
                rowCount = deleteRows( ScratchContract.TABLE_NAME, selection, selectionArgs );
                notifyChanges();
                break;

            case ScratchMatchCodes.MATCH_SCRATCH_ID :
                // schedules-style id delete: scratch/9 binds "9" to _id and ignores any caller
                // selection.
                rowCount = deleteRows( ScratchContract.TABLE_NAME, "_id=?", new String [ ] { uri.getLastPathSegment( ) } );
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

            case ScratchMatchCodes.MATCH_SCRATCH :
                return	"vnd.android.cursor.dir";

            case ScratchMatchCodes.MATCH_SCRATCH_ID:
                return	"vnd.android.cursor.item";

            // Only the collection and id URIs get a MIME type; all other URIs give an empty
            // string.
            default :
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
            case ScratchMatchCodes.MATCH_SCRATCH :
                prepareValues( cv );
                rowID = insertRow( ScratchContract.TABLE_NAME, cv );
                // Built by string concatenation: row id 12 gives CONTENT_URI followed by "/12".
                rowUri = Uri.parse( ScratchContract.CONTENT_URI + "/" + rowID );
                notifyChanges();
                break;
            default :
                throw	new IllegalArgumentException( "Invalid Uri " + uri.toString() + " passed to insert()" );
        }

        return( rowUri );
    }

    @Override
    public	boolean	onCreate() {
        // Returns before any database is opened; ensureDatabase re-fetches the helper if this left
        // it null.
        dbHelper = ScratchDBHelper.getInstance(getContext());
        return( false );
    }

    @Override
    public Cursor queryMAM(final Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {

        String[] cols;
        int				match;
        Cursor			cursor;
        List <String>	paths;

        cursor = null;

        // cols keeps the caller's array when one is given, so only a null projection falls back to
        // all table columns.
        if ( projection == null ) {
            cols = ScratchDBHelper.ScratchProjection.COLUMNS;
         } else {
            cols = projection;
         }

        super.queryMAM(uri, cols, selection, selectionArgs, sortOrder );

        // The whitelisted sort order replaces the caller's value before it reaches the query.
        sortOrder = ContentProviderUtil.checkOrderByWhiteList( sortOrder );

        match = URI_MATCHER.match( uri );

        switch ( match ) {

            case ScratchMatchCodes.MATCH_SCRATCH :
                break;

            case ScratchMatchCodes.MATCH_SCRATCH_ID :
                selection = "_id=?";
                selectionArgs = new String[]{ LikeEscaper.stringify( uri.getLastPathSegment( ) ) };
                break;

            case ScratchMatchCodes.MATCH_LOOKUP :
                paths = uri.getPathSegments();
                // Guards against a lookup URI with too few segments by logging and returning null,
                // without touching the database.
                if ( paths.size() <= 2 ) {
                    SecureLog.infoStrict( TAG, "query() - Invalid Uri " + uri.toString() );
                    return( null );
                }
                selection = "identity=?";
                // Exact match on the identity column, using the last segment after
                // LikeEscaper.stripSeparators.
                selectionArgs = new String[]{LikeEscaper.stripSeparators(paths.get(paths.size() - 1))};
                cols = filterProjection(cols);
                break;

            case ScratchMatchCodes.MATCH_SEARCH :
                selection = "type LIKE ? ";
                // The pattern surrounds the cleaned segment with %, so search/call matches any
                // type containing "call".
                selectionArgs = new String[] { "%"+LikeEscaper.stripSeparators( uri.getLastPathSegment() ) + "%" };
                cols = filterProjection(cols);
                break;

            default :
                SecureLog.infoStrict( TAG, "query() - Invalid Uri " + uri.toString() );
                return( null );
        }

        // Reads use a read-mode handle and are opened only after the URI has been accepted.
        ensureDatabase( false );
        try {
            cursor = database.query( ScratchContract.TABLE_NAME, cols, selection, selectionArgs, null, null, sortOrder, null );
        } catch ( SQLiteException e ) {
            SecureLog.error( TAG, "query() - Exception: ", e );
        } catch ( IllegalArgumentException e ) {
            SecureLog.error( TAG, "query() - Exception: " + ScratchContract.TABLE_NAME + " " + selection ,
                    e );
        }

        if ( ( getContext() != null ) && ( cursor != null ) ) {
            ContentResolver r = getContext().getContentResolver();

            if ( r != null ) {
                // Observers of the exact request URI are attached to the cursor, while writes
                // notify CONTENT_URI.
                cursor.setNotificationUri( r, uri );
            }
        }

        return( cursor );
    }

    private	String[]	filterProjection( String[] cols ) {
        return cols;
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
            case ScratchMatchCodes.MATCH_SCRATCH :
                // A null selection from the caller updates every row in the table.
                rowCount = updateRows( ScratchContract.TABLE_NAME, cv, selection, selectionArgs );
                notifyChanges();
                break;

            case ScratchMatchCodes.MATCH_SCRATCH_ID :
                // Caller selection is dropped and the numeric segment becomes the only bound
                // argument.
                rowCount = updateRows( ScratchContract.TABLE_NAME, cv, "_id=?", new String[]{ uri.getLastPathSegment() } );
                notifyChanges();
                break;

            default :
                throw	new IllegalArgumentException( "Invalid Uri " + uri.toString() + " passed to update()" );
        }

        return( rowCount );
    }

    private	void	ensureDatabase( boolean write ) {
        if ( dbHelper == null )
            dbHelper = ScratchDBHelper.getInstance(getContext());
        if ( dbHelper != null )
            database = dbHelper.openDatabase( write );
    }
    private	void notifyChanges() {
        Context context;
        ContentResolver resolver;

        context = getContext();
        resolver = context.getContentResolver();
        // Notification always targets the collection URI, even for single-row writes.
        resolver.notifyChange( ScratchContract.CONTENT_URI, null);
    }
}
