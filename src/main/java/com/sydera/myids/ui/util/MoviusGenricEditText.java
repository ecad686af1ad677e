/*
 * A MAMEditText subclass that adds no behaviour. Each constructor passes its arguments straight to
 * the matching superclass constructor, so the view can be created from code or inflated from
 * layout XML.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.util.AttributeSet;

import com.microsoft.intune.mam.client.widget.MAMEditText;

public class MoviusGenricEditText extends MAMEditText {

    public MoviusGenricEditText(Context context) {
        super(context);
    }

    public MoviusGenricEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoviusGenricEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MoviusGenricEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
