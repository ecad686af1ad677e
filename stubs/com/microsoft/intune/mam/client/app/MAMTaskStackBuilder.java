/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * Each call goes straight to TaskStackBuilder. */
package com.microsoft.intune.mam.client.app;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;

public final class MAMTaskStackBuilder {
    private MAMTaskStackBuilder() {}

    public static TaskStackBuilder create(Context context) {
        return TaskStackBuilder.create(context);
    }

    public static PendingIntent getPendingIntent(TaskStackBuilder builder, int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags);
    }
}
