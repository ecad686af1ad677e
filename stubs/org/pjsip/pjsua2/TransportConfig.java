/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class TransportConfig {
    private String boundAddress;
    private TlsConfig tlsConfig = new TlsConfig();

    public String getBoundAddress() { return boundAddress; }
    public void setBoundAddress(String value) { boundAddress = value; }

    public TlsConfig getTlsConfig() { return tlsConfig; }
    public void setTlsConfig(TlsConfig value) { tlsConfig = value; }
}
