/*
 * Wraps one content-provider table at baseUri for subclasses. Query methods close any previous
 * cursor, run a new query, move to the first row and hand it to bindCurrent through bindSafely;
 * moveTo, next and moveToNext then walk that same shared cursor. Writes go the other way:
 * subclasses fill values through the put* helpers, which keep only keys in validColumns, and
 * insert, updateById and updateWhere send those values. Every resolver call runs inside
 * synchronized (resolver), and the count helpers use their own cursors, leaving the shared one
 * alone.
 */
package com.sydera.myids.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContentProviderUtil;

import app.log.SecureLog;

import java.util.HashSet;

import net.sqlcipher.database.DatabaseObjectNotClosedException;

/**
 * Abstract class for content resolvers
 */
public abstract class ContentContainer {
    /**
     * Every failure below is only logged. Callers see false, 0 or -1, never an exception, except
     * from insert and from exceptions the query methods do not catch.
     */
    private static final String TAG = "ContentContainer";
    /**
     * Segment placed between baseUri and the search term by searchByPath.
     */
    private static final String SEARCH_PATH = "search";
    /**
     * ContentValues to do all the puts in
     */
    protected ContentValues values;
    /**
     * Uri of the current row: the one returned by the last insert, or the row last bound from a
     * query
     */
    protected Uri currentUri;
    /**
     * Table Uri for every query, insert, count and where-based write. The by-id methods append the
     * id as one more path segment, so id 7 adds the segment 7.
     */
    protected Uri baseUri;
    /**
     * Shared cursor of the last query. Each query method closes the old one before replacing it.
     * close() sets it to null, which also happens when next() runs past the end or an empty result
     * is closed.
     */
    public Cursor cursor;
    /**
     * Whitelist for the put* helpers. It starts empty, so nothing reaches values until a subclass
     * adds column names.
     */
    protected HashSet<String> validColumns;
    protected ContentResolver resolver;
    /**
     * Read by moveToFirstSafe. When true, an empty result is closed and nulled; when false, an
     * empty cursor stays open, so registerObserver still has a cursor to attach to.
     */
    protected boolean closeWhenEmpty = true;
    protected static final String EMPTY = "";

    /**
     * Private, so subclasses must go through the Uri constructor.
     */
    private ContentContainer() {
    }

    /**
     * The resolver is fetched once from the application context and doubles as the lock object for
     * every query and write. values is not created here, so a subclass must assign it before any
     * put or write.
     */
    public ContentContainer(Uri uri) {
        validColumns = new HashSet<>();
        resolver = MyIDsApplication.getContext().getContentResolver();
        this.baseUri = uri;
    }

    // Safe cursor methods to ensure exceptions don't propagate
    private boolean moveToPositionSafe(int index) {
        // Bounds are checked first: with 3 rows, index 3 or -1 returns false without moving, and
        // the cursor stays open. Only an exception from the outer block closes the cursor, and
        // then the field keeps pointing at the closed cursor.
        boolean isBold = false;
        try {
            if (cursor != null && cursor.getCount() > index && index >= 0) {
                try {
                    isBold = cursor.moveToPosition(index);
                } catch (IllegalStateException ignore) {
                    ignore.printStackTrace();
                }
            }
        } catch (Exception ignore) {
            SecureLog.error(TAG, "moveTo exception:  " + ignore);
            if (cursor != null) cursor.close();
        }
        return isBold;
    }

    /**
     * A false result always ends with close(), whether the end was reached, the cursor was null or
     * moveToNext threw. After the last row the cursor field is therefore null and count() returns
     * 0.
     */
    private boolean moveToNextSafe() {
        boolean isBold = false;
        try {
            if (cursor != null) {
                isBold = cursor.moveToNext();
                if (!isBold) close();
            }
        } catch (Exception ignore) {
            SecureLog.error(TAG, "toNext exception:  " + ignore);
            close();
        } finally {
            if (!isBold) close();
        }
        return isBold;
    }

    /**
     * Subclass hook that copies the current cursor row into the subclass's own fields. bindSafely
     * calls it after updating currentUri and turns cursor exceptions into false.
     */
    abstract protected boolean bindCurrent();

    /**
     * Also gates insert, and gates updates through the default canUpdate.
     */
    abstract protected boolean canDelete();

    /**
     * Override to gate updateById and updateWhere apart from insert and delete.
     */
    protected boolean canUpdate() {
        return canDelete();
    }

    /**
     * The null checks elsewhere rely on this method nulling the field. Calling it again does
     * nothing more.
     */
    public void close() {
        if (cursor != null) cursor.close();
        cursor = null;
    }

