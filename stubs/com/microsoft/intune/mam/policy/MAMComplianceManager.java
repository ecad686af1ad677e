/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * On an unmanaged device there is no policy to remediate: the request is answered with a
 * COMPLIANCE_STATUS notification and nothing else. */
package com.microsoft.intune.mam.policy;

import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.notification.MAMComplianceNotification;

public final class MAMComplianceManager {
    public static final MAMComplianceManager INSTANCE = new MAMComplianceManager();

    private MAMComplianceManager() {}

    public void remediateCompliance(String upn, String aadId, String tenantId, String authority, boolean showUX) {
        MAMNotificationReceiverRegistry.INSTANCE.sendNotification(new MAMComplianceNotification());
    }
}
