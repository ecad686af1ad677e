/*
 * Serves greeting and message rows from a local SQLCipher database through content URIs matched
 * against patterns registered at class load. Insert, query, update, delete and getType each match
 * the URI to a MatchCodes value and pass the calling package and URI to the session's setAvatarUri
 * before acting. The data methods then pick a table and selection for that code, open the database
 * through openDatabase, and after a write notify the URI. Writes go to the greeting and message
 * tables, while message reads use the join table from VvmDatabaseHelper. Cursors returned by
 * queryMAM are tied to the request URI, so those notifications reach observers such as records
 * built on ProviderRecord.
 */
package com.sydera.branding.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.microsoft.intune.mam.client.content.MAMContentProvider;

import java.util.List;

import app.branding.AppConfig;
import app.log.SecureLog;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Content Provider for Greetings and Messages.
 */
public class VVMContentProvider extends MAMContentProvider {
	private static final String TAG = "VVMContentProvider";

	/*
	 * Content Provider authorities and the matcher for the Uris served by this provider.
	 */
	private static final String AUTHORITY;
	private static final String CONTACTS_AUTHORITY;
	private static final UriMatcher URI_MATCHER;
	static {
		// Both authorities are built once, when the class loads, from the session's voicemail
		// number, so the session must be available before this class or its nested UriContract is
		// first used; every pattern below and every URI in UriContract depends on AUTHORITY.
		AppConfig.getInstance();
		AUTHORITY = AppConfig.getSession().getVoicemailNumber() + ".vvm.providers";
		AppConfig.getInstance();
		CONTACTS_AUTHORITY = AppConfig.getSession().getVoicemailNumber() + ".contacts.providers";
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URI_MATCHER.addURI(AUTHORITY, UriContract.GREETING_PATH, MatchCodes.MATCH_GREETING);
        URI_MATCHER.addURI(AUTHORITY, UriContract.GREETING_PATH + "/#", MatchCodes.MATCH_GREETING_ID);
		URI_MATCHER.addURI(AUTHORITY, UriContract.GREETING_PATH + "/lookup/*", MatchCodes.MATCH_GREETING_LOOKUP);
        URI_MATCHER.addURI(AUTHORITY, UriContract.GREETING_PATH + "/search/*", MatchCodes.MATCH_GREETING_SEARCH);

        URI_MATCHER.addURI(AUTHORITY, UriContract.MESSAGE_PATH, MatchCodes.MATCH_MESSAGE);
        URI_MATCHER.addURI(AUTHORITY, UriContract.MESSAGE_PATH + "/#", MatchCodes.MATCH_MESSAGE_ID);
		URI_MATCHER.addURI(AUTHORITY, UriContract.MESSAGE_PATH + "/lookup/*", MatchCodes.MATCH_MESSAGE_LOOKUP);
        URI_MATCHER.addURI(AUTHORITY, UriContract.MESSAGE_PATH + "/search/*", MatchCodes.MATCH_MESSAGE_SEARCH);
	}

	/*
	 * Constants used to declare which Uri was passed into one of the content provider
	 * public methods.
	 */
	public interface MatchCodes {
		/**
		 * Only distinctness matters: URI_MATCHER returns these values and the switch statements
		 * below compare against them.
		 */
		int MATCH_GREETING        = 10;
		int MATCH_GREETING_ID     = 20;
		int MATCH_GREETING_LOOKUP = 30;
		int MATCH_GREETING_SEARCH = 40;
		int MATCH_MESSAGE         = 50;
		int MATCH_MESSAGE_ID      = 60;
		int MATCH_MESSAGE_LOOKUP  = 70;
		int MATCH_MESSAGE_SEARCH  = 80;
	}

	/**
	 * URIs which may be used to interact with the greeting and message data programmatically.
	 */
	public interface UriContract {
		String GREETING_PATH  = "Greeting";
		String MESSAGE_PATH   = "Message";
		/**
		 * These are the base URIs clients pass in; appending a row id to GREETING_URI or
		 * MESSAGE_URI gives the '/#' form, which is also how insertMAM builds the URI it returns.
		 */
		Uri    GREETING_URI   = Uri.parse("content://" + AUTHORITY + "/" + GREETING_PATH);
		Uri    GREETING_LOOKUP_URI = Uri.parse("content://" + AUTHORITY + "/" + GREETING_PATH + "/lookup");
		Uri    GREETING_SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/" + GREETING_PATH + "/search");
		Uri    MESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/" + MESSAGE_PATH);
		Uri    MESSAGE_LOOKUP_URI = Uri.parse("content://" + AUTHORITY + "/" + MESSAGE_PATH + "/lookup");
		Uri    MESSAGE_SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/" + MESSAGE_PATH + "/search");
	}

