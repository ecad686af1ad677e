/* Stand-in for MSAL, the Microsoft Authentication Library for Android (not served), written from this app's
 * callers. There is no account on this device and no sign-in page: an interactive request ends as a
 * user cancelling it, a silent one with MsalUiRequiredException. It never hands out a token. */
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
