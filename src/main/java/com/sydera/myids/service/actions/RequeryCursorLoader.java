/*
 * Re-runs a sorted call-record search on a new thread and hands the model to a listener. The
 * model, listener and observer are passed to ModelLoadTask's constructor. The query fields are
 * inherited and are set by requery before each thread starts.
 */
package com.sydera.myids.service.actions;

import android.database.ContentObserver;

import com.sydera.myids.util.ContentContainer;
import app.contact.CallRecord;
import app.ui.callbacks.CursorCallback;

public class RequeryCursorLoader extends ModelLoadTask {

    /**
     * Last query execution time.
     */
    private long lastQueryTime;

    public RequeryCursorLoader(ContentContainer model, CursorCallback listener, ContentObserver observer) {
        super(model, listener, observer);
    }

    /**
     * The query fields are set before the thread starts; the worker uses this call's own values. Each
     * call starts a new thread.
     */
    public void requery(final String search, final String[] selectionArgs, final String sortOrder, long lastTime) {
        this.search = search;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        this.lastQueryTime = lastTime;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A CallRecord model is closed first, then told not to close when empty and
                // searched again with the new query. Other model types are neither closed nor
                // searched, but they still go to the listener and the observer.
                ContentContainer tmp = model;
                if (tmp instanceof CallRecord) {
                    tmp.close();
                }
                if (model != null) {
                    model.setCloseWhenEmpty(false);
                }

                if (model instanceof CallRecord) {
                    model.searchSorted(search, selectionArgs, sortOrder);
                }

                if (listener != null) {
                    // This runs on the worker thread, so a listener that touches views has to move
                    // that work to the UI thread.
                    listener.onContactSelected(model);
                }

                if (model != null && observer != null) {
                    // The observer is registered after the listener has received the model, once
                    // for each requery call.
                    model.registerObserver(observer);
                }
            }
        }).start();
    }
}
