package sip.media;

/**
 * Media and transport settings handed to SipManager before the stack starts: log level, user
 * agent, STUN server and, for a secure transport, the certificate file for TLS.
 */
public class MediaHandler {
    private int logLevel;
    private String userAgent;
    private String stunServer;
    private boolean secure;
    private String certFile;

    public MediaHandler(int logLevel, String userAgent, String stunServer, boolean secure, String certFile) {
        this.logLevel = logLevel;
        this.userAgent = userAgent;
        this.stunServer = stunServer;
        this.secure = secure;
        this.certFile = certFile;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getStunServer() {
        return stunServer;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getCertFile() {
        return certFile;
    }
}
