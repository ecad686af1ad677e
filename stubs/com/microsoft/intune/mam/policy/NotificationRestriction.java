/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers. */
package com.microsoft.intune.mam.policy;

public enum NotificationRestriction {
    UNRESTRICTED,
    BLOCK_ORG_DATA,
    BLOCKED
}
