/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class LogConfig {
    private long level = 5;
    private long consoleLevel = 4;
    private long decor = 25328;
    private LogWriter writer;

    public long getLevel() { return level; }
    public void setLevel(long value) { level = value; }

    public long getConsoleLevel() { return consoleLevel; }
    public void setConsoleLevel(long value) { consoleLevel = value; }

    public long getDecor() { return decor; }
    public void setDecor(long value) { decor = value; }

    public LogWriter getWriter() { return writer; }
    public void setWriter(LogWriter value) { writer = value; }
}
