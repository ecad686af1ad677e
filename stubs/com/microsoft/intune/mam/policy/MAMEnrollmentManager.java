/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * Answers as on an unenrolled, unmanaged device: no account is ever enrolled; registering one is
 * answered (through the MAM_ENROLLMENT_RESULT notification) with NOT_LICENSED, unregistering with
 * UNENROLLMENT_SUCCEEDED. */
package com.microsoft.intune.mam.policy;

import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;

import java.util.HashMap;
import java.util.Map;

public final class MAMEnrollmentManager {
    public static final MAMEnrollmentManager INSTANCE = new MAMEnrollmentManager();

    public enum Result { ENROLLMENT_SUCCEEDED, NOT_LICENSED, UNENROLLMENT_SUCCEEDED }

    private final Map<String, Result> registered = new HashMap<>();
    private MAMServiceAuthenticationCallback authenticationCallback;

    private MAMEnrollmentManager() {}

    public void registerAuthenticationCallback(MAMServiceAuthenticationCallback callback) {
        authenticationCallback = callback;
    }

    public void registerAccountForMAM(String upn, String aadId, String tenantId, String authority) {
        synchronized (registered) { registered.put(upn, Result.NOT_LICENSED); }
        MAMNotificationReceiverRegistry.INSTANCE.sendNotification(new MAMEnrollmentNotification(Result.NOT_LICENSED));
    }

    public void unregisterAccountForMAM(String upn) {
        synchronized (registered) { registered.remove(upn); }
        MAMNotificationReceiverRegistry.INSTANCE.sendNotification(new MAMEnrollmentNotification(Result.UNENROLLMENT_SUCCEEDED));
    }

    /** The last result for a registered account; null for one never registered. */
    public Result getRegisteredAccountStatus(String upn, String aadId) {
        synchronized (registered) { return registered.get(upn); }
    }
}
