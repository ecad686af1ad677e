/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. A MESSAGE from a peer. */
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
    private final String fromUri;
    private final String toUri;
    private final String contentType;
    private final String msgBody;
    private final SipRxData rdata;

    OnInstantMessageParam(String fromUri, String toUri, String contentType, String msgBody, SipRxData rdata) {
        this.fromUri = fromUri;
        this.toUri = toUri;
        this.contentType = contentType;
        this.msgBody = msgBody;
        this.rdata = rdata;
    }

    public String getFromUri() { return fromUri; }
    public String getToUri() { return toUri; }
    public String getContentType() { return contentType; }
    public String getMsgBody() { return msgBody; }
    public SipRxData getRdata() { return rdata; }
}
