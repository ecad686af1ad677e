/*
 * Shows one dialer key, a background image with a number and a sub-text, all read from styled
 * attributes in the layout XML when the view is constructed.
 */
package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import app.valritor.AppStyleables;

public class DialerButtonView extends LinearLayout {
    private Context context;

    private ImageView iconView;
    private TextView numberView;
    private TextView subTextView;

    private int backgroundResId;
    private String numberText;
    private String subTextValue;

    public DialerButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(attrs);
    }

    public DialerButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.dialer_button_view, this);

        TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.ControlStyleables.DialerButtonView, 0, 0);
        try {
            // Index 0 is the background drawable, falling back to a platform transparent
            // background; index 2 is the key's number and index 1 its sub-text.
            backgroundResId = a.getResourceId(0, android.R.drawable.screen_background_light_transparent);
            numberText = a.getString(2);
            subTextValue = a.getString(1);
        }
        finally {
            if (a != null) {
                a.recycle();
            }
        }
        iconView = (ImageView) findViewById(R.id.dial_image);
        iconView.setBackgroundResource(backgroundResId);

        numberView = (TextView) findViewById(R.id.dial_number);
        numberView.setText(numberText);

        subTextView = (TextView) findViewById(R.id.dial_sub_text);
        subTextView.setText(subTextValue);
        // numberText must be set in XML, since compareTo on null throws. For the key numbered 1,
        // the sub-text attribute is overridden with a fixed single character.
        if (0 == numberText.compareTo("1")) {
            subTextView.setText(String.valueOf('\u221e'));
        }

    }

    /**
     * Replaces the background chosen from the attribute at construction.
     */
    public void setResourceId(int resourceId) {
        iconView.setBackgroundResource(resourceId);
    }
}
