/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class LogEntry {
    private int level;
    private String msg;

    public int getLevel() { return level; }
    public void setLevel(int value) { level = value; }

    public String getMsg() { return msg; }
    public void setMsg(String value) { msg = value; }
}
