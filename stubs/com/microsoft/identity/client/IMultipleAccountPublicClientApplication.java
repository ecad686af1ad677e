/* Stand-in for MSAL, the Microsoft Authentication Library for Android (not served), written from this app's
 * callers. No sign-in page: an interactive request signs in the account that it names, else the one that
 * the system property msal.account names (PublicClientApplication tells how). */
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    void acquireToken(Activity activity, String[] scopes, String loginHint, AuthenticationCallback callback);

    IAccount getAccount(String identifier) throws MsalException, InterruptedException;

    IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) throws MsalException, InterruptedException;

    boolean removeAccount(IAccount account) throws MsalException, InterruptedException;
}
