/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. An INVITE from a peer. */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int callId;
    private final SipRxData rdata;

    OnIncomingCallParam(int callId, SipRxData rdata) {
        this.callId = callId;
        this.rdata = rdata;
    }

    public int getCallId() { return callId; }
    public SipRxData getRdata() { return rdata; }
}
