/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * A Dialog, unchanged with no MAM policy in force. */
package com.microsoft.intune.mam.client.app;

import android.app.Dialog;
import android.content.Context;

public class MAMDialog extends Dialog {
    public MAMDialog(Context context) { super(context); }
}
