/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * A BroadcastReceiver whose onReceive is handed on to onMAMReceive. */
package com.microsoft.intune.mam.client.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class MAMBroadcastReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) { onMAMReceive(context, intent); }
    public abstract void onMAMReceive(Context context, Intent intent);
}
