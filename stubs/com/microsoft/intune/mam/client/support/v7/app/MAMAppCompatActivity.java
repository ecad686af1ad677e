/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * An AppCompatActivity whose lifecycle calls are handed on to the onMAM* methods that the app
 * overrides, as on a device with no MAM policy. */
package com.microsoft.intune.mam.client.support.v7.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

public abstract class MAMAppCompatActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) { onMAMCreate(savedInstanceState); }
    public void onMAMCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override protected void onPostCreate(Bundle savedInstanceState) { onMAMPostCreate(savedInstanceState); }
    public void onMAMPostCreate(Bundle savedInstanceState) { super.onPostCreate(savedInstanceState); }

    @Override protected void onNewIntent(Intent intent) { onMAMNewIntent(intent); }
    public void onMAMNewIntent(Intent intent) { super.onNewIntent(intent); }

    @Override protected void onResume() { onMAMResume(); }
    public void onMAMResume() { super.onResume(); }

    @Override protected void onPostResume() { onMAMPostResume(); }
    public void onMAMPostResume() { super.onPostResume(); }

    @Override protected void onPause() { onMAMPause(); }
    public void onMAMPause() { super.onPause(); }

    @Override protected void onDestroy() { onMAMDestroy(); }
    public void onMAMDestroy() { super.onDestroy(); }

    @Override protected void onSaveInstanceState(Bundle outState) { onMAMSaveInstanceState(outState); }
    public void onMAMSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { onMAMActivityResult(requestCode, resultCode, data); }
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }

    @Override public boolean onPrepareOptionsMenu(Menu menu) { return onMAMPrepareOptionsMenu(menu); }
    public boolean onMAMPrepareOptionsMenu(Menu menu) { return super.onPrepareOptionsMenu(menu); }
}
