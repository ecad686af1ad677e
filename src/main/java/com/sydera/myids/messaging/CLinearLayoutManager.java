/*
 * Supplies a RecyclerView layout manager that behaves as LinearLayoutManager but opts out of
 * predictive item animations, so item changes are animated without predicted positions.
 */
package com.sydera.myids.messaging;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager whose supportsPredictiveItemAnimations override always answers false; the constructors only pass their
 * arguments to the superclass.
 */
public class CLinearLayoutManager extends LinearLayoutManager {

    public CLinearLayoutManager(Context context) {
        super(context);
    }

    public CLinearLayoutManager(Context context, int orientation,
                                boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CLinearLayoutManager(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public boolean supportsPredictiveItemAnimations() {
        // With false, RecyclerView does not run a pre-layout pass to place items that are about to
        // appear or disappear.
        return false;
    }
}
