/*
 * An EditText that lets the normal cut, copy and paste menu actions run first and then calls a
 * matching hook. Only paste does anything: it notifies an optional UpdateListener so the owner can
 * react to the pasted text.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.util.AttributeSet;

import com.microsoft.intune.mam.client.widget.MAMEditText;

import app.model.UpdateListener;

public class MoviusCopyEditText extends MAMEditText {
    private UpdateListener updateListener;

    public MoviusCopyEditText(Context context) {
        super(context);
    }

    public MoviusCopyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoviusCopyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The superclass handles the action before the hook runs, so onPaste sees the text already
        // inserted; its return value is passed back unchanged.
        boolean consumed = super.onTextContextMenuItem(id);

        switch (id){
            case android.R.id.cut:
                onCut();
                break;
            case android.R.id.copy:
                onCopy();
                break;
            case android.R.id.paste:
                onPaste();
                break;
        }
        return consumed;
    }

    /**
     * onCut and onCopy do nothing here and can be overridden by subclasses.
     */
    public void onCut(){

    }

    public void onCopy(){

    }

    public void onPaste() {
        if (updateListener != null) {
            updateListener.onUpdate();
        }
    }
}
