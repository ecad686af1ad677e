/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class AccountIpChangeConfig {
    private boolean hangupCalls;
    private long reinviteFlags;

    public boolean getHangupCalls() { return hangupCalls; }
    public void setHangupCalls(boolean value) { hangupCalls = value; }

    public long getReinviteFlags() { return reinviteFlags; }
    public void setReinviteFlags(long value) { reinviteFlags = value; }
}
