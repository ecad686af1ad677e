/*
 * Loads a ContentContainer query away from the caller's thread through BackProcessorService.
 * startLoadModel packs the search, selection args and sort order into an Intent and registers one
 * shared handler instance; later calls only replace its model, listener and observer. runAction
 * reads the extras back, and loadModel runs the query on a new thread, then registers the observer
 * and notifies the listener. reload repeats the last query, and release unregisters the observer
 * and closes the model.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;

import app.ui.callbacks.CursorCallback;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.ContentContainer;

public class ModelLoadTask extends BaseServiceAction {
    private static final String ACTION_LOAD_MODEL = "com.sydera.myids.service.action.loadModel";
    private static final String TAG = "ModelLoader";
    
    protected String search = null;
    protected String[] selectionArgs = null;
    protected String sortOrder = null;
    protected ContentContainer model;
    protected ContentObserver observer;
    protected CursorCallback listener;
    private Context context;
    /**
     * This is the single handler registered for the action; later starts retarget it instead of
     * registering another.
     */
    private static ModelLoadTask instance;
    
    public ModelLoadTask(ContentContainer model, CursorCallback listener, ContentObserver observer) {
        this.model = model;
        this.listener = listener;
        this.observer = observer;
    }

    /*
     * Load a model object in a thread to avoid blocking caller thread. The
     * optional listener is called if/when model data is ready.
     */
    public static void startLoadModel(final Context context, final ContentContainer model, final CursorCallback listener, final ContentObserver observer, final String search, final String[] selectionArgs, final String sortOrder) {
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_LOAD_MODEL);
        intent.putExtra("com.sydera.myids.service.extra.SEARCH", search);
        intent.putExtra("com.sydera.myids.service.extra.SELARGS", selectionArgs);
        intent.putExtra("com.sydera.myids.service.extra.SORT", sortOrder);
        // Because one instance serves every queued action, each action runs against whichever
        // model, listener and observer were set last.
        if(!BackProcessorService.hasHandler(ACTION_LOAD_MODEL)) {
            instance = new ModelLoadTask(model, listener, observer);
            BackProcessorService.registerHandler(ACTION_LOAD_MODEL, instance);
        } else if (instance != null) {
            instance.model = model;
            instance.listener = listener;
            instance.observer = observer;
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle data) {
        context = MyIDsApplication.getContext();
        loadModel(data.getString("com.sydera.myids.service.extra.SEARCH"), data.getStringArray("com.sydera.myids.service.extra.SELARGS"), data.getString("com.sydera.myids.service.extra.SORT"));
    }
    
    public void loadModel(String search, String[] selectionArgs, String sortOrder) {
        this.search = search;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        // The query runs on a fresh thread, so the listener is called on that thread, not on the
        // caller's.
        new java.lang.Thread(new Runnable() {

            public void run() {
                //1. Load the data
                model.setCloseWhenEmpty(false);
                model.searchSorted(ModelLoadTask.this.search, ModelLoadTask.this.selectionArgs, ModelLoadTask.this.sortOrder);

                //2. Register observer
                if(observer!=null)
                    model.registerObserver(observer);

                //3. Notify listener
                if(listener!=null) {
                    listener.onContactSelected(model);
                }
            }
        }).start();

    }

    /**
     * This repeats the query with the values stored by the last loadModel call; before any load
     * they are all null.
     */
    public void reload() {
        this.loadModel(search, selectionArgs, sortOrder);
    }

    /**
     * The observer is unregistered only when one was given, matching the conditional registration
     * in loadModel.
     */
    public void release() {
        if(observer!=null)
            model.unregisterObserver(observer);
        model.close();
    }
}
