/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class CallSetting {
    private long flag;

    public long getFlag() { return flag; }
    public void setFlag(long value) { flag = value; }
}
