/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class AccountSipConfig {
    private AuthCredInfoVector authCreds = new AuthCredInfoVector();
    private StringVector proxies = new StringVector();

    public AuthCredInfoVector getAuthCreds() { return authCreds; }
    public void setAuthCreds(AuthCredInfoVector value) { authCreds = value; }

    public StringVector getProxies() { return proxies; }
    public void setProxies(StringVector value) { proxies = value; }
}
