/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class TlsConfig {
    private boolean verifyClient;
    private boolean verifyServer;
    private String certFile;

    public boolean getVerifyClient() { return verifyClient; }
    public void setVerifyClient(boolean value) { verifyClient = value; }

    public boolean getVerifyServer() { return verifyServer; }
    public void setVerifyServer(boolean value) { verifyServer = value; }

    public String getCertFile() { return certFile; }
    public void setCertFile(String value) { certFile = value; }
}
