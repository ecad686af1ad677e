/* Stand-in for MSAL, the Microsoft Authentication Library for Android (not served), written from this app's
 * callers. No sign-in page: an interactive request signs in the account that it names, else the one that
 * the system property msal.account names (PublicClientApplication tells how). */
package com.microsoft.identity.client;

public class PublicClientApplicationConfiguration {
    private final Authority defaultAuthority;

    PublicClientApplicationConfiguration(Authority defaultAuthority) { this.defaultAuthority = defaultAuthority; }

    public Authority getDefaultAuthority() { return defaultAuthority; }

    public static class Authority {
        private final java.net.URL authorityUrl;

        Authority(java.net.URL authorityUrl) { this.authorityUrl = authorityUrl; }

        public java.net.URL getAuthorityURL() { return authorityUrl; }
    }
}
