package com.sydera.myids.ui.new_onboarding.proclets;

/**
 * Convenience class for encapsulating the result of the ADK SubstituteDevice call.
 *
 */

public class SubstituteDeviceResult {
    /**
     * returnCode "0" is success; exceptionMessage is set only on failure, when the server gives one.
     */
    public String returnCode;
    public String exceptionMessage;
    public String description;
}
