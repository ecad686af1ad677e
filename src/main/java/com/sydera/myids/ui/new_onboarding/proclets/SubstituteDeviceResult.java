package com.sydera.myids.ui.new_onboarding.proclets;

/**
 * Convenience class for encapsulating the result of the ADK SubstituteDevice call.
 *
 */

public class SubstituteDeviceResult {
    /**
     * On success returnCode holds the desc[1] text, not "0". exceptionMessage is set only on
     * failure.
     */
    public String returnCode;
    public String exceptionMessage;
    public String description;
}
