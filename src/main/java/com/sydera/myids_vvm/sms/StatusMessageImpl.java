/*
 * Immutable holder that reads a status SMS's fields out of a WrappedMessageData once, in its
 * constructor, and then serves them through plain getters. String fields keep the raw text and
 * enum fields are converted on the way in, so a bad enum value makes construction fail rather than
 * a later getter. Every has method is a null check on the matching field, and a field is null
 * whenever its key was missing from the message. As a parser listener it reports itself to the
 * handler through the failure callback.
 */
package com.sydera.myids_vvm.sms;

class StatusMessageImpl implements StatusMessage {
    private final VvmEnums.ProvisioningStatus mProvisioningStatus;
    private final VvmEnums.StatusReturnCode mStatusReturnCode;
    private final String mSubscriptionUrl;
    private final String mServerAddress;
    private final String mTuiAccessNumber;
    private final String mClientSmsDestinationNumber;
    private final String mImapPort;
    private final String mImapUserName;
    private final String mImapPassword;
    private final String mSmtpPort;
    private final String mSmtpUserName;
    private final String mSmtpPassword;
    /**
     * Boxed so the has methods can test for null, although the constructor always sets these two
     * to fixed numbers.
     */
    private final Integer mMaxAllowedGreetingsLength;
    private final Integer mMaxAllowedVoiceSignatureLength;
    private final VvmEnums.ResetGreetingOnActivation mResetGreetingsOnActivation;

    /**
     * Throws VvmParseException when a provisioning status, return code or reset-greetings value
     * does not match its enum; a missing key of any of these fields just leaves the field null.
     * Ports stay strings, so a non-numeric port is kept exactly as given.
     */
    public StatusMessageImpl(WrappedMessageData fields) throws VvmParseException {
        this.mProvisioningStatus = fields.getEnumValue(VvmEnums.StatusField.PROVISIONING_STATUS, VvmEnums.ProvisioningStatus.class);
        this.mStatusReturnCode = fields.getEnumValue(VvmEnums.StatusField.RETURN_CODE, VvmEnums.StatusReturnCode.class);
        this.mSubscriptionUrl = fields.getRawValue(VvmEnums.StatusField.SUBSCRIPTION_URL);
        this.mServerAddress = fields.getRawValue(VvmEnums.StatusField.SERVER_ADDRESS);
        this.mTuiAccessNumber = fields.getRawValue(VvmEnums.StatusField.TUI_ACCESS_NUMBER);
        this.mClientSmsDestinationNumber = fields.getRawValue(VvmEnums.StatusField.CLIENT_SMS_DESTINATION_NUMBER);
        this.mImapPort = fields.getRawValue(VvmEnums.StatusField.IMAP_PORT);
        this.mImapUserName = fields.getRawValue(VvmEnums.StatusField.IMAP_USER_NAME);
        this.mImapPassword = fields.getRawValue(VvmEnums.StatusField.IMAP_PASSWORD);
        this.mSmtpPort = fields.getRawValue(VvmEnums.StatusField.SMTP_PORT);
        this.mSmtpUserName = fields.getRawValue(VvmEnums.StatusField.SMTP_USER_NAME);
        this.mSmtpPassword = fields.getRawValue(VvmEnums.StatusField.SMTP_PASSWORD);
        // Not read from the message: every instance reports 20000 and 4000, the same numbers as
        // Utils.MAX_GREETING_LENGTH and Utils.MAX_VOICE_SIGNATURE_LENGTH, so
        // hasMaxAllowedGreetingsLength and hasMaxAllowedVoiceSignatureLength are always true.
        this.mMaxAllowedGreetingsLength = 20000;
        this.mMaxAllowedVoiceSignatureLength = 4000;
        this.mResetGreetingsOnActivation = fields.getEnumValue(VvmEnums.StatusField.RESET_GREETINGS_ON_ACTIVATION, VvmEnums.ResetGreetingOnActivation.class);
    }

    @Override
    public void onSmsParsed(SmsParserListener.ResultHandler handler) {
        // Routes to onPartFailed, while SyncMessageImpl routes to onPartReceived, so a handler
        // tells the two message kinds apart by which callback fires.
        handler.onPartFailed(this);
    }

    @Override
    public VvmEnums.ProvisioningStatus getProvisioningStatus() {
        // Null when the message had no provisioning status key; check hasProvisioningStatus first.
        return this.mProvisioningStatus;
    }

