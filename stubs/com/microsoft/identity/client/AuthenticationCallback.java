/* Stand-in for MSAL, the Microsoft Authentication Library for Android (not served), written from this app's
 * callers. There is no account on this device and no sign-in page: an interactive request ends as a
 * user cancelling it, a silent one with MsalUiRequiredException. It never hands out a token. */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);
    void onError(MsalException exception);
    void onCancel();
}
