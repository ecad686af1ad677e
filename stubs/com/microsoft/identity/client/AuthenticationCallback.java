/* Stand-in for MSAL, the Microsoft Authentication Library for Android (not served), written from this app's
 * callers. No sign-in page: an interactive request signs in the account that it names, else the one that
 * the system property msal.account names (PublicClientApplication tells how). */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);
    void onError(MsalException exception);
    void onCancel();
}
