/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * A (framework) Fragment whose lifecycle calls are handed on to the onMAM* methods that the app
 * overrides, as on a device with no MAM policy. */
package com.microsoft.intune.mam.client.app;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class MAMFragment extends Fragment {
    @Override public void onCreate(Bundle savedInstanceState) { onMAMCreate(savedInstanceState); }
    public void onMAMCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return onMAMCreateView(inflater, container, savedInstanceState); }
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return super.onCreateView(inflater, container, savedInstanceState); }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) { onMAMViewCreated(view, savedInstanceState); }
    public void onMAMViewCreated(View view, Bundle savedInstanceState) { super.onViewCreated(view, savedInstanceState); }

    @Override public void onActivityCreated(Bundle savedInstanceState) { onMAMActivityCreated(savedInstanceState); }
    public void onMAMActivityCreated(Bundle savedInstanceState) { super.onActivityCreated(savedInstanceState); }

    @Override public void onStart() { onMAMStart(); }
    public void onMAMStart() { super.onStart(); }

    @Override public void onResume() { onMAMResume(); }
    public void onMAMResume() { super.onResume(); }

    @Override public void onPause() { onMAMPause(); }
    public void onMAMPause() { super.onPause(); }

    @Override public void onStop() { onMAMStop(); }
    public void onMAMStop() { super.onStop(); }

    @Override public void onDestroyView() { onMAMDestroyView(); }
    public void onMAMDestroyView() { super.onDestroyView(); }

    @Override public void onDestroy() { onMAMDestroy(); }
    public void onMAMDestroy() { super.onDestroy(); }

    @Override public void onDetach() { onMAMDetach(); }
    public void onMAMDetach() { super.onDetach(); }

    @Override public void onSaveInstanceState(Bundle outState) { onMAMSaveInstanceState(outState); }
    public void onMAMSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { onMAMActivityResult(requestCode, resultCode, data); }
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { onMAMCreateOptionsMenu(menu, inflater); }
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) { super.onCreateOptionsMenu(menu, inflater); }
}
