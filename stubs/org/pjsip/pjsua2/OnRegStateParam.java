/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. The registrar's answer to a REGISTER. */
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final int code;
    private final String reason;
    private final long expiration;
    private final SipRxData rdata;

    OnRegStateParam(int code, String reason, long expiration, SipRxData rdata) {
        this.code = code;
        this.reason = reason;
        this.expiration = expiration;
        this.rdata = rdata;
    }

    public int getCode() { return code; }
    public String getReason() { return reason; }
    public long getExpiration() { return expiration; }
    public SipRxData getRdata() { return rdata; }
}
