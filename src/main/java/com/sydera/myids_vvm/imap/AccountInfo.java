/*
 * Holds one voicemail account's provisioning and IMAP connection details as an immutable value.
 * The private constructor sets every field once, and the getters read them back. The has...
 * methods report which optional fields are non-null. The account id is the only required field,
 * and toString prints all fields but masks the password.
 */
package com.sydera.myids_vvm.imap;

import com.sydera.myids_vvm.sms.VvmEnums;

public class AccountInfo {
    /**
     * Holds the accountPhoneNumber argument and is never null once an instance exists.
     */
    private final String accountId;
    private final String clientSmsDestinationNumber;
    private final String imapPassword;
    /**
     * Kept as a String rather than a number, so callers must parse it before they connect.
     */
    private final String imapPort;
    private final String imapUserName;
    private final VvmEnums.ProvisioningStatus provisioningStatus;
    private final String serverAddress;
    private final String subscriptionUrl;
    private final String tuiAccessNumber;

    /**
     * Only accountPhoneNumber is checked. Every other argument may be null and is stored as given,
     * which the has... methods later report. A null account number throws IllegalArgumentException
     * before any field is assigned, so no half-built instance is returned.
     */
    private AccountInfo(String accountPhoneNumber, VvmEnums.ProvisioningStatus provisioningStatus, String subscriptionUrl, String serverAddress, String tuiAccessNumber, String clientSmsDestinationNumber, String imapPort, String imapUserName, String imapPassword) {
        if (accountPhoneNumber != null) {
            this.accountId = accountPhoneNumber;
            this.provisioningStatus = provisioningStatus;
            this.subscriptionUrl = subscriptionUrl;
            this.serverAddress = serverAddress;
            this.tuiAccessNumber = tuiAccessNumber;
            this.clientSmsDestinationNumber = clientSmsDestinationNumber;
            this.imapPort = imapPort;
            this.imapUserName = imapUserName;
            this.imapPassword = imapPassword;
            return;
        }
        throw new IllegalArgumentException("accountId must be set in AccountInfo");
    }

    public String getAccountId() {
        return this.accountId;
    }

    public String getClientSmsDestinationNumber() {
        return this.clientSmsDestinationNumber;
    }

    public String getImapPassword() {
        return this.imapPassword;
    }

    public String getImapPort() {
        return this.imapPort;
    }

    public String getImapUserName() {
        return this.imapUserName;
    }

    public VvmEnums.ProvisioningStatus getProvisioningStatus() {
        return this.provisioningStatus;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    public String getSubscriptionUrl() {
        return this.subscriptionUrl;
    }

    public String getTuiAccessNumber() {
        return this.tuiAccessNumber;
    }

    /**
     * Each has... method is a plain null test, so an empty string still counts as present.
     */
    public boolean hasClientSmsDestinationNumber() {
        return this.clientSmsDestinationNumber != null;
    }

    public boolean hasImapPassword() {
        return this.imapPassword != null;
    }

    public boolean hasImapPort() {
        return this.imapPort != null;
    }

    public boolean hasImapUserName() {
        return this.imapUserName != null;
    }

    public boolean hasProvisioningStatus() {
        return this.provisioningStatus != null;
    }

    public boolean hasServerAddress() {
        return this.serverAddress != null;
    }

    public boolean hasSubscriptionUrl() {
        return this.subscriptionUrl != null;
    }

    public boolean hasTuiAccessNumber() {
        return this.tuiAccessNumber != null;
    }

    @Override
    public String toString() {
        // The password prints as *** when set and as null otherwise, so logging this object never
        // shows its value. The labels keep m-prefixed names, and accountId appears under
        // mAccountPhoneNumber.
        return "AccountInfo [mAccountPhoneNumber=" + this.accountId + ", mProvisioningStatus=" + this.provisioningStatus + ", mSubscriptionUrl=" + this.subscriptionUrl + ", mServerAddress=" + this.serverAddress + ", mTuiAccessNumber=" + this.tuiAccessNumber + ", mClientSmsDestinationNumber=" + this.clientSmsDestinationNumber + ", mImapPort=" + this.imapPort + ", mImapUserName=" + this.imapUserName + ", mImapPassword=" + (this.imapPassword != null ? "***" : "null") + "]";
    }

}
