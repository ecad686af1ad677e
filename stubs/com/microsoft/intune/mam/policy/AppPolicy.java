/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * The app policy of an unmanaged device: nothing restricted. */
package com.microsoft.intune.mam.policy;

public final class AppPolicy {
    public static final AppPolicy UNMANAGED = new AppPolicy();

    private AppPolicy() {}

    public NotificationRestriction getNotificationRestriction() { return NotificationRestriction.UNRESTRICTED; }
}
