package com.sydera.branding.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.util.Log;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

import java.util.HashSet;

import app.branding.AppConfig;
import app.log.SecureLog;
import net.sqlcipher.database.SQLiteException;

/**
 * Base for a record tied to one content Uri. Subclasses copy a cursor row into fields and fields
 * into values. Setters record column names in changedColumns so updates can send only those
 * columns.
 */
public abstract class ProviderRecord {

    // =============================================================
    // = ContentContainer
    // =============================================================

    public String[] getProjection() {
        // Null asks the provider for all columns.
        return null;
    }

    protected abstract boolean readFromCursor();
    protected abstract boolean fillAllValues();

    private static final String TAG = "ContentContainer";

    protected Uri baseUri;    
    protected ContentValues values;
    protected HashSet<String> changedColumns;
    protected Cursor cursor; // main cursor used to walk through results
    protected ContentResolver resolver;
    
    /** Determines if the cursor should be closed when moving to the first row finds no results
     */
    protected boolean closeWhenEmpty = true; 

    protected Uri lastUri; // the most recently created Uri for this container

    /**
     * Private, so subclasses have to go through the baseUri constructor.
     */
    private ProviderRecord() {    	
    }

    /**
     * Constructor.  This should always have a baseUri set or specified!
     * 
     * @param baseUri
     */
    public ProviderRecord(Uri baseUri) {
        changedColumns = new HashSet<String>();
        // The application context must be set in AppConfig before any record is built.
        resolver = AppConfig.getContext().getContentResolver();
        this.baseUri = baseUri;
    }

    public Cursor getCursor(){
        return cursor;
    }

    /**
     * Registers an observer for this ProviderRecord that will be notified when there are changes to the cursor
     * @param observer
     */
    public void registerObserver(ContentObserver observer) {
        if(cursor != null) {
            cursor.registerContentObserver(observer);
        }
    }

    /**
     * Removes an observer that has been registered from the cursor.
     * @param observer
     */
    public void unregisterObserver(ContentObserver observer) {
        if(cursor != null) {
            cursor.unregisterContentObserver(observer);
        }
    }

    public void setCloseWhenEmpty(boolean close) {
        closeWhenEmpty = close;
    }

    public void setBaseUri(Uri baseUri) {
        this.baseUri = baseUri;
    }

    public Uri getBaseUri() {
        return baseUri;
    }

    /**
     * Moves the cursor within the result collection to the specified position
     *
     * @param position to move to
     * @return whether or not the move was successful
     */
    private boolean moveToPositionSafely(int position) {
        // Rejects an out-of-range position before moving: with count 3, only 0 to 2 are accepted.
        if ((cursor == null) || (cursor.getCount() <= position) || (position < 0)) {
            return false;
        }
        try {
            return cursor.moveToPosition(position);
        } catch (IllegalStateException ise) {
            SecureLog.error(TAG, "exception :" + ise.getMessage());
        }
        return false;
    }

    /**
     * Loads the current row with the information in the cursor at the current position
     *
     * @return the load was successfully
     */
    private boolean loadCurrentRow() {
        try {
            // Exceptions thrown while reading the row are reported as false.
            return readFromCursor();
        } catch (CursorIndexOutOfBoundsException ce) {
            ce.printStackTrace();
        } catch (SQLiteException ste) {
            SecureLog.error(TAG, "exception :" + ste.getMessage());
        }
        return false;
    }

    /**
     * Moves the cursor to the next entry in the row, closing it when there is none
     * 
     * @return whether or not the move was successful
     */
    private boolean moveToNextRow() {
        boolean rowFound = false;
        if(cursor != null){
            rowFound = cursor.moveToNext();
            if(!rowFound) {
                // Running past the last row closes the cursor and drops the reference, so
                // getCount() then returns 0 and observers registered on that cursor stop receiving
                // changes.
                closeCursor();
            }
        }
        return rowFound;
    }

    /**
     * Moves the cursor to the first row in the result set
     * 
     * @return whether or not the move was successful
     */
    public boolean moveToFirstRow() {
        boolean rowFound = false;
        if (cursor != null) {
            rowFound = cursor.moveToFirst();
            // Closes the cursor but keeps the reference, which is why getCount() also checks
            // isClosed().
            if(!rowFound && closeWhenEmpty) {
                cursor.close();
            }
        }
        return rowFound;
    }

