/*
 * A LinearLayout that inflates the plan icon layout into itself, stores the string at attribute
 * index 1 as its label and keeps a reference to the inflated icon image. Both constructors take an
 * attribute set and run the same init.
 */
package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sydera.multilineforintune.R;

public class PlanIconView extends LinearLayout {

    private Context context;
    private String label;
    private ImageView planIcon;

    public PlanIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    public PlanIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_plan_icon, this);
        TypedArray a = context.obtainStyledAttributes(attrs, app.valritor.AppStyleables.ControlStyleables.planIconViewAttrs, 0, 0);

        try {
            this.label = a.getString(1);
        } finally {
            if (null != a) {
                a.recycle();
            }
        }

        // This lookup must come after inflate, because the image view exists only once the layout
        // has been added as children.
        planIcon = (ImageView) findViewById(R.id.plan_icon_image);
    }
}
