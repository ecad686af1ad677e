/*
 * An AppCompatAutoCompleteTextView subclass with no behaviour of its own. Its three constructors
 * forward to the matching superclass constructors, so it can be built in code or inflated from
 * layouts.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class SuggestionTextView extends AppCompatAutoCompleteTextView {
    public SuggestionTextView(Context context) {
        super(context);
    }

    public SuggestionTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SuggestionTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }
}
