/* Stand-in for MSAL, the Microsoft Authentication Library for Android (not served), written from this app's
 * callers. No sign-in page: an interactive request signs in the account that it names, else the one that
 * the system property msal.account names (PublicClientApplication tells how). */
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface ISingleAccountPublicClientApplication extends IPublicClientApplication {
    void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback);

    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);

    void acquireTokenSilentAsync(String[] scopes, String authority, AuthenticationCallback callback);

    void signOut(SignOutCallback callback);

    interface SignOutCallback {
        void onSignOut();
        void onError(MsalException exception);
    }
}
