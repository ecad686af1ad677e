/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * On an unmanaged device no identity is managed and the policy restricts nothing. */
package com.microsoft.intune.mam.client.identity;

import android.content.Context;

import com.microsoft.intune.mam.policy.AppPolicy;

public final class MAMPolicyManager {
    private MAMPolicyManager() {}

    public static boolean getIsIdentityManaged(String identity) { return false; }

    public static AppPolicy getPolicy(Context context) { return AppPolicy.UNMANAGED; }
}
