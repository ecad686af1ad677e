/*
 * Shows every item of an Adapter as a child of a WrappingLayout, creating each item view anew on
 * every data change. Nothing is recycled between rebuilds. It registers its own observer on the
 * adapter, which rebuilds on onChanged and clears the children on onInvalidated. Both events are
 * forwarded to an optional outside observer set with setObserver.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;

public class HorizontalFlowAdapterView extends WrappingLayout {

    private Adapter adapter;
    private DataSetObserver observer;

    public HorizontalFlowAdapterView(Context context) {
        super(context);
    }

    public HorizontalFlowAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalFlowAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each rebuild ends with the outside observer's onChanged. An adapter change therefore
     * notifies it twice, once here through onDataChanged and once in adapterObserver.
     */
    protected void rebuildViews() {
        removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View v = adapter.getView(i, null, this);
                addView(v, i);
            }
        }
        if (observer != null) {
            observer.onChanged();
        }
    }

    /**
     * Re-setting the same adapter unregisters it, re-registers it and rebuilds, so the outside
     * observer sees onChanged before onInvalidated.
     */
    public void resetAdapter() {
        if (adapter != null) {
            setAdapter(adapter);
        }
        if (observer != null) {
            observer.onInvalidated();
        }
    }

    protected void onDataChanged() {
        rebuildViews();
    }


    private final DataSetObserver adapterObserver = new DataSetObserver() {
        public void onChanged() {
            HorizontalFlowAdapterView.this.onDataChanged();
            if (observer != null) {
                observer.onChanged();
            }
        }
        public void onInvalidated() {
            HorizontalFlowAdapterView.this.removeAllViews();
            if (observer != null) {
                observer.onInvalidated();
            }
        }
    };

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * The previous adapter is unregistered first so that its later changes no longer rebuild this
     * view.
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter  != null) {
            this.adapter.unregisterDataSetObserver(adapterObserver);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(adapterObserver);
        }
        rebuildViews();
    }

    public void setObserver(DataSetObserver observer) {
        this.observer = observer;
    }
}
