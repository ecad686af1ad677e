/* Stand-in for MSAL, the Microsoft Authentication Library for Android (not served), written from this app's
 * callers. No sign-in page: an interactive request signs in the account that it names, else the one that
 * the system property msal.account names (PublicClientApplication tells how).
 * Never thrown here: no app protection policy exists on this device. */
package com.microsoft.identity.client.exception;

public class MsalIntuneAppProtectionPolicyRequiredException extends MsalServiceException {
    private final String accountUpn, accountUserId, tenantId, authorityUrl;

    public MsalIntuneAppProtectionPolicyRequiredException(String errorCode, String message, String accountUpn,
                                                          String accountUserId, String tenantId, String authorityUrl) {
        super(errorCode, message);
        this.accountUpn = accountUpn;
        this.accountUserId = accountUserId;
        this.tenantId = tenantId;
        this.authorityUrl = authorityUrl;
    }

    public String getAccountUpn() { return accountUpn; }
    public String getAccountUserId() { return accountUserId; }
    public String getTenantId() { return tenantId; }
    public String getAuthorityUrl() { return authorityUrl; }
}
