/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * A TextView, unchanged with no MAM policy in force. */
package com.microsoft.intune.mam.client.widget;

import android.content.Context;
import android.widget.TextView;

public class MAMTextView extends TextView {
    public MAMTextView(Context context) { super(context); }
}
