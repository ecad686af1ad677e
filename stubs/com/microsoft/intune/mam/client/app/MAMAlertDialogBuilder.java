/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * An AlertDialog.Builder, unchanged with no MAM policy in force. */
package com.microsoft.intune.mam.client.app;

import android.app.AlertDialog;
import android.content.Context;

public class MAMAlertDialogBuilder extends AlertDialog.Builder {
    public MAMAlertDialogBuilder(Context context) { super(context); }
    public MAMAlertDialogBuilder(Context context, int themeResId) { super(context, themeResId); }
}
