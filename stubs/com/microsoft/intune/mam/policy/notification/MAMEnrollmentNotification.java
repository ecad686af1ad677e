/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * The outcome of an account's (un)registration for MAM. */
package com.microsoft.intune.mam.policy.notification;

import com.microsoft.intune.mam.policy.MAMEnrollmentManager;

public class MAMEnrollmentNotification implements MAMNotification {
    private final MAMEnrollmentManager.Result result;

    public MAMEnrollmentNotification(MAMEnrollmentManager.Result result) { this.result = result; }

    @Override public MAMNotificationType getType() { return MAMNotificationType.MAM_ENROLLMENT_RESULT; }

    public MAMEnrollmentManager.Result getEnrollmentResult() { return result; }
}
