/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private int type = pjmedia_type.PJMEDIA_TYPE_AUDIO;
    private int status;

    public int getType() { return type; }
    public void setType(int value) { type = value; }

    public int getStatus() { return status; }
    public void setStatus(int value) { status = value; }
}
