/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Receives the stack's log lines. */
package org.pjsip.pjsua2;

public abstract class LogWriter {
    public abstract void write(LogEntry entry);
}
