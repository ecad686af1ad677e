/* Stand-in for MSAL, the Microsoft Authentication Library for Android (not served), written from this app's
 * callers. There is no account on this device and no sign-in page: an interactive request ends as a
 * user cancelling it, a silent one with MsalUiRequiredException. It never hands out a token. */
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    void acquireToken(Activity activity, String[] scopes, String loginHint, AuthenticationCallback callback);

    IAccount getAccount(String identifier) throws MsalException, InterruptedException;

    IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) throws MsalException, InterruptedException;

    boolean removeAccount(IAccount account) throws MsalException, InterruptedException;
}
