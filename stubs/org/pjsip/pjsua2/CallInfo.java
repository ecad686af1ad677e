/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. A snapshot of a call's state. */
package org.pjsip.pjsua2;

public class CallInfo {
    private final int state;
    private final int lastStatusCode;
    private final CallMediaInfoVector media;

    CallInfo(int state, int lastStatusCode, CallMediaInfoVector media) {
        this.state = state;
        this.lastStatusCode = lastStatusCode;
        this.media = media;
    }

    public int getState() { return state; }
    public int getLastStatusCode() { return lastStatusCode; }
    public CallMediaInfoVector getMedia() { return media; }
}
