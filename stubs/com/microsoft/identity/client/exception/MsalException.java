/* Stand-in for MSAL, the Microsoft Authentication Library for Android (not served), written from this app's
 * callers. There is no account on this device and no sign-in page: an interactive request ends as a
 * user cancelling it, a silent one with MsalUiRequiredException. It never hands out a token. */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    private final String errorCode;

    public MsalException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() { return errorCode; }
}
