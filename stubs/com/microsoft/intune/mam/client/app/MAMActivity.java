/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * An Activity whose lifecycle calls are handed on to the onMAM* methods that the app overrides,
 * as on a device with no MAM policy. */
package com.microsoft.intune.mam.client.app;

import android.app.Activity;
import android.os.Bundle;

public abstract class MAMActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) { onMAMCreate(savedInstanceState); }
    public void onMAMCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override protected void onResume() { onMAMResume(); }
    public void onMAMResume() { super.onResume(); }

    @Override protected void onPause() { onMAMPause(); }
    public void onMAMPause() { super.onPause(); }

    @Override protected void onDestroy() { onMAMDestroy(); }
    public void onMAMDestroy() { super.onDestroy(); }

    @Override protected void onSaveInstanceState(Bundle outState) { onMAMSaveInstanceState(outState); }
    public void onMAMSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }
}