    /**
     * Sends a null selection to baseUri. Returns the provider's count of deleted rows, or 0 when
     * canDelete refuses, the resolver is null or the call throws.
     */
    public int deleteAll() {
        int i = 0;
        try {
            if (canDelete() && resolver != null) {
                synchronized (resolver) {
                    i = MAMContentResolverManagement.delete(resolver, baseUri, null, null);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Need to fix " + e.getMessage());
        }
        return i;
    }

    /**
     * Counts rows whose _identity column equals id, not _id. It uses a local cursor that shadows
     * the field, so the shared cursor and its position are untouched. Returns 0 on any failure.
     */
    public int countById(long id) {
        Cursor cursor = null;
        int result = 0;
        try {
            synchronized (resolver) {
                String[] tokens = {"" + id};
                cursor = MAMContentResolverManagement.query(resolver, baseUri, null, "_identity=?", tokens, null);
                if (cursor != null) {
                    result = cursor.getCount();
                    cursor.close();
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Error in count: " , e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Returns 0 when no query has run or the shared cursor has been closed, for example after
     * loadById or after next() passed the last row.
     */
    public int count() {
        int i = 0;
        if (cursor != null && !cursor.isClosed())
            i = cursor.getCount();
        return i;
    }

    /**
     * Same pattern as countById, with a caller-supplied selection and arguments.
     */
    public int countWhere(String where, String[] args) {
        Cursor cursor = null;
        int result = 0;
        try {
            synchronized (resolver) {
                cursor = MAMContentResolverManagement.query(resolver, baseUri, null, where, args, null);
                if (cursor != null) {
                    result = cursor.getCount();
                    cursor.close();
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG,  "Error in count: " , e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Every put* writes into values only when the key is in validColumns. Other keys are dropped
     * without notice, so a column missing from the whitelist never reaches insert or update.
     */
    protected void putBoolean(String key, Boolean b) {
        if (validColumns.contains(key)) values.put(key, b);
    }

    protected void putByte(String key, Byte b) {
        if (validColumns.contains(key)) values.put(key, b);
    }

    protected void putDouble(String key, Double v) {
        if (validColumns.contains(key)) values.put(key, v);
    }

    protected void putFloat(String key, Float v) {
        if (validColumns.contains(key)) values.put(key, v);
    }

    protected void putInteger(String key, Integer i) {
        if (validColumns.contains(key)) values.put(key, i);
    }

    protected void putLong(String key, Long l) {
        if (validColumns.contains(key)) values.put(key, l);
    }

    protected void putShort(String key, Short s) {
        if (validColumns.contains(key)) values.put(key, s);
    }

    protected void putString(String key, String s) {
        if (validColumns.contains(key)) values.put(key, s);
    }

    protected void putBlob(String key, byte[] b) {
        if (validColumns.contains(key)) values.put(key, b);
    }

    /**
     * Later puts for this key are ignored; a value already put stays in values.
     */
    public void removeColumn(String key) {
        validColumns.remove(key);
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * null asks for all columns. Subclasses override it to narrow loadById, get, searchSorted and
     * searchByPath; querySorted always passes null.
     */
    public String[] getProjection() {
        return null;
    }

    public void setBaseUri(Uri uri) {
        this.baseUri = uri;
    }

    protected long now() {
        return System.currentTimeMillis();
    }

    /**
     * Id of the current row, parsed from the Uri's last path segment; a Uri ending in /42 gives
     * 42. That is the row last bound by a query (when its result has an _id column) or the last
     * insert, whichever came later. Returns -1 before either, or when the last insert returned null.
     */
    public long getId() {
        if (this.currentUri != null) return TypeUtils.parseLong(currentUri.getLastPathSegment());
        else return -1;
    }

    /**
     * Gated by canDelete, and a refused insert leaves currentUri as it was. Otherwise currentUri
     * becomes the returned row Uri. If that is null, getId() gives -1 and the result is false.
     */
    public boolean insert() {
        boolean success = canDelete();
        if (success && resolver != null) {
            synchronized (resolver) {
                success = false;
                currentUri = MAMContentResolverManagement.insert(resolver, baseUri, values);
                if (currentUri != null) success = true;
            }
        }
        return success;
    }

    /**
     * Ids of 0 or less are refused with a warning. The row is bound, then the finally block closes
     * the cursor every time. Afterwards the bound fields can be read, but moveTo, next and count
     * have nothing left to work on.
     */
    public boolean loadById(long idValue) {
        boolean ret = false;
        try {
            if (idValue > 0) {
                synchronized (resolver) {
                    if (cursor != null) cursor.close();
                    Uri uri = Uri.withAppendedPath(baseUri, "" + idValue);
                    cursor = MAMContentResolverManagement.query(resolver, uri, getProjection(), null, null, null);
                    if (moveToFirstSafe()) ret = bindSafely();
                }
            } else {
                SecureLog.warn(TAG, "Id field must be positive!");
            }
        } catch (IllegalArgumentException ex) {
            SecureLog.error(TAG, "IllegalArgumentException Error in query: " , ex);
            if (cursor != null) close();
        } catch (DatabaseObjectNotClosedException ex) {
            SecureLog.error(TAG, "SQLite threw DatabaseObjectNotClosedException on query: " , ex);
            if (cursor != null) close();
        } catch (Exception ex) {
            SecureLog.error(TAG, "SQLite threw Exception on query: " , ex);
            if (cursor != null) close();
        } finally {
            if (cursor != null) close();
        }
        return ret;
    }

    /**
     * The id is appended as a path segment and no selection is sent, so the provider's Uri
     * matching decides which rows go. Returns the deleted count, or 0 when refused or failing.
     */
    public int deleteById(long idValue) {
        int i = 0;
        try {
            if (canDelete() && resolver != null) {
                synchronized (resolver) {
                    Uri uri = Uri.withAppendedPath(baseUri, "" + idValue);
                    i = MAMContentResolverManagement.delete(resolver, uri, null, null);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG,  "Need to fix " + e.getMessage());
        }
        return i;
    }

    /**
     * -1 is what getId() returns when there is no current row, so it yields 0 without a call. The
     * current values are written, so the put* calls must come first.
     */
    public int updateById(long idValue) {
        int i = 0;
        if (idValue == -1)
            return i;
        try {
            if (canUpdate() && resolver != null) {
                synchronized (resolver) {
                    Uri uri = Uri.withAppendedPath(baseUri, "" + idValue);
                    i = MAMContentResolverManagement.update(resolver, uri, values, null, null);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Need to fix " + e.getMessage());
        }
        return i;
    }

    /**
     * Jumps to an absolute row and binds it. An out-of-range index returns false and, unlike
     * next(), leaves the cursor open.
     */
    public boolean moveTo(int index) {
        boolean success = false;
        if (moveToPositionSafe(index))
            success = bindSafely();
        return success;
    }

    /**
     * Queries every row at baseUri with no selection or sort. Only IllegalArgumentException is
     * caught here; other exceptions from the query reach the caller.
     */
    public boolean get() {
        synchronized (resolver) {
            if (cursor != null) cursor.close();
            boolean success = false;
            try {
                // Do the query
                cursor = MAMContentResolverManagement.query(resolver, baseUri, getProjection(), null, null, null);
                // Move to the first entry
                success = moveToFirstSafe();
            } catch (IllegalArgumentException ignore) {
                SecureLog.error(TAG,
                        "Error in query: " + baseUri , ignore);
            }
            // Bind the first entry if there is one
            return success && bindSafely();
        }
    }

    /**
     * Needs a cursor that is not null. After loadById, or after next() passes the end, the field
     * is null and this throws NullPointerException.
     */
    public int getPosition() {
        return cursor.getPosition();
    }

    /**
     * Moves to the next row without binding it.
     */
    public boolean moveToNext() {
        return moveToNextSafe();
    }

    /**
     * At the end moveToNextSafe has already closed the cursor, so a while (next()) loop finishes
     * with no cursor left open.
     */
    public boolean next() {
        return moveToNextSafe() && bindSafely();
    }

    /**
     * @param callback To be notified about changes in the data
     */
    public void registerObserver(ContentObserver callback) {
        if (cursor != null) cursor.registerContentObserver(callback);
    }

    /**
     * orderBy is passed through ContentProviderUtil.checkOrderByWhiteList before it reaches the
     * query. The projection here is always null, not getProjection(), and both caught exception
     * kinds end in false.
     */
    public boolean querySorted(String where, String[] args, String orderBy, String groupBy) {
        synchronized (resolver) {
            if (cursor != null) cursor.close();
            String sortOrder = ContentProviderUtil
                    .checkOrderByWhiteList(orderBy);
            boolean activeMoveFirst = false;
            try {
                cursor = MAMContentResolverManagement.query(resolver, baseUri,
                        null, where, args, sortOrder, null);
                activeMoveFirst = moveToFirstSafe();
            } catch (IllegalArgumentException ignore) {

                SecureLog.error(TAG,  "Error in query: "
                        + baseUri + " search: ", ignore);
            } catch (Exception e) {
                SecureLog.error(TAG, "Error in query: "
                        + baseUri + " search: ");
            }
            return activeMoveFirst && bindSafely();
        }
    }

    /**
     * Before binding, currentUri is rebuilt from the row's _id, so a row whose _id is 42 makes
     * getId() return 42. Without an _id column, currentUri keeps its previous value. Cursor index
     * and state errors return false.
     */
    protected boolean bindSafely() {
        try {
            int idColumn = cursor.getColumnIndex("_id");
            if (idColumn >= 0) currentUri = ContentUris.withAppendedId(baseUri, cursor.getLong(idColumn));
            return bindCurrent();
        } catch (CursorIndexOutOfBoundsException ignore) {
            SecureLog.error(TAG , "safeBindFrom() -  Exception: "
                    + ignore.toString());
        } catch (IllegalStateException ignore) {
            SecureLog.error(TAG , "safeBindFrom() - Exception: "
                    + ignore.toString());
            ignore.printStackTrace();
        }
        return false;
    }

    /**
     * Queries only when DeviceUtil.isValritorApp() is true. Otherwise the old cursor is closed but
     * not replaced, so count() gives 0 and the result is false.
     */
    public boolean searchSorted(String where, String[] args, String orderBy) {
        synchronized (resolver) {
            if (cursor != null) cursor.close();
            String sortOrder = ContentProviderUtil
                    .checkOrderByWhiteList(orderBy);
            boolean activeMoveFirst = false;
            try {
                if (DeviceUtil.isValritorApp()) {
                    cursor = MAMContentResolverManagement.query(resolver, baseUri, getProjection(),
                            where, args, sortOrder);
                    activeMoveFirst = moveToFirstSafe();
                }
            } catch (IllegalArgumentException ignore) {
                SecureLog.error(TAG, "Error in query: "
                        + baseUri + " search: " + where , ignore);
            } catch (Exception e) {
                SecureLog.error(TAG, "Error in query: "
                        + baseUri + " search: " + where);
            }
            return activeMoveFirst && bindSafely();
        }
    }

    /**
     * The term goes through LikeEscaper.stripSeparators and becomes one path segment after search.
     * The query then targets baseUri/search/term with no selection, leaving the matching to the
     * provider's path handling.
     */
    public boolean searchByPath(String searchTerm, String orderBy) {
        synchronized (resolver) {
            if (cursor != null) cursor.close();
            // Path search only queries baseUri + "search"
            Uri uri = Uri.withAppendedPath(baseUri, SEARCH_PATH);
            uri = Uri.withAppendedPath(uri, LikeEscaper.stripSeparators(searchTerm));
            boolean activeMoveFirst = false;
            try {
                cursor = MAMContentResolverManagement.query(resolver, uri, getProjection(),
                        null, null, ContentProviderUtil.checkOrderByWhiteList(orderBy));
                activeMoveFirst = moveToFirstSafe();
            } catch (IllegalArgumentException ignore) {
                SecureLog.error(TAG, "Error in query: "
                        + uri + " search: " + searchTerm , ignore);
            }
            return activeMoveFirst && bindSafely();
        }
    }

    /**
     * The caller's selection and arguments go straight to the provider. Returns the deleted count,
     * or 0 when refused or failing.
     */
    public int deleteWhere(String where, String[] args) {
        int ret = 0;
        try {
            if (canDelete() && resolver != null) {
                synchronized (resolver) {
                    ret = MAMContentResolverManagement.delete(resolver, baseUri, where, args);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG,  "Need to fix " + e.getMessage());
        }
        return ret;
    }

    /**
     * Gated by canUpdate. Writes the current values to every row the selection matches, so the
     * put* calls must come first.
     */
    public int updateWhere(String where, String[] args) {
        int ret = 0;
        try {
            if (canUpdate() && resolver != null) {
                synchronized (resolver) {
                    ret = MAMContentResolverManagement.update(resolver, baseUri, values, where, args);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Need to fix " + e.getMessage());
        }
        return ret;
    }

    public void unregisterObserver(ContentObserver callback) {
        if (cursor != null) cursor.unregisterContentObserver(callback);
    }

    public void setCloseWhenEmpty(boolean set) {
        closeWhenEmpty = set;
    }

    public Uri getBaseUri() {
        return baseUri;
    }

    /**
     * Every query method calls this right after its query. With closeWhenEmpty set, an empty
     * result closes and nulls the cursor and the caller returns false; with it cleared, an empty
     * cursor stays open. An exception closes the cursor either way.
     */
    protected boolean moveToFirstSafe() {
        boolean isBold = false;
        try {
            if (cursor != null) {
                isBold = cursor.moveToFirst();
                if (!isBold && closeWhenEmpty) cursor.close();
            }
        } catch (Exception ignore) {
            SecureLog.error(TAG, "toFirst() - Exception:  " + ignore.toString());
            close();
        } finally {
            if (!isBold && closeWhenEmpty) close();
        }
        return isBold;
    }
}