    @Override
    public VvmEnums.StatusReturnCode getReturnCode() {
        return this.mStatusReturnCode;
    }

    @Override
    public String getSubscriptionUrl() {
        return this.mSubscriptionUrl;
    }

    @Override
    public String getServerAddress() {
        return this.mServerAddress;
    }

    @Override
    public String getTuiAccessNumber() {
        return this.mTuiAccessNumber;
    }

    @Override
    public String getClientSmsDestinationNumber() {
        return this.mClientSmsDestinationNumber;
    }

    @Override
    public String getImapPort() {
        return this.mImapPort;
    }

    @Override
    public String getImapUserName() {
        return this.mImapUserName;
    }

    @Override
    public String getImapPassword() {
        return this.mImapPassword;
    }

    @Override
    public String getSmtpPort() {
        return this.mSmtpPort;
    }

    @Override
    public String getSmtpUserName() {
        return this.mSmtpUserName;
    }

    @Override
    public String getSmtpPassword() {
        return this.mSmtpPassword;
    }

    @Override
    public int getMaxAllowedGreetingsLength() {
        // Auto-unboxing would throw NullPointerException on a null field, which cannot happen here
        // because the constructor assigns a constant.
        return this.mMaxAllowedGreetingsLength;
    }

    @Override
    public VvmEnums.ResetGreetingOnActivation getResetGreetingsOnActivation() {
        return this.mResetGreetingsOnActivation;
    }

    @Override
    public int getMaxAllowedVoiceSignatureLength() {
        return this.mMaxAllowedVoiceSignatureLength;
    }

    @Override
    public boolean hasProvisioningStatus() {
        // False when the key was absent; a value that made EnumLookup throw never reaches here,
        // because the constructor fails instead.
        return this.mProvisioningStatus != null;
    }

    @Override
    public boolean hasReturnCode() {
        return this.mStatusReturnCode != null;
    }

    @Override
    public boolean hasSubscriptionUrl() {
        // A present but empty value still counts as present, because only null is tested.
        return this.mSubscriptionUrl != null;
    }

    @Override
    public boolean hasServerAddress() {
        return this.mServerAddress != null;
    }

    @Override
    public boolean hasTuiAccessNumber() {
        return this.mTuiAccessNumber != null;
    }

    @Override
    public boolean hasClientSmsDestinationNumber() {
        return this.mClientSmsDestinationNumber != null;
    }

    @Override
    public boolean hasImapPort() {
        return this.mImapPort != null;
    }

    @Override
    public boolean hasImapUserName() {
        return this.mImapUserName != null;
    }

    @Override
    public boolean hasImapPassword() {
        return this.mImapPassword != null;
    }

    @Override
    public boolean hasSmtpPort() {
        return this.mSmtpPort != null;
    }

    @Override
    public boolean hasSmtpUserName() {
        return this.mSmtpUserName != null;
    }

    @Override
    public boolean hasSmtpPassword() {
        return this.mSmtpPassword != null;
    }

    @Override
    public boolean hasMaxAllowedGreetingsLength() {
        return this.mMaxAllowedGreetingsLength != null;
    }

    @Override
    public boolean hasResetGreetingsOnActivation() {
        return this.mResetGreetingsOnActivation != null;
    }

    @Override
    public boolean hasMaxAllowedVoiceSignatureLength() {
        return this.mMaxAllowedVoiceSignatureLength != null;
    }

    @Override
    public String toString() {
        // Absent fields print as the text null.
        return "StatusMessageImpl [mProvisioningStatus=" + this.mProvisioningStatus + ", mStatusReturnCode=" + this.mStatusReturnCode + ", mSubscriptionUrl=" + this.mSubscriptionUrl + ", mServerAddress=" + this.mServerAddress + ", mTuiAccessNumber=" + this.mTuiAccessNumber + ", mClientSmsDestinationNumber=" + this.mClientSmsDestinationNumber + ", mImapPort=" + this.mImapPort + ", mImapUserName=" + this.mImapUserName + ", mImapPassword=" + this.mImapPassword + ", mSmtpPort=" + this.mSmtpPort + ", mSmtpUserName=" + this.mSmtpUserName + ", mSmtpPassword=" + this.mSmtpPassword + ", mMaxAllowedGreetingsLength=" + this.mMaxAllowedGreetingsLength + ", mMaxAllowedVoiceSignatureLength=" + this.mMaxAllowedVoiceSignatureLength + "]";
    }
}
