/*
 * Runs a content provider query on a background thread and hands the resulting cursor to a
 * callback. start() packs the selection, arguments and sort order into an intent, sets up one
 * shared instance as the handler for its action, and enqueues the intent with
 * BackProcessorService. runAction() reads those extras back and calls loadCursor(), which queries,
 * registers the observer and fires the listener. The cursor, listener and observer live in fields
 * of that single static instance, so a later start() replaces them before its own load runs. The
 * query target comes from getUri() and getProjection(), which return null in this class.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;

import app.ui.callbacks.CursorCallback;

public class CursorLoaderService extends BaseServiceAction
{
	private static final String ACTION_LOAD_MODEL = "com.sydera.myids.service.action.loadModel";
	
	private static final String TAG = "ModelLoader";
	
	private Context context;
	
	/**
	 * The handler registered for ACTION_LOAD_MODEL; after the first call, start() writes each new
	 * cursor, listener and observer into this object.
	 */
	private static CursorLoaderService instance;
	
	protected Cursor cursor = null;
    protected CursorCallback listener;
    protected ContentObserver observer;
    
	/**
	 * Kept from the last loadCursor() call so reload() can repeat the same query.
	 */
	protected String selection = null;
	protected String[] selectionArgs = null;
	protected String sortOrder = null;
	
	public CursorLoaderService(Cursor cursor, CursorCallback listener, ContentObserver observer)
	{
		this.cursor = cursor;
		this.listener = listener;
		this.observer = observer;
	}
	
	/** Start a cursor load background worker
	 *
	 * @param context  The application context
	 * @param cursor   The model
	 * @param listener The callback fired when data is populated
	 */
	public static void start(Context context, Cursor cursor, CursorCallback listener, ContentObserver observer, String selection,
							String[] selectionArgs, String sortOrder)
	{

		Intent intent = new Intent(context, BackProcessorService.class);
		intent.setAction(ACTION_LOAD_MODEL);
		intent.putExtra("com.sydera.myids.service.extra.SEARCH", selection);
		intent.putExtra("com.sydera.myids.service.extra.SELARGS", selectionArgs);
		intent.putExtra("com.sydera.myids.service.extra.SORT", sortOrder);
		// Only the first call creates the handler. Later calls hand their cursor, listener and
		// observer to that same instance.
		if (!BackProcessorService.hasHandler(ACTION_LOAD_MODEL))
		{
			instance = new CursorLoaderService(cursor, listener, observer);
			BackProcessorService.registerHandler(ACTION_LOAD_MODEL, instance);
		}
		else if (instance != null)
		{
			instance.cursor = cursor;
			instance.listener = listener;
			instance.observer = observer;
		}
		// The load is deferred; runAction() later reads the same three extra keys from the queued
		// intent.
		BackProcessorService.enqueueAction(context, intent);

	}
	
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void runAction(Bundle rndSeed)
	{
		// Stored in a field so reload() can reuse it; a reload() before any runAction() passes a
		// null context, and loadCursor() then does nothing.
		context = MyIDsApplication.getContext();
		String search = rndSeed.getString("com.sydera.myids.service.extra.SEARCH");
		String[] args = rndSeed.getStringArray("com.sydera.myids.service.extra.SELARGS");
		String sort = rndSeed.getString("com.sydera.myids.service.extra.SORT");
		loadCursor(context, search, args, sort);
	}
	
	protected String[] getProjection()
	{
		return null;
	}
	
	protected Uri getUri()
	{
		return null;
	}

    /**
     * Load Cursor data from the content provider
     * 
     * @param context
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     */
    public void loadCursor(final Context context, final String selection, final String[] selectionArgs,
                           final String sortOrder)
    {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (context != null)
                {
                	// Overwrites the shared cursor field, so closeCursor() afterwards acts on this
                	// newest cursor.
                	cursor = MAMContentResolverManagement.query(context.getContentResolver(),
                            getUri(), getProjection(), selection, 
                            selectionArgs, sortOrder);
                	
                    if (cursor != null && observer != null)
                    {
                    	cursor.registerContentObserver(observer);
                    }
                    
                    if (cursor != null && listener != null)
                    {                    	
                    	// Positions on the first row before the callback; on an empty result
                    	// moveToFirst() returns false and the listener still receives the cursor.
                    	cursor.moveToFirst();
                        listener.onCursorLoaded(cursor);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Reruns the last query with the stored context and arguments; the new cursor replaces the
     * field.
     */
    public void reload()
    {
        loadCursor(context, selection, selectionArgs, sortOrder);
    }
	
    /**
     * Unregisters the observer before closing, and expects a cursor to have been loaded or passed
     * in.
     */
    public void closeCursor()
    {
        if(observer != null)
        {
            cursor.unregisterContentObserver(observer);
        }
        cursor.close();
    }
}
