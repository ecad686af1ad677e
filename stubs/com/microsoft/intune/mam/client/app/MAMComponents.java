/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * Hands out the one enrollment manager, compliance manager and notification registry of the
 * process, as on an unenrolled, unmanaged device. */
package com.microsoft.intune.mam.client.app;

import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.MAMComplianceManager;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;

public final class MAMComponents {
    private MAMComponents() {}

    public static <T> T get(Class<T> type) {
        if (type == MAMEnrollmentManager.class) return type.cast(MAMEnrollmentManager.INSTANCE);
        if (type == MAMComplianceManager.class) return type.cast(MAMComplianceManager.INSTANCE);
        if (type == MAMNotificationReceiverRegistry.class) return type.cast(MAMNotificationReceiverRegistry.INSTANCE);
        return null;
    }
}
