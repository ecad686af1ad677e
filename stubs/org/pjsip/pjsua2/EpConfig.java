/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class EpConfig {
    private LogConfig logConfig = new LogConfig();
    private UaConfig uaConfig = new UaConfig();

    public LogConfig getLogConfig() { return logConfig; }
    public void setLogConfig(LogConfig value) { logConfig = value; }

    public UaConfig getUaConfig() { return uaConfig; }
    public void setUaConfig(UaConfig value) { uaConfig = value; }
}