	/**
	 * The helper comes from onCreate or lazily from openDatabase; database is reassigned on every
	 * openDatabase call, so it holds whichever readable or writable handle was requested last.
	 */
	private VvmDatabaseHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * Converts a set of strings into a single string seperated by commas.
	 *
	 * @param strings to be converted
	 * @return String with strings seperated by commas
	 */
	private String joinStrings(String[] strings) {
		final StringBuilder list = new StringBuilder();
		for (final String string : strings) {
			list.append(string);
			list.append(", ");
		}
		return list.toString();
	}

	/*
	 * Public data provider methods - these methods provide the implementation for all interaction
	 * with the Data Provider and associated data store.  All relate to the basic CRUD
	 * (create,read,update,delete) contracts of data interaction.
	 */

	//======== DELETE ============================================================================
	private int deleteRows(String table, String selection, String[] selectionArgs) {
		openDatabase(true);
		int deletedCount = database.delete(table, selection, selectionArgs);
		return deletedCount;
	}

	@Override
	public int deleteMAM (Uri uri, String selection, String[] selectionArgs) {
		openDatabase(true);
		int rowsAffected = 0;
		int matchType = URI_MATCHER.match(uri);
		// The session call happens before the match, so it runs even for URIs that are then
		// rejected.
		AppConfig.getSession().setAvatarUri(getCallingPackage(), uri);
		switch (matchType) {
		case MatchCodes.MATCH_GREETING:
			rowsAffected = deleteRows("greeting", selection, selectionArgs);
			break;
		// For an id URI the caller's selection is ignored and the last path segment is bound as
		// the id, e.g. Greeting/12 deletes with '_id=?' and the argument '12'.
		case MatchCodes.MATCH_GREETING_ID:
			rowsAffected = deleteRows("greeting",
									  "_id=?",
									  new String[] {uri.getLastPathSegment()});
			break;
		case MatchCodes.MATCH_MESSAGE:
			rowsAffected = deleteRows("message", selection, selectionArgs);
			break;
		case MatchCodes.MATCH_MESSAGE_ID:
			rowsAffected = deleteRows("message",
											"_id=?",
											new String[] {uri.getLastPathSegment()});
			break;
		// Lookup and search URIs are accepted only by queries; here, as in insert and update, they
		// and any unmatched URI throw IllegalArgumentException.
		default:
			throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to delete()");
		}
		// Observers of this URI, including cursors from queryMAM, are told to reload; this runs
		// even when no row was deleted.
		notifyUriChanged(uri);
		return rowsAffected;
	}
	//============================================================================================

	//======== GETTYPE ===========================================================================
	@Override  
	public String getType(Uri uri) {
		AppConfig.getSession().setAvatarUri(getCallingPackage(), uri);
		int matchType = URI_MATCHER.match(uri);
		// Collection URIs report the directory type and id URIs the item type; lookup, search and
		// unmatched URIs return the empty string.
		String baseType = "";
		switch (matchType) {
		case MatchCodes.MATCH_GREETING:
			baseType = "vnd.android.cursor.dir";
			break;
		case MatchCodes.MATCH_MESSAGE:
			baseType = "vnd.android.cursor.dir";
			break;
		case MatchCodes.MATCH_GREETING_ID:
			baseType =  "vnd.android.cursor.item";
			break;
		case MatchCodes.MATCH_MESSAGE_ID:
			baseType =  "vnd.android.cursor.item";
			break;
		default:
			break;
		}
		return baseType;
	}
	//============================================================================================
	//======== INSERT ===========================================================================

	private void validateValues(ContentValues values) {

	}

	public long insertRow(String table, ContentValues values) {
		openDatabase(true);
		// SQLite insert returns -1 when the row cannot be written, and insertMAM checks for a
		// negative id to decide whether to return a URI.
		long rowId = -1;
        rowId = database.insert(table, null, values);
		return rowId;
	}

