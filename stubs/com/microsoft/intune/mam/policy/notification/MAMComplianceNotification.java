/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * A change of the compliance status of an account. */
package com.microsoft.intune.mam.policy.notification;

public class MAMComplianceNotification implements MAMNotification {
    @Override public MAMNotificationType getType() { return MAMNotificationType.COMPLIANCE_STATUS; }
}
