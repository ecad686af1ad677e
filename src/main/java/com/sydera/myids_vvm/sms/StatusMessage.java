/*
 * Read-only view of the fields carried by a status SMS, where every value has a has method that
 * reports whether it was present and a get method that returns it. Extending SmsParserListener
 * lets a parsed status route itself to a result handler through onSmsParsed.
 */
package com.sydera.myids_vvm.sms;

public interface StatusMessage extends SmsParserListener {

    boolean hasServerAddress();

    boolean hasImapPort();

    boolean hasSmtpPort();

    boolean hasMaxAllowedVoiceSignatureLength();

    boolean hasSubscriptionUrl();

    boolean hasImapUserName();

    VvmEnums.ProvisioningStatus getProvisioningStatus();

    boolean hasSmtpUserName();

    String getSubscriptionUrl();

    boolean hasMaxAllowedGreetingsLength();

    String getSmtpPort();

    String getServerAddress();

    boolean hasTuiAccessNumber();

    VvmEnums.StatusReturnCode getReturnCode();

    boolean hasSmtpPassword();

    /**
     * Returns a primitive int, so absence cannot show up as null here; callers test
     * hasMaxAllowedGreetingsLength for presence.
     */
    int getMaxAllowedGreetingsLength();

    String getSmtpPassword();

    boolean hasProvisioningStatus();

    String getSmtpUserName();

    String getImapPassword();

    boolean hasImapPassword();

    VvmEnums.ResetGreetingOnActivation getResetGreetingsOnActivation();

    int getMaxAllowedVoiceSignatureLength();

    String getImapPort();

    String getImapUserName();

    String getTuiAccessNumber();

    boolean hasReturnCode();

    boolean hasResetGreetingsOnActivation();

    String getClientSmsDestinationNumber();

    boolean hasClientSmsDestinationNumber();
}
