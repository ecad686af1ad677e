/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * With no MAM policy in force a notification goes straight to the NotificationManager. */
package com.microsoft.intune.mam.client.app;

import android.app.Notification;
import android.app.NotificationManager;

public final class MAMNotificationManagement {
    private MAMNotificationManagement() {}

    public static void notify(NotificationManager manager, int id, Notification notification) {
        manager.notify(id, notification);
    }
}
