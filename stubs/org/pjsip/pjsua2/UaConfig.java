/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class UaConfig {
    private String userAgent;
    private long threadCnt = 1;
    private boolean mainThreadOnly;
    private String stunServer;

    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String value) { userAgent = value; }

    public long getThreadCnt() { return threadCnt; }
    public void setThreadCnt(long value) { threadCnt = value; }

    public boolean getMainThreadOnly() { return mainThreadOnly; }
    public void setMainThreadOnly(boolean value) { mainThreadOnly = value; }

    public String getStunServer() { return stunServer; }
    public void setStunServer(String value) { stunServer = value; }
}
