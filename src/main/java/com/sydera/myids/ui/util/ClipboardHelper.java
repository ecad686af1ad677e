/*
 * Fetches the system clipboard service from any given context and returns it cast to
 * ClipboardManager.
 */
package com.sydera.myids.ui.util;

import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {
    public static ClipboardManager getClipboardManager(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
