/*
 * Base class for call-related lifecycle callbacks. Subclasses must implement onInit, onAttach and
 * onEvent, while onStart, onReport, onActivity, onIntent and onMessage do nothing unless
 * overridden.
 */
package com.sydera.myids.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

public abstract class CallEventHandler {
    public abstract void onInit(Context context);
    public void onStart() { return; }
    public abstract void onAttach(Activity activity);
    public void onReport(Activity activity, String category, String action, String label, long value) { return; }
    public void onActivity(Activity activity) { return; }
    public void onIntent(@Nullable Intent intent, Context context) { return; }
    public void onMessage(Activity activity, String eventId, String eventMessage) { return; }
    public abstract void onEvent(String eventId, Activity activity);
}