    /**
     * Moves to the cursor to the requested position and loads the current row with data
     * 
     * @param position of the cursor to move to
     * @return whether or not the move was successful
     */
    public boolean moveToPositionAndLoad(int position) {
        if(moveToPositionSafely((position))){
            return loadCurrentRow();
        } else {
            return false;
        }
    }

    /**
     * Moves the cursor to the next position and loads the current row with data
     * 
     * @return whether or not the move was successful
     */
    public boolean moveToNextAndLoad() {
        // Short-circuits, so nothing is loaded when there is no next row.
        return (moveToNextRow() && loadCurrentRow());
    }

    protected boolean fillChangedValues() {
        // The default sends every column. Subclasses override this to send only changed columns.
        return fillAllValues();
    }
    protected void putBoolean(String name, Boolean value) {
        // Writes only columns marked as changed. values must already have been created by the
        // caller.
        if (changedColumns.contains(name)) {
            values.put(name, value);
        }
    }

    protected void putByte(String name, Byte value) {
        if (changedColumns.contains(name)) {
            values.put(name, value);
        }
    }

    protected void putDouble(String name, Double value) {
        if (changedColumns.contains(name)) {
            values.put(name, value);
        }
    }

    protected void putFloat(String name, Float value) {
        if (changedColumns.contains(name)) {
            values.put(name, value);
        }
    }

    protected void putInteger(String name, Integer value) {
        if (changedColumns.contains(name)) {
            values.put(name, value);
        }
    }

    protected void putLong(String name, Long value) {
        if (changedColumns.contains(name)) {
            values.put(name, value);
        }
    }

    protected void putShort(String name, Short value) {
        if (changedColumns.contains(name)) {
            values.put(name, value);
        }
    }

    protected void putString(String name, String value) {
        if (changedColumns.contains(name)) {
            values.put(name, value);
        }
    }

    protected void putBlob(String name, byte[] value) {
        if (changedColumns.contains(name)) {
            values.put(name, value);
        }
    }

