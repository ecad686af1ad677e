/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * An Application whose onCreate is handed on to onMAMCreate. */
package com.microsoft.intune.mam.client.app;

import android.app.Application;

public abstract class MAMApplication extends Application {
    @Override public void onCreate() { onMAMCreate(); }
    public void onMAMCreate() { super.onCreate(); }
}
