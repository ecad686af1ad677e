/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. A callback parameter. */
package org.pjsip.pjsua2;

public class OnTransportStateParam {
    private final int state;
    private final int lastError;

    OnTransportStateParam(int state, int lastError) {
        this.state = state;
        this.lastError = lastError;
    }

    public int getState() { return state; }
    public int getLastError() { return lastError; }
}
