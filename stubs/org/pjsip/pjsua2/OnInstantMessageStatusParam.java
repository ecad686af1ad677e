/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. The answer to a MESSAGE the app sent. */
package org.pjsip.pjsua2;

public class OnInstantMessageStatusParam {
    private final String toUri;
    private final String msgBody;
    private final int code;
    private final String reason;
    private final SipRxData rdata;

    OnInstantMessageStatusParam(String toUri, String msgBody, int code, String reason, SipRxData rdata) {
        this.toUri = toUri;
        this.msgBody = msgBody;
        this.code = code;
        this.reason = reason;
        this.rdata = rdata;
    }

    public String getToUri() { return toUri; }
    public String getMsgBody() { return msgBody; }
    public int getCode() { return code; }
    public String getReason() { return reason; }
    public SipRxData getRdata() { return rdata; }
}
