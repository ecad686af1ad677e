/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * A PopupMenu, unchanged with no MAM policy in force. */
package com.microsoft.intune.mam.client.widget;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

public class MAMPopupMenu extends PopupMenu {
    public MAMPopupMenu(Context context, View anchor) { super(context, anchor); }
}
