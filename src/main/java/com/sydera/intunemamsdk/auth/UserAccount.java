package com.sydera.intunemamsdk.auth;

/**
 * The signed-in account as MAM registers it: UPN, AAD user id, tenant id and authority URL.
 */
public class UserAccount {
    private final String upn;
    private final String aadId;
    private final String tenantId;
    private final String authority;

    public UserAccount(String upn, String aadId, String tenantId, String authority) {
        this.upn = upn;
        this.aadId = aadId;
        this.tenantId = tenantId;
        this.authority = authority;
    }

    public String getUpn() {
        return upn;
    }

    public String getAadId() {
        return aadId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAuthority() {
        return authority;
    }
}
