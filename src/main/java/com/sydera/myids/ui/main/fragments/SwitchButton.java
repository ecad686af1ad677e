package com.sydera.myids.ui.main.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The dialer's two-state switch (minutes / data). setLabels gives the text of each state; the
 * switch shows the text of the state it is in, and the thumb shows both.
 */
public class SwitchButton extends Switch {
    private CharSequence checkedLabel;
    private CharSequence uncheckedLabel;

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLabels(String checkedLabel, String uncheckedLabel) {
        this.checkedLabel = checkedLabel;
        this.uncheckedLabel = uncheckedLabel;
        setTextOn(checkedLabel);
        setTextOff(uncheckedLabel);
        showStateLabel();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        showStateLabel();
    }

    private void showStateLabel() {
        // Switch's constructor calls setChecked before the labels exist.
        if (checkedLabel == null && uncheckedLabel == null) {
            return;
        }
        setText(isChecked() ? checkedLabel : uncheckedLabel);
    }
}