    /**
     * Public method used to fully close the cursor
     */
    public void closeCursor() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = null;
    }

    /**
     * Returns the number of entries in the result cursor represented by this container.
     *
     * @return number of items that match the request's query parameters
     */
    public int getCount() {
        int countReturn = 0;
        if (cursor != null && !cursor.isClosed()) {
            countReturn = cursor.getCount();
        }
        return countReturn;
    }

    /**
     * Returns the number of entries in the result cursor represented by the specified where clause.
     *
     * @param where ie: "_id > 13"
     * @return number of items that match the request's query parameters
     */
    public int countWhere(String where, String[] whereArgs) {
        int ret = 0;
        if(resolver != null){
            // Every resolver call locks the resolver, so records using the same instance don't
            // interleave queries and writes.
            synchronized (resolver) {
                Cursor c = MAMContentResolverManagement.query(resolver, baseUri, null, where, whereArgs, null);
                if (c != null) {
                    ret = c.getCount();
                    c.close();
                }
            }
        }
        return ret;
    }

    /**
     * Deletes the entry from the database using the id string provided
     *
     * @param id _id of the entry to be deleted
     * @return the number of rows affected (should be 1 if successful)
     */
    public int deleteById(long id) {
    	int count = 0;
    	// The delete goes ahead only if fillAllValues() succeeds, even though values are never
    	// sent.
    	if (fillAllValues()) {
	        if(resolver != null){
	            synchronized (resolver) {
	            	String idString = "" + id;
	                Uri deleteUri = Uri.withAppendedPath(baseUri, idString);
                    count = MAMContentResolverManagement.delete(resolver, deleteUri, null, null);
	            }
	        }
    	}
        return count;
    }

    /**
     * Delete entries from the database using the specified where clause
     *
     * @param where ie: "_id = ? "
     * @param whereArgs Strings that match the ?
     * @return the number of rows affected
     */
    public int deleteWhere(String where, String[] whereArgs) {
        int count = 0;
    	if (fillAllValues()) {
	        if(resolver != null){
	            synchronized (resolver){
                    count = MAMContentResolverManagement.delete(resolver, baseUri, where, whereArgs);
	            }
	        }
    	}
        return count;
    }

    /**
     * This is dangerous so be careful... it deletes all entries at the base Uri
     *
     * @return the number of rows affected
     */
    public int deleteAll() {
        int count = 0;
    	if (fillAllValues()) {
	        if(resolver != null){
	            synchronized (resolver) {
                    count = MAMContentResolverManagement.delete(resolver, baseUri, null, null);
	            }
	        }
    	}
        return count;
    }

    /**
     * Provides a protected/public interface for clearing the DirtyFlag
     *
     * @param fieldName of flag to clear
     */
    public void clearChangedColumn(String fieldName) {
        changedColumns.remove(fieldName);
    }

    /**
     * Queries the base Uri again, moves the cursor to the first place and loads the current entry.
     * 
     * This is synchronized on the resolver so that different positions on the cursor do not
     * collide when working with different but related record instances.
     * 
     * @return whether or not the either of the operations was successful
     */
    public boolean requery() {
        // There is no null check on resolver here, so synchronizing on a null resolver throws
        // NullPointerException.
        synchronized (resolver) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = MAMContentResolverManagement.query(resolver, baseUri, getProjection(), null, null, null);
            return moveToFirstRow() && loadCurrentRow();
        }
    }

    /**
     * Convenience method for loading a value using its id, appended to the base Uri.
     * 
     * @param id 
     * @return whether or not the cursor was successfully filled with the data
     */
    public boolean loadById(long id) {
    	// Zero and negative ids are rejected without querying.
    	if(id > 0) {
	        synchronized (resolver) {
	        	String idString = "" + id;
	            Uri findUri = Uri.withAppendedPath(baseUri, idString);
	            closeCursor();
	            cursor = MAMContentResolverManagement.query(resolver,findUri,getProjection(),null,null,null);
	            boolean success = moveToFirstRow();
	            if (success) {
	                success = loadCurrentRow();
	            }
	            // The cursor is closed before returning, so after this only the loaded fields hold
	            // data and getCount() returns 0.
	            closeCursor();
	            return success;
	        }
    	} else {
    		Log.w(TAG, "Id field must be positive!");
    		return false;
    	}
    }
    
   
    
    /**
     * Returns the id of the last inserted row, otherwise returns -1
     */

    public long getUriId(){
    	// Parses the last segment of the inserted Uri, so ".../Greeting/42" gives 42. A
    	// non-numeric segment throws NumberFormatException.
    	return (lastUri != null)?Long.parseLong(lastUri.getLastPathSegment()):-1;
    }

    /**
     * Loads rows from the container's base URI based on the where clause
     * 
     * @param where ie: "_id < ? "
     * @param whereArgs argument to match ?
     * @param orderBy ie: "_id ASC"
     *
     * @return whether or not the cursor was successfully filled with the data
     */
    public boolean loadWhere(String where, String[] whereArgs, String orderBy) {
        synchronized (resolver) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = MAMContentResolverManagement.query(resolver, baseUri, getProjection(), where, whereArgs, orderBy);
            return moveToFirstRow() && loadCurrentRow();
        }
    }

    public int updateById(long id) {
        int count = 0;
    	// Only -1 is rejected here, unlike loadById, which rejects every non-positive id.
    	if(id == -1) return count;
        
        // If nothing has changed, no update is sent and 0 is returned.
        if(fillChangedValues()) {
            if(resolver != null){
                synchronized (resolver) {
                	String idString = "" + id;
                    Uri editUri = Uri.withAppendedPath(baseUri, idString);                    
                    count = MAMContentResolverManagement.update(resolver, editUri, values, null, null);
                }
            }
        }
        return count;
    }

    public int updateWhere(String where, String[] whereArgs) {
        int count = 0;
        if(fillChangedValues()) {
        	if(resolver != null){
	            synchronized (resolver) {
                    count = MAMContentResolverManagement.update(resolver, baseUri, values, where, whereArgs);
	            }
        	}
        }
        return count;
    }

    public boolean insertRow(){
        boolean success = fillAllValues();
        if(success && resolver != null) {
            synchronized (resolver) {
            // Insert counts as successful only when a Uri comes back. That Uri is kept in lastUri
            // for getUriId().
            lastUri = MAMContentResolverManagement.insert(resolver, baseUri, values);
        	success = lastUri != null? true : false;
            }
        }
        return success;
    }
}
