/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * A PopupWindow, unchanged with no MAM policy in force. */
package com.microsoft.intune.mam.client.widget;

import android.view.View;
import android.widget.PopupWindow;

public class MAMPopupWindow extends PopupWindow {
    public MAMPopupWindow(View contentView, int width, int height) { super(contentView, width, height); }
}
