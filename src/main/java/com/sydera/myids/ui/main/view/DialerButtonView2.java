/*
 * A LinearLayout that inflates the dialer button layout into itself and reads two strings from its
 * XML attributes, the one at index 1 into primaryText and the one at index 0 into secondaryText.
 */
package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.sydera.multilineforintune.R;

public class DialerButtonView2 extends LinearLayout {
    private String primaryText;
    private String secondaryText;
    private Context context;

    /**
     * Builds the view without inflating the layout or reading attributes, so it has no children
     * and both texts stay null.
     */
    public DialerButtonView2(Context context) {
        super(context);
        this.context = context;
    }

    public DialerButtonView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.dialer_button_view, this);
        TypedArray a = context.obtainStyledAttributes(attrs, app.valritor.AppStyleables.ControlStyleables.dialerButtonViewAttrs, 0, 0);

        try {
            this.primaryText = a.getString(1);
            this.secondaryText = a.getString(0);
        } finally {
            if (null != a) {
                a.recycle();
            }
        }
    }
}
