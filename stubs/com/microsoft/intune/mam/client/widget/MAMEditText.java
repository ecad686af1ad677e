/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * An EditText, unchanged with no MAM policy in force. */
package com.microsoft.intune.mam.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MAMEditText extends EditText {
    public MAMEditText(Context context) { super(context); }
    public MAMEditText(Context context, AttributeSet attrs) { super(context, attrs); }
    public MAMEditText(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
    public MAMEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }
}
