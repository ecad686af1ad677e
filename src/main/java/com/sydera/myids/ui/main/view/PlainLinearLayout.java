/*
 * A LinearLayout subclass that offers only the code-only constructor and adds no behaviour.
 */
package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.widget.LinearLayout;

public class PlainLinearLayout extends LinearLayout {

    public PlainLinearLayout(Context context) {
        super(context);
    }
}
