package com.sydera.myids.ui.new_onboarding.proclets;

/**
 * Convenience class for encapsulating the result of the ADK SendEmailOrSMS call.
 *
 */

public class SendEmailSmsResult {
    /**
     * A value of "0" means success. Only then is description filled; otherwise exceptionMessage
     * is.
     */
    public String returnCode;
    public String exceptionMessage;
    public String description;
}