	@Override
	public Uri insertMAM (Uri uri, ContentValues values) {
		SecureLog.debug(TAG, "insert(Uri " + uri + ")");
		Uri ret_uri = null;
		long rowId = -1;
		AppConfig.getSession().setAvatarUri(getCallingPackage(), uri);
		int matchType = URI_MATCHER.match(uri);
		switch (matchType) {
		case MatchCodes.MATCH_GREETING:
			validateValues(values);
			rowId = insertRow("greeting", values);
			// A failed insert returns row id -1, which is checked after the switch.
			ret_uri = Uri.parse(UriContract.GREETING_URI + "/" + rowId);
			break;
		case MatchCodes.MATCH_MESSAGE:
			rowId = insertRow("message", values);
			// The returned URI has the '/#' form, e.g. row 7 becomes .../Message/7, whose last
			// segment ProviderRecord.getUriId parses back into 7.
			ret_uri = Uri.parse(UriContract.MESSAGE_URI + "/" + rowId);
			break;
		default:
			throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to insert()");
		}
		// A failed insert returns null and sends no change notification, even though ret_uri was
		// already built with -1.
		if (rowId < 0) {
			return null;
		}
		notifyUriChanged(uri);
		return ret_uri;
	}
	//============================================================================================
	//======== ONCREATE ==========================================================================
	@Override  
	public boolean onCreate() {  
        // Only the helper is fetched here; the database handle itself is opened on first use by
        // openDatabase.
        dbHelper = VvmDatabaseHelper.getInstance(getContext());
		return false;
	} 
	//============================================================================================
	//======== QUERY =============================================================================
	@Override
	public Cursor queryMAM (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		AppConfig.getSession().setAvatarUri(getCallingPackage(), uri);
		int matchType = URI_MATCHER.match(uri);

		// The switch sets the table and may replace the caller's selection and arguments; the
		// caller's sort order is always passed through, and the projection too, since
		// normalizeProjection returns it unchanged.
		String from = "";
		String[] normalizedProjection = projection;
		String normalizedSelection = selection;
		String[] normalizedSelectionArgs = selectionArgs;

		switch (matchType) {
		case MatchCodes.MATCH_GREETING:
			//base Greeting Table set values for this case
			from = "greeting";
			break;
		case MatchCodes.MATCH_GREETING_ID:
            //base Greeting Table load selected Row
            from = "greeting";
            normalizedSelection = "_id=?";
            normalizedSelectionArgs = new String[]{ uri.getLastPathSegment() };
            break;
        case MatchCodes.MATCH_GREETING_LOOKUP:
            //base Greeting Table look-up a specific Greeting Name
            from = "greeting";
            normalizedSelection = "greeting_name=?";
            {
                // The lookup value is the last path segment, e.g. Greeting/lookup/Welcome has
                // three segments and binds 'Welcome'; with two or fewer segments the query returns
                // null.
                List<String> pathSegments = uri.getPathSegments();
                if (pathSegments.size() > 2) {
                    normalizedSelectionArgs = new String[]{ pathSegments.get(pathSegments.size() - 1) };
                } else {
                    SecureLog.error(TAG, "query() - Invalid Uri " + uri.toString());
                    return null;
                }
            }
            normalizedProjection = normalizeProjection(projection);
			break;
        case MatchCodes.MATCH_GREETING_SEARCH:
            //base Greeting Table search all rows for a specific Greeting Name
            from = "greeting";
            // The search term is bound as a parameter and wrapped in '%' by SQL concatenation, so
            // Greeting/search/hol matches any greeting_name containing 'hol'.
            normalizedSelection = "greeting_name like '%' || ? || '%'";
            normalizedSelectionArgs = new String[]{ uri.getLastPathSegment() };
            normalizedProjection = normalizeProjection(projection);
            break;
        case MatchCodes.MATCH_MESSAGE:
            //Message rows, set values for this case
            from = VvmDatabaseHelper.MessageGreetingJoin.JOIN_TABLE;
            break;
        case MatchCodes.MATCH_MESSAGE_ID:
            //Message rows, load selected Row
            from = VvmDatabaseHelper.MessageGreetingJoin.JOIN_TABLE;
            normalizedSelection = "_id=?";
            normalizedSelectionArgs = new String[]{ uri.getLastPathSegment() };
            break;
        case MatchCodes.MATCH_MESSAGE_LOOKUP:
            //Message rows, look-up a specific value of the session's lookup column
            normalizedSelection = AppConfig.getSession().getDeviceName() + "=?";
            {
                List<String> pathSegments = uri.getPathSegments();
                if (pathSegments.size() > 2) {
                    normalizedSelectionArgs = new String[]{ pathSegments.get(pathSegments.size() - 1) };
                } else {
                    SecureLog.error(TAG, "query() - Invalid Uri " + uri.toString());
                    return null;
                }
            }
            from = VvmDatabaseHelper.MessageGreetingJoin.JOIN_TABLE;
            normalizedProjection = normalizeProjection(projection);
            break;
        case MatchCodes.MATCH_MESSAGE_SEARCH:
            //Message rows, search all rows by type
            from = VvmDatabaseHelper.MessageGreetingJoin.JOIN_TABLE;
            // Substring match on the type column, built the same way as the greeting search.
            normalizedSelection = "type like '%' || ? || '%'";
            normalizedSelectionArgs = new String[]{ uri.getLastPathSegment() };
            normalizedProjection = normalizeProjection(projection);
            break;
        default:
            SecureLog.error(TAG, "query() - Invalid Uri " + uri.toString());
            return null;
        }

        // A read-only handle is requested; an SQLiteException from the query is logged and leaves
        // cursor null, which is then returned.
        openDatabase(false);
        Cursor cursor = null;
        try {
            cursor = database.query(from, normalizedProjection, normalizedSelection, normalizedSelectionArgs, null, null, sortOrder, null);
        } catch (SQLiteException ste) {
            SecureLog.error(TAG, "query() - Exception: ", ste);
        }

        Context context = getContext();
        if ((context != null) && (cursor != null)) {
            ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                // Tying the cursor to the request URI lets notifyUriChanged on that URI reach
                // observers registered through the cursor, such as those added by
                // ProviderRecord.registerObserver.
                cursor.setNotificationUri(cr, uri);
            }
        }
        return cursor;
    }
    //============================================================================================
	//======== UPDATE ============================================================================

	private int updateRows(String table, ContentValues values, String selection, String[] selectionArgs) {
		openDatabase(true);
		int updateCount = database.update(table, values, selection, selectionArgs);
		return updateCount;
	}

	@Override  
	public int updateMAM (Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rowsAffected = 0;
		int matchType = URI_MATCHER.match(uri);
		AppConfig.getSession().setAvatarUri(getCallingPackage(), uri);
		switch (matchType) {
		case MatchCodes.MATCH_GREETING:
			rowsAffected = updateRows("greeting", values, selection, selectionArgs);
			break;
		case MatchCodes.MATCH_GREETING_ID:
            rowsAffected = updateRows("greeting", values,
                                      "_id=?",
                                      new String[] {uri.getLastPathSegment()});
            break;
		case MatchCodes.MATCH_MESSAGE:
			rowsAffected = updateRows("message", values, selection, selectionArgs);
			break;
		case MatchCodes.MATCH_MESSAGE_ID:
            rowsAffected = updateRows("message", values,
                                      "_id=?",
                                      new String[] {uri.getLastPathSegment()});
            break;
		default:
			throw new IllegalArgumentException("Invalid Uri " + uri.toString() + " passed to update()");
		}
		notifyUriChanged(uri);
		return rowsAffected;
	}
	//============================================================================================

	//======== INTERNAL HELPER FUNCTIONS =============
	private String[] normalizeProjection(String[] projection) {
        // Returns the projection as given; lookup and search queries pass through it.
        return projection;
    }

    private void notifyUriChanged(Uri uri) {
        Context context = getContext();
        // Without a context there is no resolver to notify, so the change goes unannounced.
        if (context == null) {
            return;
        }
        ContentResolver cr = context.getContentResolver();
        if (cr != null) {
            cr.notifyChange(uri, null);
        }
    }

    /**
     * Private method to open the underlying SQLite database reference.
     * 
     * @param writable Determines if the database reference should be writable
     */
    private void openDatabase(boolean writable) {
        // Obtain the helper again if it is not yet set.
        if (dbHelper == null) {
            // The helper is missing if onCreate has not run; if getInstance still yields null,
            // database keeps its previous value.
            dbHelper = VvmDatabaseHelper.getInstance(getContext());
        }
        if (dbHelper != null) {
            database = dbHelper.getDatabase(writable);
        }
	}
}
